/*
 * Robolectric tests of the driver's trip-publishing screen. A role-1 account is seeded and a fresh
 * screen is built before each test. answer clicks a control, checks which screen it started, and
 * feeds back a result, while pick uses it to supply a chosen Address. The price is filled in later
 * than the pick, so price waits for its text to change. Publishing makes one trip per ticked day
 * in the 14-day grid, with the ticked options, the time, the price and the distance. The screen
 * refuses missing fields, a past time today, and a day that is already at its limit. myTrips reads
 * back what the shared server stored.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.solrorix.tupinche.myself.datamodel.Address;

import java.time.LocalDate;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadDriverJourneyActivityTest {
    private StubServer server;
    private SignedIn driver;
    private Activity screen;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        server = StubServer.shared();
        driver = SignedIn.as(1, "王师傅");
        // A new screen for each test, while the shared server keeps trips from earlier tests; the
        // over-limit test checks its own count.
        screen = Robolectric.buildActivity(UploadDriverJourneyActivity.class).setup().get();
        shadow = shadowOf(screen);
    }

    /** Taps a view, checks the screen it opens, and gives back that screen's answer. */
    private Intent answer(int view, Class<?> opened, Intent data) {
        // The click only records a started intent. The result is handed back to the screen
        // directly, as if the started screen had answered.
        screen.findViewById(view).performClick();
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(opened.getName(), sent.getComponent().getClassName());
        shadow.receiveResult(sent, Activity.RESULT_OK, data);
        // Returns the started intent so callers can check the extras the screen sent.
        return sent;
    }

    /**
     * Builds a picked address with the province set equal to the city. The started intent must
     * carry isPickAddress as true.
     */
    private void pick(int view, Class<?> picker, String place, String city, double lon, double lat) {
        Address a = new Address();
        a.setAddress(place);
        a.setLongitude(lon);
        a.setLatitude(lat);
        Address.OtherJson o = new Address.OtherJson();
        o.setCity(city);
        o.setProvince(city);
        a.setOtherJson(o);
        assertEquals(true, answer(view, picker, new Intent().putExtra("addressData", a)).getBooleanExtra("isPickAddress", false));
    }

    /**
     * Polls until the price text differs from the given one, so callers must pass the text
     * currently shown. For example, "5" before the pick that changes it to "13".
     */
    private String price(String before) {
        Wait.until(() -> !text(R.id.tv_price).equals(before));
        return text(R.id.tv_price);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads a grid cell by child index, which only covers cells that are laid out.
     */
    private View cell(int grid, int i, int box) {
        return ((GridView) screen.findViewById(grid)).getChildAt(i).findViewById(box);
    }

    private JSONArray myTrips() {
        return (JSONArray) server.call("GET", "Drivers/" + driver.id + "/Trips", null, driver.id);
    }

    @Test
    public void publishesOneTripPerTickedDay() throws Exception {
        // Cell 0 reads "今天", and cell i reads the day of the month i days from today.
        for (int i = 0; i < 14; i++)
            assertEquals(i == 0 ? "今天" : "" + LocalDate.now().plusDays(i).getDayOfMonth(),
                    ((TextView) cell(R.id.date_grid, i, R.id.date_text)).getText().toString());
        pick(R.id.star_point, AddAddressActivity.class, "天安门", "北京市", 116.3975, 39.9087);
        pick(R.id.iv_final_add, CommonUsedAddressActivity.class, "天津站", "天津市", 117.2100, 39.1360);
        // The Beijing to Tianjin pick prices at 30.
        assertEquals("30", price(""));
        // Kept to compare with the distance stored in each trip's OtherJson.
        String distance = text(R.id.journey_distance);
        // Ticking days 1 and 13 yields exactly two trips, one for each day.
        cell(R.id.date_grid, 1, R.id.date_checkbox).performClick();
        cell(R.id.date_grid, 13, R.id.date_checkbox).performClick();
        // The two ticked options show up as NoSmoke and WithWifi set to 1, while NoPet stays 0.
        cell(R.id.action_more, 0, R.id.action_checkbox).performClick();
        cell(R.id.action_more, 4, R.id.action_checkbox).performClick();
        // The picker answers "7:30", and the sent intent carries "time" as true.
        Intent sent = answer(R.id.time_layout, DateTimePickerActivity.class,
                new Intent().putExtra("Time", "7:30").putExtra("Day", "x").putExtra("isTime", 2));
        assertEquals(true, sent.getBooleanExtra("time", false));
        assertEquals("7:30", text(R.id.option_time));

        screen.findViewById(R.id.submit_journey).performClick();
        Wait.until(screen::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        JSONArray trips = myTrips();
        assertEquals(2, trips.length());
        for (int i = 0; i < 2; i++) {
            JSONObject t = trips.getJSONObject(i);
            // Days 1 and 13 from today, with the hour padded to 07:30:00.
            assertEquals(LocalDate.now().plusDays(i == 0 ? 1 : 13) + " 07:30:00", t.getString("StartTimeText"));
            assertEquals(30, t.getInt("Cost"));
            assertEquals("天津站", t.getString("EndPlace"));
            assertEquals(1, t.getInt("NoSmoke"));
            assertEquals(1, t.getInt("WithWifi"));
            assertEquals(0, t.getInt("NoPet"));
            // IsOneCity is 0 because the two places are in different cities.
            assertEquals(0, t.getInt("IsOneCity"));
            assertEquals(distance, "" + new JSONObject(t.getString("OtherJson")).getInt("distance"));
        }
    }

    @Test
    public void thePriceStaysWithinFiveToThirty() {
        // A short hop within Beijing prices at the floor of 5, the airport at 13, and Tianjin at
        // the cap of 30.
        pick(R.id.star_point, AddAddressActivity.class, "天安门", "北京市", 116.3975, 39.9087);
        pick(R.id.final_point, AddAddressActivity.class, "王府井", "北京市", 116.4100, 39.9140);
        assertEquals("5", price(""));
        pick(R.id.final_point, AddAddressActivity.class, "首都机场", "北京市", 116.5871, 40.0799);
        assertEquals("13", price("5"));
        pick(R.id.final_point, AddAddressActivity.class, "天津站", "天津市", 117.2100, 39.1360);
        assertEquals("30", price("13"));
    }

    @Test
    public void checksEachFieldAndRefusesAPastTimeToday() {
        // With nothing filled in, the start point is the first check.
        screen.findViewById(R.id.submit_journey).performClick();
        assertEquals("请选择出发地", ShadowToast.getTextOfLatestToast());
        pick(R.id.star_point, AddAddressActivity.class, "天安门", "北京市", 116.3975, 39.9087);
        pick(R.id.final_point, AddAddressActivity.class, "王府井", "北京市", 116.4100, 39.9140);
        // Waits for the price so that the next refusal is about the date and not the unfinished
        // pick.
        price("");
        screen.findViewById(R.id.submit_journey).performClick();
        assertEquals("请选择出发日期", ShadowToast.getTextOfLatestToast());

        cell(R.id.date_grid, 0, R.id.date_checkbox).performClick();
        // 0:00 today has already passed, so the pick itself is refused, and submitting is refused
        // again. No trip reaches the server.
        answer(R.id.time_layout, DateTimePickerActivity.class, new Intent().putExtra("Time", "0:00").putExtra("isTime", 2));
        assertEquals("今天的这个时间已过，请重新选择出发时间", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.submit_journey).performClick();
        assertEquals("出发时间不能早于当前时间", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, myTrips().length());
    }

    @Test
    public void aDayOverTheLimitIsNamedAndNothingIsPublished() {
        // Seeds three trips on the day two days ahead, at 10:00, 11:00 and 12:00, with a cost of
        // 10.
        LocalDate day = LocalDate.now().plusDays(2);
        for (int i = 0; i < 3; i++)
            server.addTrip(driver.id, day + " 1" + i + ":00", 10);
        pick(R.id.star_point, AddAddressActivity.class, "天安门", "北京市", 116.3975, 39.9087);
        pick(R.id.final_point, AddAddressActivity.class, "王府井", "北京市", 116.4100, 39.9140);
        price("");
        // Grid cell 2 is that same day.
        cell(R.id.date_grid, 2, R.id.date_checkbox).performClick();
        screen.findViewById(R.id.submit_journey).performClick();
        // The refusal names the day of the month, and the server still holds only the three seeded
        // trips.
        Wait.until(() -> (day.getDayOfMonth() + "号的行程已达每天的发布上限").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(3, myTrips().length());
    }
}
