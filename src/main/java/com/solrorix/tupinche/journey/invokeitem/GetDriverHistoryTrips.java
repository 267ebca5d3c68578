/*
 * Fetches a driver's trip history with a GET on the driver's history path. The returned JSON array
 * becomes a list of Trip objects held in a HistoryTripsResponse, which deserializeResult builds
 * and getOutput returns cast back to its type.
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

public class GetDriverHistoryTrips extends HttpInvokeItem {

    public GetDriverHistoryTrips(Guid guid) {
        String url = UrlUtility.format("Drivers/{0}/Trips/History", guid);
        setMethod("GET");
        setRelativeUrl(url);

        JsonWriter jsonWriter = new JsonWriter();
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        HistoryTripsResponse result = new HistoryTripsResponse();
        // An empty reply leaves trips null. Any other reply always sets a list, which is empty
        // when no array was parsed, so callers of getTrips must handle both cases.
        if (!TextUtils.isEmpty(resultJsonText)) {
            JSONArray jsonArray = JsonUtility.parseJsonArray(resultJsonText);
            ArrayList<Trip> trips = new ArrayList<Trip>();
            if (jsonArray != null) {
                // Elements are read by index and appended, so the list keeps the server's order.
                for (int i = 0; i < jsonArray.length(); i++) {
                    trips.add(Trip.deserialize(jsonArray.optJSONObject(i)));
                }
            }
            result.setTrips(trips);
        }
        return result;
    }

    public class HistoryTripsResponse {
        private ArrayList<Trip> trips;

        public ArrayList<Trip> getTrips() {
            return trips;
        }

        public void setTrips(ArrayList<Trip> trips) {
            this.trips = trips;
        }
    }

    public HistoryTripsResponse getOutput() {
        return (HistoryTripsResponse) getResultObject();
    }
}
