/*
 * Checks that Trip.deserialize maps the server's JSON fields, including numeric status codes and
 * an OtherJson value sent as a JSON string, into typed getters. It also checks that the result
 * survives a Parcel round trip through writeToParcel and CREATOR. The second test feeds absent or
 * out-of-range fields and expects the documented fallbacks.
 */
package com.solrorix.tupinche.journey.datamodel;

import android.common.Guid;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private static final String ID = "6f1c2a3b-0000-4000-8000-000000000001";
    private static final String USER = "6f1c2a3b-0000-4000-8000-000000000002";

    @Test
    public void readsTheServersTripAndCarriesItToTheDetailScreen() throws Exception {
        // OtherJson arrives as an escaped string holding its own JSON object, so deserialize must
        // parse it a second time to produce the startCity, endCity and distance read below.
        Trip trip = Trip.deserialize(new JSONObject("{\"Id\":\"" + ID + "\",\"StartTimeText\":\"2030-05-06 08:30:00\","
                + "\"Cost\":12,\"StartPlace\":\"天安门\",\"EndPlace\":\"北京西站\",\"Negotiable\":1,\"NoPet\":1,\"Status\":1,"
                + "\"StartLongitude\":116.3975,\"StartLatitude\":39.9087,\"EndLongitude\":116.3216,\"EndLatitude\":39.8949,"
                + "\"IsOneCity\":1,\"RequestUserCount\":1,\"TripRequestStatus\":2,\"TripRequesters\":[{\"Id\":\"" + USER
                + "\",\"UserName\":\"小王\",\"TripRequestStatus\":-2}],\"TripTalkers\":[],"
                + "\"OtherJson\":\"{\\\"startCity\\\":\\\"北京市\\\",\\\"endCity\\\":\\\"天津市\\\",\\\"distance\\\":8}\"}"));
        // The status codes map as follows: trip Status 1 gives Full, the trip's TripRequestStatus
        // 2 gives Accepted, and the requester's own -2 gives Rejected. A requester's status is
        // read from its own object, not from the trip's.
        assertEquals(Trip.TripStatus.Full, trip.getStatus());
        assertEquals(Trip.TripRequestStatus.Accepted, trip.getTripRequestStatus());
        assertEquals(1, trip.getNoPet());
        assertEquals(1, trip.getRequestUserCount());
        assertEquals("小王", trip.getTripRequesters().get(0).getUserName());
        assertEquals(Person.TripRequestStatus.Rejected, trip.getTripRequesters().get(0).getTripRequestStatus());
        assertEquals(8, trip.getOtherJson().getDistance());
        assertEquals("天津市", trip.getOtherJson().getEndCity());

        Parcel parcel = Parcel.obtain();
        trip.writeToParcel(parcel, 0);
        // The parcel's read position is reset to the start after writing. Without this,
        // createFromParcel would read from the end of the written data.
        parcel.setDataPosition(0);
        Trip back = Trip.CREATOR.createFromParcel(parcel);
        assertEquals(Guid.parse(ID), back.getId());
        assertEquals(Trip.TripStatus.Full, back.getStatus());
        assertEquals("2030-05-06 08:30:00", back.getStartTimeText());
        assertEquals("北京西站", back.getEndPlace());
        assertEquals(12, back.getCost());
        assertEquals(39.8949, back.getEndLatitude(), 0);
        assertEquals("北京市", back.getOtherJson().getStartCity());
    }

    @Test
    public void missingOrUnknownFieldsFallBackToDefaults() throws Exception {
        Trip trip = Trip.deserialize(new JSONObject("{\"Status\":3,\"TripRequesters\":[{\"TripRequestStatus\":9}]}"));
        // Status 3 has no matching TripStatus and falls back to Empty, and requester status 9
        // falls back to Person.TripRequestStatus.Default. A missing TripRequestStatus stays null
        // and a missing OtherJson is null, while a missing TripTalkers array becomes an empty
        // list.
        assertEquals(Trip.TripStatus.Empty, trip.getStatus());
        assertNull(trip.getTripRequestStatus());
        assertNull(trip.getOtherJson());
        assertEquals(0, trip.getTripTalkers().size());
        assertEquals(Person.TripRequestStatus.Default, trip.getTripRequesters().get(0).getTripRequestStatus());
        // An OtherJson of "{}" still yields an object, and its distance defaults to -1.
        assertEquals(-1, Trip.deserialize(new JSONObject("{\"OtherJson\":\"{}\"}")).getOtherJson().getDistance());
    }
}
