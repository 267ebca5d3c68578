/*
 * Describes a GET request to "campaign" and parses the "Messages" array of its JSON object into
 * CarExchangdate items, the same item type the "Cards" request produces. getOutput casts the base
 * class's stored result back to the ExchangeResponse built in deserializeResult.
 */
package com.solrorix.tupinche.exchange.invokeitem;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPassengerExchangeData extends HttpInvokeItem {
    public class ExchangeResponse{
        private ArrayList<CarExchangdate> carExchangdate;

        public ArrayList<CarExchangdate> getCarExchangdate() {
            return carExchangdate;
        }

        public void setCarExchangdate(ArrayList<CarExchangdate> carExchangdate) {
            this.carExchangdate = carExchangdate;
        }
    }

    public GetPassengerExchangeData() {
        setRelativeUrl("campaign");
        setMethod("GET");
    }

    public ExchangeResponse getOutput() {
        return (ExchangeResponse) this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        ExchangeResponse exchangeResponse=new ExchangeResponse();
        // An empty body skips parsing and leaves the response's list null rather than empty.
        if (!TextUtils.isEmpty(result)) {
            JSONObject json = JsonUtility.parseJsonObject(result);
            // getJSONArray throws when "Messages" is missing or not an array, so that case fails
            // deserialization instead of producing an empty list.
            JSONArray array=json.getJSONArray("Messages");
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
