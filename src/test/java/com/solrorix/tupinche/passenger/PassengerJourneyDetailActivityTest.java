/*
 * Drives PassengerJourneyDetailActivity under Robolectric against the shared StubServer, which the
 * static imports of Rides and testsupport.Trips fill with drivers, passengers and trips. Each test
 * first arranges users and trips on the server. It then opens the screen with the trip as the
 * server returns it to the signed-in passenger, and waits for the driver name, which arrives after
 * setup. Finally it taps views and checks both the screen and the server's record. book is the
 * shared path for a seat request: tap, confirm, and return the toast text, which is how each
 * outcome is reported.
 */
package com.solrorix.tupinche.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RatingBar;

import collaboration.infrastructure.ui.ImagePagerActivity;

import com.solrorix.tupinche.DriverJourneyActivity;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
public class PassengerJourneyDetailActivityTest {
    /**
     * Set by open, or directly by the greet test; book and the assertions read the activity from
     * here, so a screen must be opened before book runs.
     */
    private PassengerJourneyDetailActivity detail;

    /** The trip's detail as a list row opens it, once the driver's name is shown. */
    private void open(SignedIn me, UUID trip, String driverName) {
        // The trip extra is the Trip parsed from the server's JSON for this passenger and trip, as
        // a list row would pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassengerJourneyDetailActivity.class)
                .putExtra("trip", Trip.deserialize(trip(me.id, trip)));
        // setup() runs the lifecycle up to resume; the driver's details still arrive afterwards,
        // hence the wait below.
        detail = Robolectric.buildActivity(PassengerJourneyDetailActivity.class, intent).setup().get();
        // Waiting on the driver's name means later taps happen once the screen knows who drives
        // the trip.
        Wait.until(() -> driverName.equals(text(detail.getWindow().getDecorView(), R.id.creator_name)));
    }

