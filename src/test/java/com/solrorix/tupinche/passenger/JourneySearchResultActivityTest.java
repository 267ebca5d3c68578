/*
 * Drives JourneySearchResultActivity with the Trip that the search form would send and waits for
 * rows loaded from the shared server. It covers moving between days, pull-to-refresh, opening a
 * trip, and reporting an arrival through a row's status dialog. rows() leaves out header views,
 * such as the pull-to-refresh header, so counts match trips only.
 */
package com.solrorix.tupinche.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import testsupport.SignedIn;
import testsupport.Wait;

import static com.solrorix.tupinche.passenger.Rides.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Trips.*;
import static testsupport.Screens.tap;

@RunWith(RobolectricTestRunner.class)
public class JourneySearchResultActivityTest {
    private JourneySearchResultActivity results;
    private ListView list;

    /** The results of a search from 天安门 to 北京西站 on a day, as the search form asks for them. */
    private void search(String day) {
        Trip asked = new Trip();
        asked.setStatus(Trip.TripStatus.Empty);
        asked.setStartLongitude(116.3975);
        asked.setStartLatitude(39.9087);
        asked.setEndLongitude(116.3216);
        asked.setEndLatitude(39.8949);
        asked.setStartTimeText(day);
        asked.setIsOneCity(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneySearchResultActivity.class).putExtra("trip", asked);
        // The results list is the ListView inside the PullToRefreshListView, and it is this inner
        // list whose count and items are read.
        results = Robolectric.buildActivity(JourneySearchResultActivity.class, intent).setup().get();
        list = ((PullToRefreshListView) results.findViewById(R.id.search_result_list)).getRefreshableView();
    }

    private int rows() {
        return list.getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void resultsStepDayByDayRefreshOnPullAndOpenATrip() {
        // Resetting the server leaves only this test's trips, so the exact row counts below hold.
        server.reset();
        UUID driver = driver("钱师傅");
        passenger("小孙");
        String today = at(0).substring(0, 10), tomorrow = at(24 * 60).substring(0, 10);
        UUID first = server.addTrip(driver, tomorrow + " 09:00", 10);

        search(today);
        View before = results.findViewById(R.id.layout_befor_day);
        // When the search is for today, the previous-day control is invisible; it appears once the
        // view moves to tomorrow.
        assertEquals(View.INVISIBLE, before.getVisibility());
        tap(results.findViewById(R.id.layout_after_day));
        Wait.until(() -> rows() == 1);
        assertEquals(tomorrow, text(results.getWindow().getDecorView(), R.id.tody_date));
        assertEquals(View.VISIBLE, before.getVisibility());

        server.addTrip(driver, tomorrow + " 10:00", 12);
        ((PullToRefreshListView) results.findViewById(R.id.search_result_list)).setRefreshing();
        Wait.until(() -> rows() == 2);
        // Position getHeaderViewsCount() is the first trip row, which is expected to be the 09:00
        // trip.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(PassengerJourneyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.toString(), ((Trip) detail.getParcelableExtra("trip")).getId().toString());

        // Stepping back to today shows no rows, since both trips are tomorrow, and hides the
        // previous-day control again.
        tap(before);
        Wait.until(() -> rows() == 0);
        assertEquals(View.INVISIBLE, before.getVisibility());
    }

    /** The results list holds no fragment to refresh: an arrival reported there still goes through. */
    @Test
    public void anArrivalReportedFromTheResultsReachesTheServer() {
        UUID driver = driver("冯师傅");
        SignedIn me = passenger("小陈");
        // The trip starts ten minutes from now, is requested by the passenger and is answered by
        // the driver with 2, before the results are searched.
        String start = at(10);
        UUID trip = server.addTrip(driver, start, 6);
        request(me.id, trip);
        answer(driver, trip, me.id, 2);

        search(start.substring(0, 10));
        Wait.until(() -> rows() >= 1);
        int mine = 0;
        // The server is not reset in this test, so other trips may appear, and the row is found by
        // matching the trip id.
        while (!((Trip) list.getItemAtPosition(list.getHeaderViewsCount() + mine)).getId().toString().equals(trip.toString()))
            mine++;
        tap(row(list, mine).findViewById(R.id.status_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.arrive_in));
        // The arrival is confirmed in the alert dialog, and its submit dialog becomes the latest
        // dialog only after the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idleFor(0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        Wait.until(() -> string(R.string.text_update_state_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // The server's status for this passenger on the trip reads 6 after the arrival is
        // submitted.
        assertEquals(6, trip(me.id, trip).optInt("Status"));
    }
}
