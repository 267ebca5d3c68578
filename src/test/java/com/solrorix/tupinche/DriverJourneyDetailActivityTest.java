/*
 * Robolectric tests for the driver's trip detail screen against a stub server. setUp gives each
 * test one driver with one trip for the next day. requester signs up passengers and has them ask
 * for seats. open builds the screen from that trip's JSON the way the trip list does, and stores
 * it in the screen field that cell, text and buttons read. buttons encodes each requester's accept
 * and remove buttons as two characters, while requestStatus and tripStatus read the server's
 * record to check that each tap reached it.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.talktime.ui.ChatAccess;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;

import java.time.LocalDate;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Trips;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverJourneyDetailActivityTest {
    private StubServer server;
    private SignedIn driver;
    private UUID trip;
    private Activity screen;

    @Before
    public void setUp() {
        server = StubServer.shared();
        driver = SignedIn.withStorage(1, "王师傅");
        // Every helper relies on this one trip: requester joins it, open loads it, and the status
        // helpers read it.
        trip = server.addTrip(driver.id, LocalDate.now().plusDays(1) + " 08:30", 12);
    }

    /** A passenger who asks for a seat on the trip. */
    private UUID requester(String name) {
        UUID id = SignedIn.signUp(2, name);
        Trips.request(id, trip);
        return id;
    }

    /** Opens the detail as the trip list does, and waits for the requesters' row. */
    private ViewGroup open(int requesters, boolean fromHistory) {
        // The driver has only the trip from setUp, so the first entry of the list is that trip.
        JSONObject json = ((JSONArray) server.call("GET", "Drivers/" + driver.id + "/Trips", null, driver.id)).optJSONObject(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverJourneyDetailActivity.class)
                .putExtra("trip", Trip.deserialize(json));
        if (fromHistory)
            intent.putExtra("isHistoryActivity", true);
        screen = Robolectric.buildActivity(DriverJourneyDetailActivity.class, intent).setup().get();
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.gv_carpool_avater);
        // Requester cells arrive asynchronously; polling for the exact count also rules out extra
        // cells.
        Wait.until(() -> row.getChildCount() == requesters);
        return row;
    }

    private View cell(String name) {
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.gv_carpool_avater);
        for (int i = 0; i < row.getChildCount(); i++)
            if (name.equals(((TextView) row.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                return row.getChildAt(i);
        // A missing name fails the test at once instead of returning null to the caller.
        throw new AssertionError(name + " not shown");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** "accept" and "remove" buttons of a cell: V visible and enabled, d visible and disabled, - gone. */
    private String buttons(String name) {
        View c = cell(name);
        return state(c.findViewById(R.id.iv_car_pool_accept)) + state(c.findViewById(R.id.iv_car_pool_remove));
    }

    private static String state(View v) {
        // Visibility is checked first, so a hidden button reads "-" whether or not it is enabled.
        return v.getVisibility() != View.VISIBLE ? "-" : v.isEnabled() ? "V" : "d";
    }

    private int requestStatus(UUID user) {
        JSONArray requesters = Trips.trip(driver.id, trip).optJSONArray("TripRequesters");
        for (int i = 0; i < requesters.length(); i++)
            if (requesters.optJSONObject(i).optString("Id").equals(user.toString()))
                return requesters.optJSONObject(i).optInt("TripRequestStatus");
        // A user who is not among the trip's requesters gives 0.
        return 0;
    }

    private int tripStatus() {
        return Trips.trip(driver.id, trip).optInt("Status");
    }

    @Test
    public void showsTheTripAndItsRequesters() {
        requester("安娜");
        open(1, false);
        assertEquals("天安门", text(R.id.inception_point));
        assertEquals("北京西站", text(R.id.fianl_point));
        assertEquals("12", text(R.id.need_point));
        assertEquals("08:30", text(R.id.journey_date_hour));
        // The distance label has two spaces before the unit.
        assertEquals("8  km", text(R.id.distance));
        assertEquals("北京市 - 北京市", text(R.id.city));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wave).getVisibility());
        assertEquals("VV", buttons("安娜"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prompt_car_contact).getVisibility());
    }

    @Test
    public void rejectingAndAcceptingFollowEachRequestsStatus() {
        UUID anna = requester("安娜"), bob = requester("小波"), cara = requester("小卡");
        // The third passenger withdraws before the screen opens, so that cell shows no accept
        // button and a disabled remove button.
        server.call("POST", "Passengers/" + cara + "/Trips/" + trip + "/Request/Cancel", "{}", cara);
        open(3, false);
        assertEquals("VV", buttons("安娜"));
        assertEquals("-d", buttons("小卡"));

        cell("小波").findViewById(R.id.iv_car_pool_remove).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Rejecting stores status -2 and leaves that cell like a withdrawn one, while the other
        // requester's buttons are unchanged.
        assertEquals(-2, requestStatus(bob));
        assertEquals("-d", buttons("小波"));
        assertEquals("VV", buttons("安娜"));

        cell("安娜").findViewById(R.id.iv_car_pool_accept).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        // Accepting stores status 2 for the request and 1 for the trip, and then every other
        // requester loses both buttons.
        assertEquals(2, requestStatus(anna));
        assertEquals(1, tripStatus());
        assertEquals("d-", buttons("安娜"));
        assertEquals("--", buttons("小波"));
        assertEquals("--", buttons("小卡"));
    }

    @Test
    public void fromTheHistoryNoRequestCanBeAnswered() {
        requester("安娜");
        open(1, true);
        assertEquals("--", buttons("安娜"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wave).getVisibility());
    }

    @Test
    public void cancellingTheTripClosesTheScreenForTheListToReload() {
        UUID anna = requester("安娜");
        open(1, false);
        screen.findViewById(R.id.submit).performClick();
        Wait.until(screen::isFinishing);
        assertEquals("行程已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Cancelling stores status 4 on the trip and -3 on each request, then finishes with
        // RESULT_OK so the list reloads.
        assertEquals(4, tripStatus());
        assertEquals(-3, requestStatus(anna));
    }

    @Test
    public void aTripAlreadyOverCannotBeCancelled() {
        open(0, false);
        // The trip is set to status 4 on the server after the screen has loaded, so the screen
        // still offers cancelling but the server refuses it.
        server.call("POST", "Drivers/" + driver.id + "/Trips/" + trip + "?tripStatus=4", "", driver.id);
        screen.findViewById(R.id.submit).performClick();
        Wait.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("取消行程失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tappingARequesterOpensTheChatWithThatPerson() {
        // Chat is started before any cell is tapped; the avatar tap is then expected to open a
        // conversation.
        ChatAccess.startChat();
        requester("安娜");
        UUID bob = requester("小波");
        open(2, false);
        ShadowActivity shadow = shadowOf(screen);
        String[] talks = new String[2];
        String[] names = {"安娜", "小波"};
        for (int i = 0; i < 2; i++) {
            cell(names[i]).findViewById(R.id.avatar).performClick();
            // The chat screen starts asynchronously, so the test waits until an intent is queued
            // before taking it.
            Wait.until(() -> shadow.peekNextStartedActivity() != null);
            Intent chat = shadow.getNextStartedActivity();
            assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(names[i], chat.getStringExtra("talkName"));
            talks[i] = chat.getSerializableExtra("talkId").toString();
        }
        // Each requester gets a separate talk, and the stored talk pairs the second passenger with
        // the driver.
        assertNotEquals(talks[0], talks[1]);
        JSONObject talk = (JSONObject) server.call("GET", "Talks/" + talks[1], null, driver.id);
        assertEquals(bob.toString(), talk.optString("PassengerId"));
        assertEquals(driver.id.toString(), talk.optString("DriverId"));
    }
}
