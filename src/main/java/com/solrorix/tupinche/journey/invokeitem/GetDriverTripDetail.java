/*
 * Loads one trip of a given driver by a GET on the driver-and-trip path, deserializes the JSON
 * object reply into a Trip, and getOutput returns it.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.journey.datamodel.Trip;

import org.json.JSONObject;

public class GetDriverTripDetail extends HttpInvokeItem {
    public GetDriverTripDetail(Guid driverUserId, Guid tripId) {
        String url = UrlUtility.format("Drivers/{0}/Trips/{1}", driverUserId, tripId);
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        Trip result = new Trip();
        // An empty reply returns a freshly built Trip, so the result in that case is an empty Trip
        // and not null.
        if (!TextUtils.isEmpty(resultJsonText)) {
            JSONObject jsonObject = JsonUtility.parseJsonObject(resultJsonText);
            result = Trip.deserialize(jsonObject);
        }
        return result;
    }

    public Trip getOutput() {
        return (Trip) getResultObject();
    }
}