    private String book() {
        // Cleared first so the wait below cannot be met by a toast left over from an earlier step.
        ShadowToast.reset();
        tap(detail.findViewById(R.id.btn_car_pooling));
        // The tap raises a confirmation alert; the test confirms it with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The outcomes the tests check (success, too few points, over the limit, refused) each end
        // in a toast, so any toast text ends the wait.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theDetailShowsTheTripItsDriverAndTheCarPhotos() {
        UUID driver = driver("李师傅");
        // The driver's car record carries two random image ids, which become the two photos the
        // grid below waits for.
        server.call("POST", "Driver/" + driver, "{\"BrandName\":\"大众\",\"Images\":[\"" + UUID.randomUUID() + "\",\""
                + UUID.randomUUID() + "\"]}", driver);
        // at(60) puts the earlier trip an hour ahead; the last argument is the seat price in
        // points, as pj_need_point shows for 10 below.
        UUID rider = driver("老乘客"), earlier = server.addTrip(driver, at(60), 5);
        request(rider, earlier);
        answer(driver, earlier, rider, 2);
        // Closing the earlier trip with Grade 4 gives the driver the score the RatingBar is
        // expected to show.
        server.call("POST", "Passengers/" + rider + "/Trips/" + earlier + "/Status", "{\"Status\":6,\"Grade\":4}", rider);
        SignedIn me = passenger("小吴");
        // A day ahead (24 * 60 minutes) at 10 points, the values checked on screen below.
        UUID trip = server.addTrip(driver, at(24 * 60), 10);

        open(me, trip, "李师傅");
        GridView photos = (GridView) detail.findViewById(R.id.gv_car_image);
        // The photo adapter may fill later than the driver name that open waited for, so it gets
        // its own wait for the two images.
        Wait.until(() -> photos.getAdapter().getCount() == 2);
        android.view.View screen = detail.getWindow().getDecorView();
        // None of these values are passed by the test; the expected strings are the trip as
        // addTrip creates it, and the distance text has two spaces before km.
        assertEquals("天安门", text(screen, R.id.pj_inception_point));
        assertEquals("北京西站", text(screen, R.id.pj_fianl_point));
        assertEquals("10", text(screen, R.id.pj_need_point));
        assertEquals("北京市 - 北京市", text(screen, R.id.city));
        assertEquals("8  km", text(screen, R.id.distance));
        assertEquals(string(R.string.text_car_pooling), text(screen, R.id.btn_car_pooling));
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.service_rating)).getRating(), 0);

        // The image in grid row 1 should open the pager at that index with both URLs, as the next
        // three asserts check.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.grid_item_image).performClick();
        // getNextStartedActivity removes the intent it returns, so the route check below sees only
        // the route screen's start.
        Intent pager = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("displayPosition", -1));
        assertEquals(2, pager.getStringArrayListExtra("imageUrlList").size());

        tap(detail.findViewById(R.id.rl_driver_route));
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(DriverJourneyActivity.class.getName(), route.getComponent().getClassName());
        // Compared as strings because the extra is read back as a Serializable.
        assertEquals(driver.toString(), route.getSerializableExtra("userId").toString());
    }

    @Test
    public void aSeatIsBookedThenTheRequestCanceled() {
        UUID driver = driver("张师傅");
        SignedIn me = passenger("小王");
        UUID trip = server.addTrip(driver, at(24 * 60), 10);
        open(me, trip, "张师傅");
        Button seat = (Button) detail.findViewById(R.id.btn_car_pooling);

        // A successful request both toasts and turns the same button into its cancel label.
        assertEquals(string(R.string.text_post_car_pooling_succeed), book());
        assertEquals(string(R.string.text_car_pooling_cancel), seat.getText().toString());
        // Read back from the server for this passenger and trip; 1 is the TripRequestStatus a new
        // request is expected to leave.
        assertEquals(1, trip(me.id, trip).optInt("TripRequestStatus"));

        // A second tap on the same button cancels; the test confirms no dialog here and waits on
        // the cancel toast directly.
        tap(seat);
        Wait.until(() -> string(R.string.text_post_car_pooling_cancel_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.text_car_pooling), seat.getText().toString());
        // After the cancel the server holds -3 for the request, and the button offers booking
        // again.
        assertEquals(-3, trip(me.id, trip).optInt("TripRequestStatus"));
    }

    @Test
    public void aSeatDearerThanMyPointsIsNotRequested() {
        UUID driver = driver("刘师傅");
        SignedIn me = passenger("小赵");
        // 9 points against a 10-point seat: one short, so the request must be stopped before it
        // reaches the server.
        server.setPoints(me.id, 9);
        UUID trip = server.addTrip(driver, at(24 * 60), 10);
        open(me, trip, "刘师傅");

        assertEquals(string(R.string.prompt_point_not_enough), book());
        // optInt also gives 0 when the key is missing, so this shows no request status was
        // recorded.
        assertEquals(0, trip(me.id, trip).optInt("TripRequestStatus"));
    }

    @Test
    public void theServersRefusalsAreToldApart() {
        UUID driver = driver("陈师傅"), other = driver("别人");
        SignedIn me = passenger("小钱");
        // Three earlier requests on days one to three; the request for the fourth day's trip is
        // then the one the server turns down as over the limit.
        for (int i = 1; i <= 3; i++)
            request(me.id, server.addTrip(driver, at(i * 24 * 60), 5));
        open(me, server.addTrip(driver, at(4 * 24 * 60), 5), "陈师傅");
        assertEquals(string(R.string.text_post_over_limit), book());

        // The trip on day five is opened first and only taken by the other rider afterwards.
        UUID taken = server.addTrip(driver, at(5 * 24 * 60), 5);
        open(me, taken, "陈师傅");
        // Because the other request and its answer come after the page is open, the screen still
        // offers the seat and only the server's reply can refuse it.
        request(other, taken);
        answer(driver, taken, other, 2);
        assertEquals(string(R.string.text_post_forbidden), book());
    }

    @Test
    public void greetingTheDriverOpensTheirTalk() {
        UUID driver = driver("周师傅");
        SignedIn me = passenger("小冯");
        UUID trip = server.addTrip(driver, at(24 * 60), 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassengerJourneyDetailActivity.class)
                .putExtra("trip", Trip.deserialize(trip(me.id, trip)));
        // Built without open so the greet button can be tapped before the driver's name has
        // loaded.
        detail = Robolectric.buildActivity(PassengerJourneyDetailActivity.class, intent).setup().get();

        // tapped before the driver's details have come: nothing happens yet
        tap(detail.findViewById(R.id.btn_greet));
        Wait.until(() -> "周师傅".equals(text(detail.getWindow().getDecorView(), R.id.creator_name)));
        // The early tap started nothing; peek, unlike getNextStartedActivity, leaves the queue as
        // it is.
        assertEquals(null, shadowOf(detail).peekNextStartedActivity());
        tap(detail.findViewById(R.id.btn_greet));
        // Once the driver is known the same tap opens the chat, but not at once, hence the wait.
        Wait.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        // The talk is named after the driver shown on the detail screen.
        assertEquals("周师傅", chat.getStringExtra("talkName"));
        // Greeting also leaves one entry in the passenger's Trips/Other list on the server.
        assertEquals(1, ((org.json.JSONArray) call("GET", "Passengers/" + me.id + "/Trips/Other", me.id)).length());
    }
}
