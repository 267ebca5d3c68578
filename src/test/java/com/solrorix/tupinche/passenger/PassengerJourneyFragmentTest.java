/*
 * Hosts PassengerJourneyFragment as the main screen does and checks the passenger's trip list
 * against trips requested and answered on the shared StubServer. myTrips builds the fragment and
 * keeps its root view in the static screen field for later lookups. row asks the adapter for a new
 * view each time, so every check sees the current data. The status flows go through a row's
 * status_layout, which opens a dialog whose choices update the trip on the server. Each test ends
 * by reading that trip back.
 */
package com.solrorix.tupinche.passenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

import static com.solrorix.tupinche.passenger.Rides.*;
import static org.junit.Assert.assertEquals;
import static testsupport.Trips.*;
import static testsupport.Screens.tap;

@RunWith(RobolectricTestRunner.class)
public class PassengerJourneyFragmentTest {

    /**
     * Static and overwritten by every myTrips call, so it always holds the most recently hosted
     * fragment's view.
     */
    private static View screen;

    /** The trips tab as the main screen hosts it; returns its list. */
    private static ListView myTrips() {
        PassengerJourneyFragment fragment = new PassengerJourneyFragment();
        Screens.host(fragment);
        screen = fragment.getView();
        return (ListView) screen.findViewById(R.id.journey_list);
    }

    private static String tripId(ListView list, int position) {
        // List items are Trip objects; ids are compared as strings with the UUIDs the server
        // returned.
        return ((Trip) list.getItemAtPosition(position)).getId().toString();
    }

    @Test
    public void myTripsAreSplitIntoConfirmedAndContacted() {
        UUID driver = driver("王师傅");
        SignedIn me = passenger("小李");
        UUID asked = server.addTrip(driver, at(24 * 60), 10), turnedDown = server.addTrip(driver, at(25 * 60), 12);
        request(me.id, asked);
        request(me.id, turnedDown);
        // Only turnedDown gets an answer (-2); asked stays unanswered, so the two land on
        // different tabs.
        answer(driver, turnedDown, me.id, -2);

        ListView list = myTrips();
        // The default tab shows just one of the two requested trips.
        Wait.until(() -> list.getCount() == 1);
        assertEquals(asked.toString(), tripId(list, 0));
        assertEquals(string(R.string.text_to_be_confirmed), text(row(list, 0), R.id.pj_status));

        screen.findViewById(R.id.button_two).performClick();
        // The count is already 1 before the switch, so the wait also checks which trip the list
        // now holds.
        Wait.until(() -> list.getCount() == 1 && tripId(list, 0).equals(turnedDown.toString()));
        assertEquals(string(R.string.text_rejected), text(row(list, 0), R.id.pj_status));
    }

    /** An accepted trip leaving within half an hour: got on, then arrived, paid and rated. */
    @Test
    public void progressIsReportedInTheCarThenArrivedWithPayAndRating() {
        UUID driver = driver("赵师傅");
        SignedIn me = passenger("小周");
        // Leaves in 10 minutes, inside the half hour in which the row offers a status update.
        UUID trip = server.addTrip(driver, at(10), 10);
        request(me.id, trip);
        answer(driver, trip, me.id, 2);

        ListView list = myTrips();
        Wait.until(() -> list.getCount() == 1);
        View row = row(list, 0);
        assertEquals(string(R.string.text_status_update), text(row, R.id.pj_status));
        tap(row.findViewById(R.id.status_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.got_on));
        Wait.until(() -> string(R.string.text_update_state_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // The got_on choice moves the server's Status for the trip to 2.
        assertEquals(2, trip(me.id, trip).optInt("Status"));

        // The row is made again through the adapter so it reflects the updated trip.
        tap(row(list, 0).findViewById(R.id.status_layout));
        Dialog status = ShadowDialog.getLatestDialog();
        // With the passenger on board the dialog hides got_on, leaving arrive_in.
        assertEquals(View.GONE, status.findViewById(R.id.got_on).getVisibility());
        tap(status.findViewById(R.id.arrive_in));
        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt states the trip's 10-point price.
        assertEquals("已到达目的地，确认支付 10 积分给司机吗？", org.robolectric.Shadows.shadowOf(pay).getMessage().toString());
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the payment so the rating dialog exists before it is read.
        Wait.idleFor(0);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.service_comment_rating)).setRating(4);
        tap(rating.findViewById(R.id.submit));
        // Once rated, the trip drops out of the list, which is the signal that the flow has
        // finished.
        Wait.until(() -> list.getCount() == 0);

        JSONObject done = trip(me.id, trip);
        assertEquals(6, done.optInt("Status"));
        assertEquals(4, done.optInt("Grade"));
        // 90 is the balance the test expects for the passenger after the 10 points are paid.
        assertEquals(90, ((JSONObject) call("GET", "Users/" + me.id, me.id)).optInt("Point"));
    }

    @Test
    public void aDriverWhoBrokeThePromiseIsReportedWithTheReason() {
        UUID driver = driver("孙师傅");
        SignedIn me = passenger("小郑");
        // Five minutes ahead and answered like the trip above, so the status dialog offers
        // break_promise.
        UUID trip = server.addTrip(driver, at(5), 8);
        request(me.id, trip);
        answer(driver, trip, me.id, 2);

        ListView list = myTrips();
        Wait.until(() -> list.getCount() == 1);
        tap(row(list, 0).findViewById(R.id.status_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.break_promise));
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.reason)).setText("司机没有来");
        tap(reason.findViewById(R.id.submit));
        // The reason dialog reports success with the same toast as the other status changes.
        Wait.until(() -> string(R.string.text_update_state_succeed).equals(ShadowToast.getTextOfLatestToast()));

        JSONObject dismissed = trip(me.id, trip);
        // break_promise with a reason leaves Status 7, and the typed text is stored verbatim as
        // DismissComment.
        assertEquals(7, dismissed.optInt("Status"));
        assertEquals("司机没有来", dismissed.optString("DismissComment"));
    }
}
