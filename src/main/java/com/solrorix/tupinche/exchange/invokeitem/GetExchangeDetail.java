/*
 * Describes a GET request to the relative path "Cards" and turns its JSON body into a list of
 * CarExchangdate items. The base HttpInvokeItem calls deserializeResult on the body, which reads
 * the "Items" array of the response object, and getOutput casts the stored result back to the
 * ExchangeResponse built there.
 */
package com.solrorix.tupinche.exchange.invokeitem;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetExchangeDetail extends HttpInvokeItem {
    /**
     * The list stays null when the body was empty, so callers must check it before iterating.
     */
    public class ExchangeResponse{
        private ArrayList<CarExchangdate> carExchangdate;

        public ArrayList<CarExchangdate> getCarExchangdate() {
            return carExchangdate;
        }

        public void setCarExchangdate(ArrayList<CarExchangdate> carExchangdate) {
            this.carExchangdate = carExchangdate;
        }
    }

    public GetExchangeDetail() {
        setRelativeUrl("Cards");
        setMethod("GET");
    }

    public ExchangeResponse getOutput() {
        return (ExchangeResponse) this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        ExchangeResponse exchangeResponse=new ExchangeResponse();
        // An empty body skips parsing entirely and returns a response with a null list, not an
        // empty one.
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = JsonUtility.parseJsonObject(result);
            // getJSONArray throws when "Items" is absent or not an array, so such a body fails
            // deserialization instead of giving an empty list.
            JSONArray array=json.getJSONArray("Items");
            ArrayList<CarExchangdate> carExchangdatelist=new ArrayList<CarExchangdate>();
            if (array!=null){
                for (int i=0;i<array.length();i++){
                    carExchangdatelist.add(CarExchangdate.deserialize(array.optJSONObject(i)));
                }
            }
            exchangeResponse.setCarExchangdate(carExchangdatelist);
        }
        return exchangeResponse;
    }
}
