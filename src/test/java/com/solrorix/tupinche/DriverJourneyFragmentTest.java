/*
 * Drives the driver's trip tab and its list adapter in Robolectric against the shared stub server.
 * The first test captures the tab-bar callback, hosts DriverJourneyFragment and checks the empty
 * state. It then seeds two trips and a seat request and posts the trip notification that makes the
 * list reload. It checks the order of the rows, the wave marker on the requested trip, and which
 * activities a row click and the two title buttons start. The second test drives JourneyAdapter
 * directly: it recycles one row from a trip whose image the server has to a trip whose image it
 * lacks, while the image base URL changes under the pending load.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solrorix.tupinche.adapter.JourneyAdapter;
import com.solrorix.tupinche.journey.datamodel.Trip;

import collaboration.infrastructure.ui.util.LoginConfiguration;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Trips;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverJourneyFragmentTest {

    @Test
    public void listsMyTripsSoonestFirstAndBeckonsWhenASeatIsAskedFor() {
        StubServer server = StubServer.shared();
        SignedIn driver = SignedIn.as(1, "王师傅");
        // A one-element array lets the lambda store the flag. It stays null until the fragment
        // first reports, and that null is what the next wait keys on.
        final Boolean[] beckon = new Boolean[1];
        // as MainActivity does for its first tab
        DriverJourneyFragment.setNotifyTabBarCallback(unread -> beckon[0] = unread);
        FragmentActivity host = Screens.host(new DriverJourneyFragment());
        // Waiting for a non-null value means the first load has finished before the empty-state
        // checks run. False means no seat is being asked for yet.
        Wait.until(() -> beckon[0] != null);
        assertEquals(View.VISIBLE, host.findViewById(R.id.blank_route_text).getVisibility());
        assertEquals(false, beckon[0]);

        // The later trip is added first, so "07:30" in row 0 can only come from the list sorting
        // by start time, not from insertion order.
        server.addTrip(driver.id, LocalDate.now().plusDays(3) + " 09:00", 10);
        UUID sooner = server.addTrip(driver.id, LocalDate.now().plusDays(1) + " 07:30", 8);
        UUID passenger = SignedIn.signUp(2, "安娜");
        // Only the sooner trip gets a request, so only its row should show the wave.
        Trips.request(passenger, sooner);
        // the push service's trip event
        NotificationCenter.getInstance().postNottification(530, null);
        ListView list = (ListView) host.findViewById(R.id.journey_list);
        // The list has no rows until the notification triggers a reload. Two children means both
        // trips have been bound.
        Wait.until(() -> list.getChildCount() == 2);
        assertTrue(beckon[0]);
        assertEquals(View.GONE, host.findViewById(R.id.blank_route_text).getVisibility());
        assertEquals("07:30", ((TextView) list.getChildAt(0).findViewById(R.id.journey_date_hour)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wave).getVisibility());
        // The row without a request keeps its wave INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.wave).getVisibility());

        // After sorting, row 0 is the sooner trip, so the started detail must carry that trip's id
        // under the "trip" extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DriverJourneyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(sooner.toString(), ((Trip) detail.getParcelableExtra("trip")).getId().toString());
        host.findViewById(R.id.imageRightBtn).performClick();
        assertEquals(UploadDriverJourneyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The left button opens history flagged with isFromDriver, the same extra
        // JourneyHistoryActivityTest builds by hand.
        host.findViewById(R.id.imageLeftBtn).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getBooleanExtra("isFromDriver", false));
    }

    /** A row reused while its avatar waits for the image token keeps the avatar of the trip it shows by then. */
    @Test
    public void aReusedRowKeepsTheAvatarOfItsNewTrip() throws Exception {
        StubServer server = StubServer.shared();
        SignedIn driver = SignedIn.as(1, "李师傅");
        // The first trip uses the driver's own ImageId, which the server holds. The second uses a
        // fresh Guid that no stored image matches.
        String driverImage = ((JSONObject) server.call("GET", "Users/" + driver.id, null, driver.id)).optString("ImageId");
        Activity host = Robolectric.setupActivity(Activity.class);
        JourneyAdapter adapter = new JourneyAdapter(host, false);
        ArrayList<Trip> trips = new ArrayList<Trip>();
        for (String image : new String[]{driverImage, Guid.newGuid().toString()})
            trips.add(Trip.deserialize(new JSONObject().put("Status", 1).put("StartTimeText", LocalDate.now().plusDays(1) + " 08:00:00")
                    .put("DisplayUserImageId", image)));
        adapter.setData(trips);
        // With an empty base URL, row 0's avatar load cannot complete yet and stays pending when
        // the row is rebound.
        LoginConfiguration.setQiniuBaseUrl(host, "");
        View row = adapter.getView(0, null, null);
        // another row's token reply has stored the image base meanwhile; the second trip's image is not on the server
        LoginConfiguration.setQiniuBaseUrl(host, server.imageBaseUrl());
        // Passing row as convertView rebinds the same view to trip 1 while trip 0's load is still
        // outstanding.
        adapter.getView(1, row, null);
        Wait.until(() -> !LoginConfiguration.getImageToken(host).isEmpty());
        // The extra 500 ms idle after the token arrives gives any late load for trip 0 time to
        // reach the view before the bitmap is checked.
        Wait.idleFor(500);
        Drawable avatar = ((ImageView) row.findViewById(R.id.user_avater)).getDrawable();
        assertNotEquals(96, ((BitmapDrawable) avatar).getBitmap().getWidth());
    }
}
