/*
 * Drives CoreService through network changes delivered to the manifest's ConnectionReceiver.
 * network() sets the shadow ConnectivityManager's active network, broadcasts CONNECTIVITY_ACTION
 * and runs the main looper, so the receiver reacts before each assertion. The receiver only queues
 * service starts, so the test hands each queued intent to onStartCommand itself and then watches
 * the shared server's online state.
 */
package com.solrorix.tupinche.login;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's ConnectionReceiver hears the network go and come back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CoreService service;

	@After
	public void shutDown() {
		// The close intent ends the service's connection so that the shared server does not carry
		// this user's session into later tests.
		service.onStartCommand(CoreService.closeIntent(app), 0, 99);
	}

	private void network(NetworkInfo.DetailedState state) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null state clears the active network, modelling no connectivity. Only CONNECTED is
		// reported as connected, so CONNECTING counts as not yet online.
		connectivity.setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLostNetworkStopsTheServiceAndItsPingAndAReturnedOneReconnects() {
		StubServer server = StubServer.shared();
		service = Robolectric.buildService(CoreService.class).create().get();
		SignedIn me = CoreServiceTest.start(service, "孔乘客");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// A network that is still connecting must queue no service start.
		network(NetworkInfo.DetailedState.CONNECTING);
		assertNull(shadowOf(app).getNextStartedService());

		// Losing the network removes the ping alarm and queues ACTION_SHUT_DOWN. Once that intent
		// is delivered the user drops offline, and an hour of idle time then produces no reconnect
		// attempt.
		network(null);
		assertNull(alarms.peekNextScheduledAlarm());
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(CoreService.ACTION_SHUT_DOWN, stop.getAction());
		service.onStartCommand(stop, 0, 2);
		Wait.until(() -> !server.online(me.id));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertNull(shadowOf(app).getNextStartedService());

		// A returning connection queues ACTION_RECONNECT_NETWORK, and delivering it brings the
		// same user back online.
		network(NetworkInfo.DetailedState.CONNECTED);
		Intent back = shadowOf(app).getNextStartedService();
		assertEquals(CoreService.ACTION_RECONNECT_NETWORK, back.getAction());
		service.onStartCommand(back, 0, 3);
		Wait.until(() -> server.online(me.id));
	}
}
