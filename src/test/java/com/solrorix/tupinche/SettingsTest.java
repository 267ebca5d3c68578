/*
 * Robolectric tests drive the settings screen: changing the password through its form, opening the
 * four help and agreement rows in the web screen, signing out, and replaying the app guide.
 * SignedIn.as seeds a signed-in account, and the tests check results in the shared StubServer and
 * in the stored LoginConfiguration and DirectoryConfiguration values. Two tests start
 * SettingActivity directly. The other two reach it the way a user does, from the main screen's
 * fourth tab, through mainWithoutPopup and then settingsOf. Screens.closeAll runs after each test,
 * so screens opened through Screens do not carry into the next test.
 */
package com.solrorix.tupinche;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.time.Duration;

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
public class SettingsTest {
	/**
	 * Application context used to resolve string resources for toast comparisons and to read the
	 * stored sign-in values.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	@Test
	public void changingThePasswordChangesItOnTheServerAndForTheNextSignIn() {
		// The account is seeded before the screen is built; its password is the correct current
		// password for the later submits.
		final SignedIn user = SignedIn.as(2, "王乘客");
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		// Robolectric records the started intent but does not launch it, so the password screen is
		// built from that intent.
		settings.findViewById(R.id.modify_password_layout).performClick();
		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		// Each submit is checked against the latest toast only, so each case must raise its own
		// message.
		submit(screen, "wrong", "newpass1", "newpass1");
		assertEquals(app.getString(R.string.hint_input_current_password_error), ShadowToast.getTextOfLatestToast());
		submit(screen, user.password, "newpass1", "newpass2");
		assertEquals(app.getString(R.string.hint_input_entered_passwords_differ), ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt may reach the server, so the server still holds the original
		// password.
		assertEquals(user.password, StubServer.shared().password(user.phone));

		submit(screen, user.password, "newpass1", "newpass1");
		// The success toast comes some time after the click, so the test polls for it instead of
		// asserting at once.
		Wait.until(() -> app.getString(R.string.change_passwords_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("newpass1", StubServer.shared().password(user.phone));
		// The stored sign-in password must follow the server's, or the next automatic sign-in
		// would use the old one.
		assertEquals("newpass1", LoginConfiguration.getPassword(app));
		assertEquals("", ((EditText) screen.findViewById(R.id.et_current_password)).getText().toString());
	}

	@Test
	public void theHelpAndAgreementRowsOpenTheirPagesInTheWebScreen() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		// Parallel arrays: clicking rows[i] must open a page titled titles[i].
		int[] rows = { R.id.guide_layout, R.id.protocol_layout, R.id.disclaimer_layout, R.id.about_me_layout };
		String[] titles = { "常见问题", "拼车协议", "免责申明", "关于我们" };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the recorded intent, so each pass through the loop
			// sees only the row it just clicked.
			Intent intent = shadowOf(settings).getNextStartedActivity();
			InsideWebActivity page = Robolectric.buildActivity(InsideWebActivity.class, intent).setup().get();
			assertEquals(titles[i], page.getTitleBar().getTitleTextButton().getText().toString());
			String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
			// The web view must load exactly the "Url" extra it was started with, and the address
			// must sit under the fixed documentation prefix.
			assertEquals(intent.getStringExtra("Url"), url);
			assertTrue(url.startsWith("http://docs.example/app/"));
		}
	}

	@Test
	public void signingOutForgetsTheAccountAndLeavesOnlyTheSignIn() {
		SignedIn user = SignedIn.as(1, "韩师傅");
		MainActivity main = mainWithoutPopup(user);
		SettingActivity settings = settingsOf(main);
		Screens.tap(settings.findViewById(R.id.loginout_layout));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog's confirm button before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Both flags must be set and no others, so the sign-in screen replaces the whole task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertTrue(main.isFinishing());
		// The password, role and access token are all cleared to empty strings, not just one of
		// them.
		assertEquals("", LoginConfiguration.getPassword(app));
		assertEquals("", LoginConfiguration.getUserRole(app));
		assertEquals("", DirectoryConfiguration.getAccessToken(app));
	}

	@Test
	public void settingsReplaysTheGuideWhichThenOnlyCloses() {
		SignedIn user = SignedIn.as(2, "杨乘客");
		MainActivity main = mainWithoutPopup(user);
		settingsOf(main).findViewById(R.id.app_guide_layout).performClick();
		AppGuideActivity guide = Screens.next(main, AppGuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp);
		// Jumps to the third page without scrolling; the short idle that follows lets the pager
		// lay that page out before the login image is looked up.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StartTest.loginImageShown(pager).performClick();
		// After a replay from settings, the guide's last button only finishes the guide and starts
		// nothing, unlike on a first run.
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	/**
	 * Binds the core service, makes the user's system-message GET on the stub server as that user,
	 * then opens the main screen through MainActivityTest.open.
	 */
	private static MainActivity mainWithoutPopup(SignedIn user) {
		CoreServiceBound.install();
		StubServer.shared().call("GET", "users/" + user.id + "/system/message", null, user.id);
		return MainActivityTest.open();
	}

	/** Settings as the me tab's gear opens it. */
	private static SettingActivity settingsOf(MainActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Forces the tab switch's fragment transaction to run now, or findFragmentByTag could
		// return null.
		main.getSupportFragmentManager().executePendingTransactions();
		// The tab's fragment is tagged with its label from tab_text_array, index 3 for the fourth
		// tab.
		Fragment me = main.getSupportFragmentManager().findFragmentByTag(
				main.getResources().getStringArray(R.array.tab_text_array)[3]);
		// getView() must be non-null here, which holds only because the transaction above has
		// already run.
		me.getView().findViewById(R.id.imageSecondRightBtn).performClick();
		return Screens.next(main, SettingActivity.class);
	}

	/**
	 * Fills current, new and confirmation fields in that order and clicks submit without waiting,
	 * so callers wait or assert the toast themselves.
	 */
	private static void submit(ModifyPasswordActivity screen, String current, String created, String affirmed) {
		((EditText) screen.findViewById(R.id.et_current_password)).setText(current);
		((EditText) screen.findViewById(R.id.et_create_password)).setText(created);
		((EditText) screen.findViewById(R.id.et_affirm_password)).setText(affirmed);
		screen.findViewById(R.id.submit).performClick();
	}
}
