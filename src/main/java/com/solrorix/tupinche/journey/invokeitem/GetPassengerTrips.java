/*
 * Fetches one of two passenger trip lists, picked by a PassengerDataType, and turns the JSON array
 * reply into a TripsResponse. The type is stored so that getPassengerDataType can report which
 * list a finished request holds. deserializeResult builds the list and getOutput returns it typed.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.journey.datamodel.PassengerDataType;
import com.solrorix.tupinche.journey.datamodel.Trip;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetPassengerTrips extends HttpInvokeItem {
    private PassengerDataType _type;

    public PassengerDataType getPassengerDataType() {
        return _type;
    }

    public GetPassengerTrips(Guid guid, PassengerDataType type) {
        _type = type;
        // A type whose integer form is 0 selects the confirmed-trips path. Every other value
        // selects the other path, so any new type value also lands on Trips/Other.
        String url = PassengerDataType.toInt(type) == 0 ? "Passengers/{0}/Trips/Confirm" : "Passengers/{0}/Trips/Other";
        url = UrlUtility.format(url, guid);
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        TripsResponse result = new TripsResponse();
        // As in the other list requests, an empty reply leaves trips null, and any other reply
        // sets a list, possibly empty, in reply order.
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
