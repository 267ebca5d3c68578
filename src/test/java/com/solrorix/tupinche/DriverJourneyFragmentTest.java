package com.solrorix.tupinche;

import android.common.Utils.NotificationCenter;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solrorix.tupinche.journey.datamodel.Trip;

import java.time.LocalDate;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Trips;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverJourneyFragmentTest {

    @Test
    public void listsMyTripsSoonestFirstAndBeckonsWhenASeatIsAskedFor() {
        StubServer server = StubServer.shared();
        SignedIn driver = SignedIn.as(1, "王师傅");
        final Boolean[] beckon = new Boolean[1];
        // as MainActivity does for its first tab
        DriverJourneyFragment.setNotifyTabBarCallback(unread -> beckon[0] = unread);
        FragmentActivity host = Screens.host(new DriverJourneyFragment());
        Wait.until(() -> beckon[0] != null);
        assertEquals(View.VISIBLE, host.findViewById(R.id.blank_route_text).getVisibility());
        assertEquals(false, beckon[0]);

        server.addTrip(driver.id, LocalDate.now().plusDays(3) + " 09:00", 10);
        UUID sooner = server.addTrip(driver.id, LocalDate.now().plusDays(1) + " 07:30", 8);
        UUID passenger = SignedIn.signUp(2, "安娜");
        Trips.request(passenger, sooner);
        // the push service's trip event
        NotificationCenter.getInstance().postNottification(530, null);
        ListView list = (ListView) host.findViewById(R.id.journey_list);
        Wait.until(() -> list.getChildCount() == 2);
        assertTrue(beckon[0]);
        assertEquals(View.GONE, host.findViewById(R.id.blank_route_text).getVisibility());
        assertEquals("07:30", ((TextView) list.getChildAt(0).findViewById(R.id.journey_date_hour)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.wave).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.wave).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DriverJourneyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(sooner.toString(), ((Trip) detail.getParcelableExtra("trip")).getId().toString());
        host.findViewById(R.id.imageRightBtn).performClick();
        assertEquals(UploadDriverJourneyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.imageLeftBtn).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getBooleanExtra("isFromDriver", false));
    }
}
