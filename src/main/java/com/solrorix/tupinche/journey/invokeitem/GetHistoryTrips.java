/*
 * Fetches trip history for either a driver or a passenger, chosen by a flag, and turns the JSON
 * array reply into a HistoryTripsResponse of Trip objects. The constructor picks the path,
 * deserializeResult builds the list, and getOutput returns it typed.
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

public class GetHistoryTrips extends HttpInvokeItem {
    public GetHistoryTrips(Guid userId, boolean isFromDriver) {
        // True selects the driver history path, the same one GetDriverHistoryTrips uses but with
        // no request body here; false selects the passenger history path.
        String url = isFromDriver ? "Drivers/{0}/Trips/History" : "Passengers/{0}/TripsHistory";
        url = UrlUtility.format(url, userId);
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        HistoryTripsResponse result = new HistoryTripsResponse();
        // An empty reply leaves trips null; any other reply sets a list, which may be empty.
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
