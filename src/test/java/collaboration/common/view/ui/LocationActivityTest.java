/*
 * Covers both modes of LocationActivity. Without extras it asks for location permission and waits
 * for a fix. It then lists places near that fix and returns the chosen place's name and
 * coordinates. With Address, Lat and Lon extras it only shows that place and hides the list.
 * Permission, the network provider and the device's location are all driven through Robolectric
 * shadows.
 */
package collaboration.common.view.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import collaboration.common.R;
import testsupport.Wait;

/** The chat's location: picking a place near the device, and showing a place sent. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void picksAPlaceNearTheDevice() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled so the activity can get the location simulated
        // later.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Setting up the activity asks for permissions, and the first one is fine location.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Granting through the shadow only changes the permission check, so the activity's result
        // callback is called directly with two grants.
        activity.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "发送", View.FIND_VIEWS_WITH_TEXT);
        // More than one view can contain the send text; the last match is the one clicked.
        View send = found.get(found.size() - 1);
        send.performClick();
        // Pressing send before a location exists only shows a toast.
        assertEquals("正在定位…", ShadowToast.getTextOfLatestToast());

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.8960);
        here.setLongitude(116.3230);
        shadowOf(manager).simulateLocation(here);
        ListView places = (ListView) activity.findViewById(R.id.location_places);
        // The places are filled in asynchronously after the fix, so the test waits until all seven
        // are listed.
        Wait.until(() -> places.getCount() == 7);
        assertEquals(true, ((String) places.getItemAtPosition(0)).startsWith("北京西站"));
        places.performItemClick(null, 0, 0);
        send.performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result holds the chosen place's own coordinates, not the device's: 39.8949 rather
        // than 39.8960.
        assertEquals("北京西站", result.getStringExtra("Address"));
        assertEquals(39.8949, result.getDoubleExtra("Lat", 0), 1e-6);
        assertEquals(116.3219, result.getDoubleExtra("Lon", 0), 1e-6);
    }

    @Test
    public void showsAPlaceSent() {
        Intent place = new Intent(app, LocationActivity.class).putExtra("Address", "国贸大厦").putExtra("Lat", 39.9087).putExtra("Lon", 116.4606);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, place).setup().get();
        assertEquals("国贸大厦", ((TextView) activity.findViewById(R.id.location_address)).getText().toString());
        // Both coordinates are shown with five decimal places.
        assertEquals("纬度 39.90870，经度 116.46060", ((TextView) activity.findViewById(R.id.location_coordinates)).getText().toString());
        // When a place is being shown, the nearby list is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.location_places).getVisibility());
    }
}
