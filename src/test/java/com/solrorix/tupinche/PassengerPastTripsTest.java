/*
 * Follows a passenger from the trip tab's left button into the history screen, into a past trip's
 * read-only detail, and on to the list of that trip's driver's trips. The setup helpers come from
 * static imports of Rides and testsupport.Trips. Each screen is built from the intent the previous
 * one started, so the extras pass along unchanged. The driver posts two trips; the passenger
 * requests the first, which is then posted with tripStatus=4.
 */
package com.solrorix.tupinche;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.solrorix.tupinche.passenger.PassengerJourneyDetailActivity;
import com.solrorix.tupinche.passenger.PassengerJourneyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

import static com.solrorix.tupinche.passenger.Rides.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Trips.*;
import static testsupport.Screens.tap;

/** A passenger's past trips, and the trips of a trip's driver. */
@RunWith(RobolectricTestRunner.class)
public class PassengerPastTripsTest {

    @Test
    public void pastTripsOpenInHistoryModeAndTheDriversTripsAreListed() {
        UUID driver = driver("吴师傅");
        SignedIn me = passenger("小杨");
        UUID trip = server.addTrip(driver, at(24 * 60), 10);
        server.addTrip(driver, at(48 * 60), 12);
        request(me.id, trip);
        // Only the requested trip gets the status change. The passenger's history should show just
        // that trip, marked with the canceled text.
        call("POST", "Drivers/" + driver + "/Trips/" + trip + "?tripStatus=4", driver);

        PassengerJourneyFragment tab = new PassengerJourneyFragment();
        FragmentActivity host = Screens.host(tab);
        tab.getView().findViewById(R.id.imageLeftBtn).performClick();
        Intent past = shadowOf(host).getNextStartedActivity();
        JourneyHistoryActivity history = Robolectric.buildActivity(JourneyHistoryActivity.class, past).setup().get();
        ListView list = (ListView) history.findViewById(R.id.journey_list);
        Wait.until(() -> list.getCount() == 1);
        assertEquals(string(R.string.text_canceled), text(row(list, 0), R.id.pj_status));

        // The click passes a null view, so the list reacts to the position alone.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(PassengerJourneyDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasExtra("isHistoryActivity"));
        PassengerJourneyDetailActivity detail = Robolectric.buildActivity(PassengerJourneyDetailActivity.class, opened).setup().get();
        // In history mode the pooling button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_car_pooling).getVisibility());

        tap(detail.findViewById(R.id.rl_driver_route));
        DriverJourneyActivity route = Robolectric.buildActivity(DriverJourneyActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView trips = (ListView) route.findViewById(R.id.journey_list);
        // The driver's list expects both trips the driver posted, the one posted with status 4
        // included.
        Wait.until(() -> trips.getCount() == 2);
    }
}
