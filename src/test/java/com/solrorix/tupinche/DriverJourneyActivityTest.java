/*
 * Checks that the driver route list shows the trips of the driver named in its intent, not those
 * of the signed-in user. A passenger signs in, a separate driver signs up and gets one trip on the
 * stub server, and the screen is opened with that driver's id. The test then waits for the single
 * row and reads its time, half of day and need_point value.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DriverJourneyActivityTest {

    @Test
    public void listsTheRoutesOfTheDriverItWasOpenedFor() {
        StubServer server = StubServer.shared();
        SignedIn.as(2, "乘客");
        // The driver only signs up, so the signed-in user stays the passenger, and any row shown
        // must come from the intent's id.
        UUID driver = SignedIn.signUp(1, "李师傅");
        // The trip is two days ahead at 18:05 with 9 as its need_point value, and the row below is
        // checked for each of these.
        server.addTrip(driver, LocalDate.now().plusDays(2) + " 18:05", 9);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverJourneyActivity.class)
                .putExtra("userId", Guid.parse(driver.toString()));
        Activity screen = Robolectric.buildActivity(DriverJourneyActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.journey_list);
        // Rows load asynchronously; polling for exactly one child also proves no other trip is
        // listed.
        Wait.until(() -> list.getChildCount() == 1);
        assertEquals("司机路线", ((TextView) screen.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("18:05", ((TextView) list.getChildAt(0).findViewById(R.id.journey_date_hour)).getText().toString());
        // 18:05 is shown as is, with a separate pm label.
        assertEquals("pm", ((TextView) list.getChildAt(0).findViewById(R.id.journey_date_amorpm)).getText().toString());
        assertEquals("9", ((TextView) list.getChildAt(0).findViewById(R.id.need_point)).getText().toString());
    }
}
