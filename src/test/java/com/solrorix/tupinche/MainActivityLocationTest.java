/*
 * Checks that MainActivity turns network location fixes into a city code stored in
 * LoginConfiguration while it is shown. It keeps doing so after a pause and resume, and stops once
 * destroyed. at() builds a network-provider Location from a latitude and longitude. Permissions
 * are granted and the provider enabled before the activity is set up. Each simulated fix is
 * followed by a wait on the stored code, since the stored value changes asynchronously.
 */
package com.solrorix.tupinche;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import collaboration.infrastructure.ui.util.LoginConfiguration;

import testsupport.CoreServiceBound;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** While the main screen is up, the network fixes name the city the user is in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLocationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Location at(double latitude, double longitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	@Test
	public void theLocatedCityIsKeptWhileTheMainScreenIsShown() {
		// The core service stub is installed before the main screen is built, as in
		// MainActivityTest's setup.
		CoreServiceBound.install();
		SignedIn.as(2, "沈乘客");
		// Both location permissions are granted and the network provider enabled before setup, so
		// they are in place when the activity starts listening.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// This fix is simulated before the activity exists. The first wait still expects its code,
		// so a fix already known at start counts.
		locations.simulateLocation(at(31.2304, 121.4737));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		Wait.until(() -> "021".equals(LoginConfiguration.getLocationCity(app)));
		// Each later fix has different coordinates, and the stored code must follow it.
		locations.simulateLocation(at(30.2741, 120.1551));
		Wait.until(() -> "0571".equals(LoginConfiguration.getLocationCity(app)));

		// paused and shown again: the fixes come in again
		main.pause().resume();
		locations.simulateLocation(at(39.9042, 116.4074));
		Wait.until(() -> "010".equals(LoginConfiguration.getLocationCity(app)));

		// After destroy, a further fix must leave the stored code alone. The 50 ms idle gives a
		// late update a chance to land before the check.
		main.pause().stop().destroy();
		locations.simulateLocation(at(30.2741, 120.1551));
		Wait.idleFor(50);
		assertEquals("010", LoginConfiguration.getLocationCity(app));
	}
}
