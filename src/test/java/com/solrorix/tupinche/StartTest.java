/*
 * Robolectric tests of the launch path. On a first run, the splash gives way to a three-page
 * guide, and the guide's last button stores the introduction flag and opens sign-in. With an
 * account stored and the flag already set, the splash goes straight to the main screen and keeps
 * the stored access token. loginImageShown finds the visible login button among the pager's
 * laid-out pages and is reused by SettingsTest.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.time.Duration;

import testsupport.CoreServiceBound;
import testsupport.Screens;
import testsupport.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	@Before
	public void bindCoreService() {
		CoreServiceBound.install();
	}

	@Test
	public void aFirstRunShowsTheGuideAfterTheSplashThenTheSignIn() {
		Activity splash = Screens.launch();
		assertTrue(splash instanceof StartActivity);
		// The splash moves on only after three seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AppGuideActivity guide = Screens.next(splash, AppGuideActivity.class);
		assertTrue(splash.isFinishing());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		loginImageShown(pager).performClick();
		// The guide records the first run as "YES" under key_introduction in the
		// ioffice_introduction preferences.
		assertEquals("YES", app.getSharedPreferences("ioffice_introduction", 0).getString("key_introduction", ""));
		Screens.next(guide, LoginActivity.class);
	}

	@Test
	public void aStoredAccountOpensItsTabsWithoutSigningInAgain() {
		SignedIn.as(2, "陈乘客");
		// Pre-setting that flag skips the guide.
		app.getSharedPreferences("ioffice_introduction", 0).edit().putString("key_introduction", "YES").commit();
		// Captured so the test can show that the launch kept the token rather than signing in
		// again.
		String token = DirectoryConfiguration.getAccessToken(app);
		Activity splash = Screens.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MainActivity main = Screens.next(splash, MainActivity.class);
		// A role-2 account's four tabs carry the labels from passenger_tab_text_array.
		String[] tabs = app.getResources().getStringArray(R.array.passenger_tab_text_array);
		for (int i = 0; i < 4; i++)
			assertEquals(tabs[i], SignInTest.tabText(main, i));
		assertEquals(token, DirectoryConfiguration.getAccessToken(app));
	}

	/**
	 * Scans only the pages the pager has laid out and returns the first one whose login image is
	 * visible. Each page must contain R.id.click_login_image. An AssertionError is thrown if none
	 * is visible.
	 */
	static View loginImageShown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View image = pager.getChildAt(i).findViewById(R.id.click_login_image);
			if (image.getVisibility() == View.VISIBLE)
				return image;
		}
		throw new AssertionError("no page shows the way in");
	}
}
