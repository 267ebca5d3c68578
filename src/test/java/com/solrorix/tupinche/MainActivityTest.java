/*
 * Exercises MainActivity: the tabs each role gets, signing out an unknown role, the message tab's
 * unread badge, the version check limited to once a day, and the entry popup's share. Before each
 * test the core service stub is installed. After each test every opened screen is closed and the
 * server's version config is reset to "1.0", so a newer version set by one test does not prompt in
 * the next. The version test moves the stored last-check time back and forth to land inside or
 * outside the one-day window. It finds the prompt among the shown dialogs with upgradeDialog().
 */
package com.solrorix.tupinche;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.passenger.PassengerExchangeFragment;
import com.solrorix.tupinche.passenger.PassengerJourneyFragment;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.ui.TalkFragment;

import java.util.Date;

import stubserver.StubServer;
import testsupport.CoreServiceBound;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final StubServer server = StubServer.shared();

	@Before
	public void bindCoreService() {
		CoreServiceBound.install();
	}

	@After
	public void plainConfig() {
		Screens.closeAll();
		server.setConfig("1.0", "");
	}

	@Test
	public void eachRoleHasItsFourTabsAndAnyOtherRoleSignsOut() {
		SignedIn.as(1, "周师傅");
		assertTabs(open(), R.array.tab_text_array, DriverJourneyFragment.class, ExchangeFragment.class);
		SignedIn.as(2, "吴乘客");
		assertTabs(open(), R.array.passenger_tab_text_array, PassengerJourneyFragment.class,
				PassengerExchangeFragment.class);
		// A role that is neither 1 nor 2: the screen finishes at once, hands over to
		// LoginActivity, and the stored password is cleared.
		LoginConfiguration.setUserRole(app, "3");
		MainActivity main = open();
		assertTrue(main.isFinishing());
		Screens.next(main, LoginActivity.class);
		assertEquals("", LoginConfiguration.getPassword(app));
	}

	@Test
	public void theMessageTabCountsUnreadMessages() {
		SignedIn.as(2, "郑乘客");
		MainActivity main = open();
		TextView badge = (TextView) tab(main, 1).findViewById(R.id.tab_unread_count);
		assertEquals(View.GONE, badge.getVisibility());
		// A talk with 3 unread is stored before the notification is posted. The badge is checked
		// right after the post with no wait, so the update is expected within that call.
		TalkEntity talk = new TalkEntity();
		talk.Id = Guid.newGuid();
		talk.Name = "会话";
		talk.Type = TalkType.OneToOne;
		talk.CreatedDate = new Date();
		TalkDB.updateOrInsertTalk(app, talk);
		TalkDB.updateTalkUnreadCount(app, talk.Id, 3);
		NotificationCenter.getInstance().postNottification(5191, 3);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		TalkDB.clearTalkUnreadCount(app, talk.Id);
		// After the stored count is cleared, a post carrying 0 hides the badge again.
		NotificationCenter.getInstance().postNottification(5191, 0);
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void aNewerVersionIsAskedOfTheServerAtMostOnceADayAndPromptsTheUpgrade() {
		SignedIn.as(2, "卫乘客");
		server.setConfig("9.9.9", "http://docs.example/app/download.html");
		long now = System.currentTimeMillis();
		// A last check one hour ago is inside the one-day window. No request is made, so no
		// suggested version is stored and no dialog shows.
		LoginConfiguration.setLastCheckTime(app, now - 3600 * 1000L);
		open();
		Wait.idleFor(300);
		assertEquals("", LoginConfiguration.getSuggestedVersion(app));
		assertNull(upgradeDialog());

		// A last check 25 hours ago is past the window, so the server is asked. Its 9.9.9 and
		// download URL are stored, with a new check time no earlier than now.
		LoginConfiguration.setLastCheckTime(app, now - 25 * 3600 * 1000L);
		open();
		Wait.until(() -> upgradeDialog() != null);
		assertTrue(upgradeDialog().isShowing());
		assertEquals("9.9.9", LoginConfiguration.getSuggestedVersion(app));
		assertEquals("http://docs.example/app/download.html", LoginConfiguration.getUpgradeUrl(app));
		assertTrue(LoginConfiguration.getLastCheckTime(app) >= now);

		// A version already known to be newer is prompted at once, without asking the server.
		server.setConfig("1.0", "");
		// The server now reports 1.0 and the shown dialogs are cleared. The prompt appears with no
		// wait because 9.9.9 is already stored, and the stored version stays 9.9.9 after the idle.
		ShadowDialog.reset();
		open();
		assertTrue(upgradeDialog() != null);
		Wait.idleFor(300);
		assertEquals("9.9.9", LoginConfiguration.getSuggestedVersion(app));
	}

	@Test
	public void theEntryPopupSharesItsPageToWeChatMoments() {
		SignedIn.as(2, "蒋乘客");
		// Opening the main screen starts PopupToastActivity. Its share button sends ACTION_SEND
		// text ending with the campaign page.
		PopupToastActivity popup = Screens.next(open(), PopupToastActivity.class);
		popup.findViewById(R.id.share_btn).performClick();
		Intent share = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://docs.example/app/campaign.html"));
		popup.findViewById(R.id.close).performClick();
		assertTrue(popup.isFinishing());
	}

	static MainActivity open() {
		return (MainActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	static View tab(MainActivity main, int index) {
		return ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
	}

	/**
	 * texts is a string-array resource whose four labels are also the fragment tags. Pending
	 * transactions are executed after each tab switch so findFragmentByTag sees the newly shown
	 * fragment.
	 */
	private void assertTabs(MainActivity main, int texts, Class<?> trips, Class<?> points) {
		String[] names = app.getResources().getStringArray(texts);
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab order: trips, messages, points, profile. Only the first and third change with the
		// role.
		Class<?>[] fragments = { trips, TalkFragment.class, points, MyselfFragment.class };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], SignInTest.tabText(main, i));
			host.setCurrentTab(i);
			main.getSupportFragmentManager().executePendingTransactions();
			Fragment shown = main.getSupportFragmentManager().findFragmentByTag(names[i]);
			assertTrue(fragments[i].isInstance(shown));
		}
	}

	private static AlertDialog upgradeDialog() {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly or a loading
		// spinner would be taken for the upgrade prompt.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				return (AlertDialog) dialog;
		return null;
	}
}
