/*
 * Posts a passenger's update to a trip's status with a JSON body of grade, comment and status;
 * getOutput returns the standard output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.journey.datamodel.Trip;

public class UpdatePassengersTripStatus extends HttpInvokeItem {
    public UpdatePassengersTripStatus(Guid userId, Trip trip) {
        String url = UrlUtility.format("Passengers/{0}/Trips/{1}/Status", userId, trip.getId());
        setMethod("POST");
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();

        jsonWriter.name("Grade").value(trip.getGrade());
        jsonWriter.name("Comment").value(trip.getDismissComment());
        // The status is sent as getStatus().value(), so the Trip must carry a non-null status;
        // Comment is taken from the dismiss comment.
        jsonWriter.name("Status").value(trip.getStatus().value());

        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
