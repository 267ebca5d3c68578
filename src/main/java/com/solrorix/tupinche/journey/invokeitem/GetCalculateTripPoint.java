/*
 * Asks the server for a point score and planned mileage for a trip between two coordinates, and
 * turns the JSON reply into a CalculateTripPointResult. The constructor sets up a GET whose query
 * carries the four coordinates, deserializeResult builds the result, and getOutput returns it
 * typed.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * 获得行程分数
 */
public class GetCalculateTripPoint extends HttpInvokeItem {
    public GetCalculateTripPoint(Double startLongitude, Double startLatitude,
                                 Double endLongitude, Double endLatitude) {
        // The coordinates fill {0} to {3} in the order passed, with longitude before latitude for
        // each end.
        String url = UrlUtility.format("Trips/Point?startLongitude={0}&startLatitude={1}&endLongitude={2}&endLatitude={3}",
                startLongitude, startLatitude, endLongitude, endLatitude);
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        JSONObject jsonObject = new JSONObject(resultJsonText);
        CalculateTripPointResult result = new CalculateTripPointResult();
        // optInt gives 0 for a missing or non-numeric key, so an absent Point reads as a score of
        // 0 and does not fail.
        result.code = jsonObject.optInt("Code");
        result.point = jsonObject.optInt("Point");
        result.distance = jsonObject.optInt("Distance");
        return result;
    }

    public class CalculateTripPointResult {
        public int code;
        public int point;       //行程分数
        public int distance;    //规划行程的里程
    }

    public CalculateTripPointResult getOutput() {
        return (CalculateTripPointResult) getResultObject();
    }
}
