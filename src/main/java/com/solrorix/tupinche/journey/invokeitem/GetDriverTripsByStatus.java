/*
 * Lists a driver's trips limited to a fixed set of status codes, using a GET whose query carries
 * those codes, and wraps the parsed Trip array in a TripsResponse. Parsing matches GetDriverTrips:
 * an empty reply leaves the list null, and any other reply sets a list.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.journey.datamodel.Trip;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetDriverTripsByStatus extends HttpInvokeItem {
    public GetDriverTripsByStatus(Guid guid) {

        // The status filter is a constant comma-separated list sent as TripStatusText. Callers
        // cannot change it, so adding or removing a status means editing this string.
        String url = UrlUtility.format("Drivers/{0}/Trips/Status?TripStatusText={1}", guid, "0,1,2,4,5,6,7,10");
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        TripsResponse result = new TripsResponse();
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
