/*
 * Describes a GET request for one user's point log and parses the body, a top-level JSON array,
 * into CarExchangRecorddate entries. The user id is placed into the path when the request is
 * built, deserializeResult fills an ExchangeResponse, and getOutput casts the base class's stored
 * result back to that type.
 */
package com.solrorix.tupinche.exchange.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.exchange.datamodel.CarExchangRecorddate;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetExchangeRecordDetail extends HttpInvokeItem {
    public class ExchangeResponse{
        private ArrayList<CarExchangRecorddate> carExchangdate;

        public ArrayList<CarExchangRecorddate> getCarExchangdate() {
            return carExchangdate;
        }

        public void setCarExchangdate(ArrayList<CarExchangRecorddate> carExchangdate) {
            this.carExchangdate = carExchangdate;
        }
    }

    public GetExchangeRecordDetail(Guid userid) {
        // The {0} placeholder takes the user id, giving a path of the form Users/<id>/PointLog.
        setRelativeUrl(UrlUtility.format("Users/{0}/PointLog", userid));
        setMethod("GET");
    }

    public ExchangeResponse getOutput() {
        return (ExchangeResponse) this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        ExchangeResponse exchangeResponse=new ExchangeResponse();
        // An empty body skips parsing and returns a response whose list is null, not empty.
        if (!TextUtils.isEmpty(result)) {
            // Unlike the card and campaign requests, the body here is the array itself rather than
            // an object wrapping one.
            JSONArray array =JsonUtility.parseJsonArray(result);
            ArrayList<CarExchangRecorddate> carExchangdatelist=new ArrayList<CarExchangRecorddate>();
            if (array!=null){
                for (int i=0;i<array.length();i++){
                    // optJSONObject returns null for an element that is not an object, so such an
                    // element reaches CarExchangRecorddate.deserialize as null.
                    carExchangdatelist.add(CarExchangRecorddate.deserialize(array.optJSONObject(i)));
                }
            }
            exchangeResponse.setCarExchangdate(carExchangdatelist);
        }
        return exchangeResponse;
    }
}
