/*
 * Sends a passenger's request to join a trip as a POST whose path and JSON body both carry the
 * passenger id and the trip id. No custom parsing is defined, and getOutput casts the stored
 * result to the standard output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.journey.datamodel.Trip;

public class PostCarPool extends HttpInvokeItem {
    public PostCarPool(Guid userId, Trip trip) {
        String url = UrlUtility.format("Passengers/{0}/Trips/{1}/Request", userId, trip.getId());
        setMethod("POST");
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("RequestUserId").value(userId);
        jsonWriter.name("TripId").value(trip.getId());

        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());

    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
