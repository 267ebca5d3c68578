/*
 * Searches for trips that match a passenger's route and date. The constructor posts the start and
 * end coordinates, a start date text and the one-city flag as a JSON body, and deserializeResult
 * turns the reply array into a TripsResponse of Trip objects that getOutput returns.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import com.solrorix.tupinche.journey.datamodel.Trip;

import java.util.ArrayList;

import org.json.JSONArray;

public class PostSearchTrips extends HttpInvokeItem {
    public PostSearchTrips(Guid userId, Trip trip) {
        String url = UrlUtility.format("Passengers/{0}/Trips/Search", userId);
        setMethod("POST");
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("StartLongitude").value(trip.getStartLongitude());
        jsonWriter.name("StartLatitude").value(trip.getStartLatitude());
        jsonWriter.name("EndLongitude").value(trip.getEndLongitude());
        jsonWriter.name("EndLatitude").value(trip.getEndLatitude());
        // StartDate is the trip's single start time text, not an array of times as in
        // PostDriverTrip. IsOneCity is sent as the Trip already holds it and is not worked out
        // from the cities.
        jsonWriter.name("StartDate").value(trip.getStartTimeText());
        jsonWriter.name("IsOneCity").value(trip.getIsOneCity());
        jsonWriter.endObject();

        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        TripsResponse result = new TripsResponse();
        // An empty reply leaves trips null. Otherwise a list is set in reply order, and it is
        // empty if no array was parsed.
        if (!TextUtils.isEmpty(resultJsonText)) {
            JSONArray jsonArray = JsonUtility.parseJsonArray(resultJsonText);
            ArrayList<Trip> trips = new ArrayList<Trip>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    trips.add(Trip.deserialize(jsonArray.optJSONObject(i)));
                }
            }
            result.setTrips(trips);
        }
        return result;
    }

    public class TripsResponse {
        private ArrayList<Trip> trips;

        public ArrayList<Trip> getTrips() {
            return trips;
        }

        public void setTrips(ArrayList<Trip> trips) {
            this.trips = trips;
        }
    }

    public TripsResponse getOutput() {
        return (TripsResponse) getResultObject();
    }
}
