package com.solrorix.tupinche;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import collaboration.infrastructure.ui.InsideWebActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void changingThePasswordChangesItOnTheServerAndForTheNextSignIn() {
		final SignedIn user = SignedIn.as(2, "王乘客");
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.modify_password_layout).performClick();
		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		submit(screen, "wrong", "newpass1", "newpass1");
		assertEquals(app.getString(R.string.hint_input_current_password_error), ShadowToast.getTextOfLatestToast());
		submit(screen, user.password, "newpass1", "newpass2");
		assertEquals(app.getString(R.string.hint_input_entered_passwords_differ), ShadowToast.getTextOfLatestToast());
		assertEquals(user.password, StubServer.shared().password(user.phone));

		submit(screen, user.password, "newpass1", "newpass1");
		Wait.until(() -> app.getString(R.string.change_passwords_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("newpass1", StubServer.shared().password(user.phone));
		assertEquals("newpass1", LoginConfiguration.getPassword(app));
		assertEquals("", ((EditText) screen.findViewById(R.id.et_current_password)).getText().toString());
	}

	@Test
	public void theHelpAndAgreementRowsOpenTheirPagesInTheWebScreen() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		int[] rows = { R.id.guide_layout, R.id.protocol_layout, R.id.disclaimer_layout, R.id.about_me_layout };
		String[] titles = { "常见问题", "拼车协议", "免责申明", "关于我们" };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			Intent intent = shadowOf(settings).getNextStartedActivity();
			InsideWebActivity page = Robolectric.buildActivity(InsideWebActivity.class, intent).setup().get();
			assertEquals(titles[i], page.getTitleBar().getTitleTextButton().getText().toString());
			String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
			assertEquals(intent.getStringExtra("Url"), url);
			assertTrue(url.startsWith("http://docs.example/app/"));
		}
	}

	private static void submit(ModifyPasswordActivity screen, String current, String created, String affirmed) {
		((EditText) screen.findViewById(R.id.et_current_password)).setText(current);
		((EditText) screen.findViewById(R.id.et_create_password)).setText(created);
		((EditText) screen.findViewById(R.id.et_affirm_password)).setText(affirmed);
		screen.findViewById(R.id.submit).performClick();
	}
}
