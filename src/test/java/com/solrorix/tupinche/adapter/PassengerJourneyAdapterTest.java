/*
 * Checks the status label that PassengerJourneyAdapter puts on each trip row for a request status
 * and a start time, and that tapping the status area of the first two rows opens no progress
 * dialog. One Trip is deserialized per row of the case table, all rows are handed to the adapter
 * at once, and each row view is then built by position and checked against its row of the table.
 */
package com.solrorix.tupinche.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.utils.TimeUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.solrorix.tupinche.passenger.Rides.at;
import static com.solrorix.tupinche.passenger.Rides.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.Screens.tap;

@RunWith(RobolectricTestRunner.class)
public class PassengerJourneyAdapterTest {

    /** The label of my request on a trip, by the request's status and how soon the trip leaves. */
    @Test
    public void theStatusLabelFollowsTheRequestAndTheTimeToLeave() throws Exception {
        // Each case is {request status, minutes from now to the start, expected label resource},
        // where 0 means an empty label. The two cases with status 2 at 31 and 29 minutes put the
        // switch from text_accepted to text_status_update between those two values, and the case
        // at -60 shows a trip that has already left keeps the update label.
        int[][] cases = {{1, 10, R.string.text_to_be_confirmed}, {2, 31, R.string.text_accepted},
                {2, 29, R.string.text_status_update}, {2, -60, R.string.text_status_update},
                {-2, 10, R.string.text_rejected}, {-3, 10, R.string.text_canceled}, {0, 10, 0}};
        Activity screen = Robolectric.setupActivity(Activity.class);
        // TimeUtility is initialized with the activity before any row is built, because the label
        // depends on how far the start time is from now.
        TimeUtility.initialize(screen);
        PassengerJourneyAdapter adapter = new PassengerJourneyAdapter(screen, false);
        ArrayList<Trip> trips = new ArrayList<Trip>();
        // The cases are deserialized in table order, so adapter position i matches cases[i] in the
        // loop below.
        for (int[] c : cases)
            trips.add(Trip.deserialize(new JSONObject().put("Status", 1).put("TripRequestStatus", c[0])
                    .put("StartTimeText", at(c[1])).put("StartPlace", "天安门")));
        adapter.setData(trips);
        for (int i = 0; i < cases.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals("case " + i, cases[i][2] == 0 ? "" : string(cases[i][2]), ((TextView) row.findViewById(R.id.pj_status)).getText().toString());
            // Only cases 0 and 1 are tapped, the to-be-confirmed and accepted labels, and for both
            // the tap must not open a progress dialog.
            if (i < 2) {
                tap(row.findViewById(R.id.status_layout));
                assertNull("no progress dialog for case " + i, ShadowDialog.getLatestDialog());
            }
        }
    }
}
