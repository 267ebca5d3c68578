/*
 * Publishes a new driver trip: the constructor writes the fare, places, preferences, coordinates,
 * city details and start times into a JSON body for a POST on the driver's create path.
 * deserializeResult reads the code, description and a days string into Result, which extends the
 * standard output, and getOutput returns it typed.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.journey.datamodel.Trip;

import org.json.JSONObject;

public class PostDriverTrip extends HttpInvokeItem {
    public class Result extends HttpInvokeItemStandardOutput {
        /**
         * Starts empty; optString below also yields an empty string for a missing key, so days is
         * never null after parsing.
         */
        public String days = "";
    }

    public PostDriverTrip(Guid guid, Trip trip) {
        String url = UrlUtility.format("Drivers/{0}/Trips/Create", guid);
        setRelativeUrl(url);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        {
            jsonWriter.beginObject();

            jsonWriter.name("Cost").value(trip.getCost());
            jsonWriter.name("StartPlace").value(trip.getStartPlace());
            jsonWriter.name("EndPlace").value(trip.getEndPlace());
            jsonWriter.name("Negotiable").value(trip.getNegotiable());
            jsonWriter.name("CreatorUserId").value(trip.getCreatorUserId());
            jsonWriter.name("NoSmoke").value(trip.getNoSmoke());
            jsonWriter.name("NoPet").value(trip.getNoPet());
            jsonWriter.name("NoSnack").value(trip.getNoSnack());
            jsonWriter.name("NoLoudly").value(trip.getNoLoudly());
            jsonWriter.name("WithWifi").value(trip.getWithWifi());
            jsonWriter.name("WithUsb").value(trip.getWithUsb());
            jsonWriter.name("WithMusic").value(trip.getWithMusic());
            jsonWriter.name("StartLongitude").value(trip.getStartLongitude());
            jsonWriter.name("StartLatitude").value(trip.getStartLatitude());
            jsonWriter.name("EndLongitude").value(trip.getEndLongitude());
            jsonWriter.name("EndLatitude").value(trip.getEndLatitude());

            // City, province and distance go through a separate writer whose closed text becomes
            // the OtherJson value, so they travel as one field and not as top-level keys.
            JsonWriter oWriter = new JsonWriter();
            oWriter.beginObject();
            oWriter.name("startCity").value(trip.getOtherJson().getStartCity());
            oWriter.name("endCity").value(trip.getOtherJson().getEndCity());
            oWriter.name("distance").value(trip.getOtherJson().getDistance());
            oWriter.name("startProvince").value(trip.getOtherJson().getStartProvince());
            oWriter.name("endProvince").value(trip.getOtherJson().getEndProvince());
            oWriter.endObject();
            jsonWriter.name("OtherJson").value(oWriter.close());

            // getOtherJson() and its end city must be non-null here because both are dereferenced.
            // Equal start and end city names give IsOneCity 1 and anything else gives 0; the
            // comparison is exact and case-sensitive.
            if (trip.getOtherJson().getEndCity().equals(trip.getOtherJson().getStartCity())){
                jsonWriter.name("IsOneCity").value(1L);
            }
            else {
                jsonWriter.name("IsOneCity").value(0L);
            }
            jsonWriter.name("StartTimes");
            jsonWriter.beginArray();
            {
                // Each start time is written as a string element in list order. An empty list
                // sends an empty array, and getStartTimes must not return null.
                for (String startTime : trip.getStartTimes()) {
                    jsonWriter.value(startTime);
                }
            }
            jsonWriter.endArray();

            jsonWriter.endObject();
        }
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        // There is no empty-text check here: an empty or malformed reply makes the JSONObject
        // constructor throw, and the exception leaves this method. A missing Code reads as 0 and a
        // missing Description as an empty string.
        JSONObject result = new JSONObject(resultJsonText);

        Result output = new Result();
        output.code = result.optLong("Code");
        output.description = result.optString("Description");
        output.days = result.optString("days");

        return output;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
