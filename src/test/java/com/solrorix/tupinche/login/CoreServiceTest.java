/*
 * Runs CoreService against StubServer's socket and checks its push handling. It covers message
 * storage and notification, trip refresh triggers, sign-in-elsewhere handling, frame parsing,
 * reconnect back-off, the five-minute ping with its two-minute answer timeout, and self-restart.
 * Robolectric only records startService intents, so the helpers drain them with nextStart() and
 * feed each one to onStartCommand, standing in for the system. Work the service posts to the main
 * looper runs only when a helper idles it. The catch-up task started on connecting is awaited
 * through the AsyncTask serial executor before any assertion.
 */
package com.solrorix.tupinche.login;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.LoginActivity;
import com.solrorix.tupinche.MainActivity;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;
import testsupport.CoreServiceBound;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Trips;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service on the stand-in's socket; the trigger, back-off and ping rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final StubServer server = StubServer.shared();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private CoreService service;
	private MainActivity main;

	/**
	 * Closing the service and every opened screen after each test keeps the shared server and the
	 * activity stack clean for the next test.
	 */
	@After
	public void shutDown() {
		if (service != null)
			service.onStartCommand(CoreService.closeIntent(app), 0, 99);
		Screens.closeAll();
	}

	/** Signs in and opens MainActivity, which starts (on each resume) and binds the service; the system hands the starts on. */
	private SignedIn connected(int role, String name) {
		service = CoreServiceBound.install();
		SignedIn user = SignedIn.as(role, name);
		main = (MainActivity) Screens.open(new Intent(app, MainActivity.class));
		// MainActivity may start the service more than once, once per resume. Each queued start
		// must be ACTION_CONNECT, and each is delivered in order until none is left.
		for (Intent start; (start = nextStart()) != null; ) {
			assertEquals(CoreService.ACTION_CONNECT, start.getAction());
			service.onStartCommand(start, 0, 1);
		}
		Wait.until(() -> server.online(user.id) && alarms.peekNextScheduledAlarm() != null);
		synced();
		return user;
	}

	/** Waits for the catch-up that the service starts on connecting (an AsyncTask, run by the serial executor). */
	private static void synced() {
		// After a short idle, a marker task is queued on the serial executor. The marker can only
		// run after the catch-up task queued before it, so seeing it done means the catch-up has
		// finished.
		Wait.idleFor(20);
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		Wait.until(done::get);
	}

	/** The service alone, as the system runs it for a signed-in user. */
	private SignedIn started(String name) {
		service = Robolectric.buildService(CoreService.class).create().get();
		SignedIn user = start(service, name);
		synced();
		return user;
	}

	/** Signs in a passenger and starts the service as the system does then; waits till it is online with its ping set. */
	static SignedIn start(CoreService service, String name) {
		Application app = RuntimeEnvironment.getApplication();
		SignedIn user = SignedIn.as(2, name);
		// The login status is set to LOGIN_SUCCESS before the start intent is delivered, so the
		// service finds the user signed in when it handles that intent.
		LoginConfiguration.setLoginStatus(app, LoginConfiguration.LoginStatus.LOGIN_SUCCESS);
		service.onStartCommand(CoreService.startIntent(app), 0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Wait.until(() -> StubServer.shared().online(user.id) && alarms.peekNextScheduledAlarm() != null);
		return user;
	}

	private void ping() {
		// The intent saved in the ping alarm's PendingIntent is delivered directly, just as the
		// alarm firing would deliver it.
		service.onStartCommand(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent(), 0, 2);
	}

	/** A frame from the socket, handled before the next one comes. */
	private void hear(String frame) {
		service.onMessage(frame);
		// Idling the main looper after each frame runs the work that frame posted before the next
		// frame arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent nextStart() {
		return shadowOf(app).getNextStartedService();
	}

	/** A driver posts to a talk with the user; returns the talk. */
	private Guid messageFrom(UUID driver, SignedIn to, String text) {
		// A talk between driver and passenger is created first, and its TalkId is used to post a
		// type-0 text message as the driver.
		JSONObject talk = (JSONObject) server.call("POST", "Drivers/Talks/Create",
				"{\"DriverId\":\"" + driver + "\",\"PassengerId\":\"" + to.id + "\"}", driver);
		server.call("POST", "Talks/" + talk.optString("TalkId") + "/Messages/Create", "{\"Type\":0,\"Text\":\"" + text + "\"}", driver);
		return Guid.parse(talk.optString("TalkId"));
	}

	private static TextView badge(MainActivity main, int tab) {
		return (TextView) ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(tab)
				.findViewById(R.id.tab_unread_count);
	}

	@Test
	public void staysConnectedWithAnEchoedPingEveryFiveMinutes() {
		SignedIn me = connected(2, "冯乘客");
		// A ping interval of 300 * 1000 ms gives the five minutes in the test name.
		assertEquals(300 * 1000, alarms.peekNextScheduledAlarm().interval);
		ping();
		Wait.idleFor(500); // the echo comes back
		// Two minutes ten seconds passes the two-minute unanswered-ping limit checked in
		// aPingLeftUnansweredForTwoMinutesReconnects. Because the echo arrived, the user stays
		// online and no reconnect is queued.
		idle(2 * 60 * 1000 + 10 * 1000);
		assertTrue(server.online(me.id));
		assertNull(nextStart());
	}

	@Test
	public void aNewMessageIsStoredMarkedReadNotifiedAndCountedOnTheTab() throws InterruptedException {
		SignedIn me = connected(2, "褚乘客");
		UUID chen = SignedIn.signUp(1, "陈师傅");
		Guid talk = messageFrom(chen, me, "几点出发？");
		// The new-message notification is looked up by id 2, and the same id is updated for later
		// messages.
		Wait.until(() -> shadowOf(notices).getNotification(2) != null);
		assertEquals("几点出发？", MessageDB.getTopMessage(app, talk).Text);
		assertEquals(1, TalkDB.getAllUnreadMessageNumber(app));
		// An empty NewMessageTalks list on the server shows that the service marked the fetched
		// message as read there.
		assertEquals(0, ((JSONArray) server.call("GET", "Users/" + me.id + "/Talks/NewMessageTalks", null, me.id)).length());
		Notification shown = shadowOf(notices).getNotification(2);
		assertEquals("陈师傅", shadowOf(shown).getContentTitle().toString());
		assertEquals("1条新消息", shadowOf(shown).getContentText().toString());
		Wait.until(() -> badge(main, 1).getVisibility() == View.VISIBLE);
		assertEquals("1", badge(main, 1).getText().toString());

		// a second one: the unread count grows by the new message only
		server.call("POST", "Talks/" + talk + "/Messages/Create", "{\"Type\":0,\"Text\":\"八点\"}", chen);
		Wait.until(() -> "2条新消息".equals(shadowOf(shadowOf(notices).getNotification(2)).getContentText().toString())
				&& "2".equals(badge(main, 1).getText().toString()));
		assertEquals(2, TalkDB.getAllUnreadMessageNumber(app));

		// two back to back: both pushes fetch both messages before either marks them read; each counts once
		server.call("POST", "Talks/" + talk + "/Messages/Create", "{\"Type\":0,\"Text\":\"东门\"}", chen);
		server.call("POST", "Talks/" + talk + "/Messages/Create", "{\"Type\":0,\"Text\":\"别迟到\"}", chen);
		Thread.sleep(500);
		Wait.idleFor(1000);
		// After the two back-to-back messages the unread count is 2 + 2 = 4; a message counted
		// twice by both pushes would give a higher count.
		assertEquals(4, TalkDB.getAllUnreadMessageNumber(app));
		assertEquals("4", badge(main, 1).getText().toString());
	}

	@Test
	public void theNotificationOpensItsChat() {
		SignedIn me = connected(2, "卫乘客");
		Guid talk = messageFrom(SignedIn.signUp(1, "蒋师傅"), me, "到了");
		Wait.until(() -> shadowOf(notices).getNotification(2) != null);
		// The notification's content intent is opened as a tap would open it. The chat is then
		// reached through whatever screen that intent starts first.
		Intent tap = shadowOf(shadowOf(notices).getNotification(2).contentIntent).getSavedIntent();
		MessageListActivity chat = Screens.next(Screens.open(tap), MessageListActivity.class);
		assertEquals(talk, chat.getIntent().getSerializableExtra("talkId"));
		assertTrue(chat.getIntent().getBooleanExtra("openInNotification", false));
	}

	@Test
	public void aSeatRequestRefreshesTheDriversTripsAndBeckons() {
		SignedIn me = connected(1, "韩师傅");
		Wait.idleFor(200);
		// The trips tab badge is checked as hidden before any request, so becoming visible below
		// is caused by the request itself.
		assertEquals(View.GONE, badge(main, 0).getVisibility());
		UUID trip = server.addTrip(me.id, LocalDate.now().plusDays(1) + " 08:00", 8);
		UUID passenger = SignedIn.signUp(2, "杨乘客");
		Trips.request(passenger, trip);
		Wait.until(() -> badge(main, 0).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aSignInOnAnotherDeviceIsShownAndSignsOut() {
		SignedIn me = connected(2, "朱乘客");
		// Signing in with the same phone number through the server's API acts as a sign-in from
		// another device.
		server.call("POST", "Account/SignIn", "{\"PhoneNumber\":\"" + me.phone + "\",\"Password\":\"secret1\"}", null);
		// The saved password is cleared, a toast names the other device, and MainActivity hands
		// over to LoginActivity and finishes.
		Wait.until(() -> LoginConfiguration.getPassword(app).isEmpty());
		assertEquals(MessageFormat.format(app.getString(R.string.sign_in_validation_failed), "另一台设备"), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void triggersAreMatchedByTheirTagAsAGuidAndTheirTypeInAnyCase() {
		SignedIn me = started("秦乘客");
		Recorder recorder = new Recorder();
		service.setCoreServiceCallback(recorder);
		String trip = "307feb79-0591-45c6-a61d-858dbc52e471", kick = "F93EDBBE45924C2297598EAE1F78D81B";
		// All six frames are expected to trigger nothing. They are an Echo frame, a frame with no
		// payload, the TripCreated type, a tag not matched by this service, a payload that is not
		// valid JSON, and a sign-in frame with no payload.
		for (String frame : new String[] { "Echo:{\"action\":\"ping\"}", trip + ":TripPassengerRequest",
				trip + ":TripCreated:{}", "00000000-0000-0000-0000-000000000001:TripPassengerRequest:{}",
				kick + ":SignInOnOtherClientInstallation:{bad", kick + ":SignInOnOtherClientInstallation" })
			hear(frame);
		Wait.idleFor(50);
		assertEquals(new ArrayList<String>(), recorder.calls);

		for (String type : new String[] { "TripPassengerRequest", "trippasengerinthecar", "TripPasengerArrive", "TripPassengerCancel" })
			hear(trip.replace("-", "").toUpperCase() + ":" + type + ":{}");
		hear(kick + ":SignInOnOtherClientInstallation:{\"DeviceDisplayName\":\"平板\"}");
		Wait.idleFor(50);
		assertEquals(List.of("refreshTrip", "refreshTrip", "refreshTrip", "refreshTrip", "signedInElsewhere 你的账号已在平板上登录"),
				recorder.calls);

		// two frames in before the main thread runs: each is handled once
		recorder.calls.clear();
		// Both frames arrive before the main looper runs, and each must still produce exactly one
		// callback.
		service.onMessage(trip.replace("-", "").toUpperCase() + ":TripPassengerRequest:{}");
		service.onMessage(kick + ":SignInOnOtherClientInstallation:{\"DeviceDisplayName\":\"手机\"}");
		Wait.idleFor(50);
		assertEquals(List.of("refreshTrip", "signedInElsewhere 你的账号已在手机上登录"), recorder.calls);

		// the talk tag, written with a trailing blank in the service, matches the server's; only NewMessage fetches
		Guid talk = messageFrom(SignedIn.signUp(1, "许师傅"), me, "你好");
		// The message from messageFrom triggers refreshTalk through the service's talk tag. The
		// recorded calls are then cleared, so the MessageRead frame is checked on its own.
		Wait.until(() -> recorder.calls.contains("refreshTalk"));
		recorder.calls.clear();
		hear("35122c10-7535-486f-9eab-ca609a56621b:MessageRead:{\"TalkId\":\"" + talk + "\"}");
		Wait.idleFor(300);
		assertEquals(new ArrayList<String>(), recorder.calls);

		// signed out on this device (no saved password): another sign-in is not reported
		LoginConfiguration.setPassword(app, "");
		hear(kick + ":SignInOnOtherClientInstallation:{\"DeviceDisplayName\":\"平板\"}");
		Wait.idleFor(50);
		assertEquals(new ArrayList<String>(), recorder.calls);
	}

	@Test
	public void reconnectsAfterFiveSecondsDoublingUpToHalfAnHourAndAfreshOnceConnected() {
		service = Robolectric.buildService(CoreService.class).create().get();
		// The retry delays run 5, 10, 20, 40, 80, 160, 320, 640 and 1280 seconds, which is nine
		// rounds, and the loop stops when the next delay reaches 1,800,000 ms. In each round no
		// start is queued 1 ms before the delay and ACTION_CONNECT is queued exactly at it. The
		// queued starts are never delivered, so the errors keep accumulating.
		for (long delay = 5000; delay < 1800 * 1000; delay *= 2) {
			service.onError(new Exception("连接中断"));
			idle(delay - 1);
			assertNull(nextStart());
			idle(1);
			assertEquals(CoreService.ACTION_CONNECT, nextStart().getAction());
		}
		// After those nine rounds, one more error queues no start within an hour.
		service.onError(new Exception("连接中断"));
		idle(3600 * 1000);
		assertNull(nextStart());

		Recorder recorder = new Recorder();
		service.setCoreServiceCallback(recorder);
		// A successful connection resets the back-off, so the next error reconnects after 5000 ms
		// again.
		start(service, "何乘客");
		Wait.until(() -> recorder.connected);
		service.onError(new Exception("连接中断"));
		idle(5000);
		assertEquals(CoreService.ACTION_CONNECT, nextStart().getAction());
	}

	@Test
	public void restartsItselfWhenItsTaskIsRemovedOrItIsDestroyed() {
		ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
		controller.get().onTaskRemoved(new Intent());
		ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
		// Removing the task schedules an alarm one second ahead that restarts CoreService.
		// Destroying the service queues ACTION_CONNECT straight away.
		assertEquals(SystemClock.elapsedRealtime() + 1000, restart.triggerAtTime);
		assertEquals(CoreService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
		controller.destroy();
		assertEquals(CoreService.ACTION_CONNECT, nextStart().getAction());
	}

	@Test
	public void aPingLeftUnansweredForTwoMinutesReconnects() {
		SignedIn me = started("吕乘客");
		// The server is made to stop answering this user, and the finally block lifts this so the
		// shared server does not stay silent for later tests.
		server.silence(me.id, true);
		try {
			ping();
			Wait.idleFor(300);
			// The user is still online 1 ms before two minutes have passed since the ping. One
			// more ms drops the connection, and the first 5-second back-off step then queues
			// ACTION_CONNECT.
			idle(2 * 60 * 1000 - 1);
			assertTrue(server.online(me.id));
			idle(1);
			Wait.until(() -> !server.online(me.id));
			idle(5000);
			Intent again = nextStart();
			assertEquals(CoreService.ACTION_CONNECT, again.getAction());
			service.onStartCommand(again, 0, 3);
			Wait.until(() -> server.online(me.id));
		} finally {
			server.silence(me.id, false);
		}
	}

	private static class Recorder implements CoreService.CoreServiceCallback {
		final List<String> calls = new ArrayList<String>();
		/**
		 * The flag is volatile so that the reads made by Wait.until see it being set in
		 * onWebsocketConnected.
		 */
		volatile boolean connected;

		public void onWebsocketConnected() {
			connected = true;
		}

		public void onCheckSignInStart() {
		}

		public void onSignInFromOther(String msg) {
			calls.add("signedInElsewhere " + msg);
		}

		public void onRefreshTalkTimeDetail() {
			calls.add("refreshTalk");
		}

		public void onRefreshTrip() {
			calls.add("refreshTrip");
		}
	}
}
