/*
 * Robolectric tests for the ways into the app: signing in, registering with a texted code,
 * resetting a forgotten password, and completing a new account's profile. All of them talk to the
 * shared StubServer, which seeds accounts with signUp and exposes the codes it has texted through
 * captcha. Each test works on its own number from phone(), and a second call to phone() stands for
 * a number with no account. The core service is bound before each test, and the screens are closed
 * after it. The package-level helpers openLogin, signIn, type and tabText are reused by other test
 * classes. tabText is one of them, used by StartTest.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.cropimage.CropImage;

import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.UUID;

import stubserver.StubServer;
import testsupport.CoreServiceBound;
import testsupport.Screens;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignedIn.phone;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One stub server instance is shared by every test, so accounts from earlier tests remain;
	 * fresh phone numbers keep them apart.
	 */
	private final StubServer server = StubServer.shared();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	@Before
	public void bindCoreService() {
		CoreServiceBound.install();
	}

	@Test
	public void signingInOpensTheTabsOfTheAccountsRole() {
		String phone = phone();
		// Role 1 here, which the stored role "1" and the third tab's label from tab_text_array are
		// checked against.
		UUID id = server.signUp(phone, "secret1", 1, "赵师傅");
		LoginActivity login = openLogin();
		signIn(login, phone, "secret1");
		// Screens.next takes the activity the sign-in started and casts it to the expected class.
		MainActivity main = Screens.next(login, MainActivity.class);
		assertTrue(login.isFinishing());
		// Compared as strings, so the stored id's type does not need to match UUID.
		assertEquals(id.toString(), LoginConfiguration.getCurrentUserId(app).toString());
		assertEquals("1", LoginConfiguration.getUserRole(app));
		assertEquals(app.getResources().getStringArray(R.array.tab_text_array)[2], tabText(main, 2));
	}

	@Test
	public void signInChecksTheFieldsThenTellsWhatTheServerRefused() {
		String phone = phone();
		server.signUp(phone, "secret1", 2, "钱乘客");
		LoginActivity login = openLogin();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the connectivity check must fire before anything else is looked
		// at. The saved network is put back afterwards so that the later attempts reach the
		// server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		signIn(login, phone, "secret1");
		assertEquals(app.getString(R.string.network_disable), ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// A single space counts as a missing account name.
		signIn(login, " ", "secret1");
		assertEquals(app.getString(R.string.account_name_required), ShadowToast.getTextOfLatestToast());
		signIn(login, phone, "");
		assertEquals(app.getString(R.string.password_required), ShadowToast.getTextOfLatestToast());
		// A fresh number has no account, so the server refuses and its own message is shown.
		signIn(login, phone(), "secret1");
		Wait.until(() -> "用户不存在，请重试".equals(ShadowToast.getTextOfLatestToast()));
		signIn(login, phone, "wrong1");
		Wait.until(() -> "用户名或者密码不正确，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// None of the five refused attempts may start a screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registeringWithTheTextedCodeSignsInAndAsksForTheProfile() {
		String phone = phone();
		LoginActivity login = openLogin();
		login.findViewById(R.id.regiest).performClick();
		RegisterActivity register = Screens.next(login, RegisterActivity.class);
		type(register, R.id.input_phone_number, phone);
		register.findViewById(R.id.verificate_imagebutton).performClick();
		// Code kind 0 is the one texted for registering; the forgotten-password flow reads kind 1.
		Wait.until(() -> server.captcha(phone, 0) != null);
		fill(register, server.captcha(phone, 0), "secret1", "secret1", true);
		register.findViewById(R.id.register_confirm).performClick();
		// Success opens the profile screen, and both the register and login screens finish.
		Screens.next(register, PerfectUserInfoActivity.class);
		assertTrue(register.isFinishing());
		// The server now holds the account with the chosen password.
		assertTrue(login.isFinishing());
		assertEquals("secret1", server.password(phone));
	}

	@Test
	public void registerChecksEachFieldInTurnThenTheServersAnswer() {
		String phone = phone();
		LoginActivity login = openLogin();
		login.findViewById(R.id.regiest).performClick();
		RegisterActivity register = Screens.next(login, RegisterActivity.class);
		// A seven-digit number is refused before any code is requested.
		type(register, R.id.input_phone_number, "1391234");
		register.findViewById(R.id.verificate_imagebutton).performClick();
		assertToast(R.string.prompt_phone_number_error);
		type(register, R.id.input_phone_number, phone);
		register.findViewById(R.id.verificate_imagebutton).performClick();
		Wait.until(() -> server.captcha(phone, 0) != null);
		String code = server.captcha(phone, 0);
		// Each row holds code, password, confirmation, protocol ticked, and the expected toast.
		// Only one field is wrong in each row, so the order of the rows follows the order in which
		// the screen checks its fields.
		Object[][] cases = { { "", "secret1", "secret1", true, R.string.prompt_captcha_not_null },
				{ code, "", "", true, R.string.prompt_password_empty },
				{ code, "secret1", "secret2", true, R.string.prompt_password_inconformity },
				{ code, "12345", "12345", true, R.string.prompt_password_format_error },
				{ code, "secret1", "secret1", false, R.string.prompt_agree_user_registeration_protocol } };
		for (Object[] c : cases) {
			fill(register, (String) c[0], (String) c[1], (String) c[2], (Boolean) c[3]);
			register.findViewById(R.id.register_confirm).performClick();
			assertToast((Integer) c[4]);
		}
		fill(register, code, "12345", "", true);
		// Clicking the confirmation field with "12345" in the password field also runs the format
		// check.
		register.findViewById(R.id.confirm_password).performClick();
		assertToast(R.string.prompt_password_format_error);

		// Picks a six-digit code that surely differs from the real one: "111111" if the real code
		// happens to be "000000", otherwise "000000".
		fill(register, "000000".equals(code) ? "111111" : "000000", "secret1", "secret1", true);
		register.findViewById(R.id.register_confirm).performClick();
		Wait.until(() -> app.getString(R.string.register_failure_invalidcaptcha).equals(ShadowToast.getTextOfLatestToast()));
		// Another sign-up takes the number between the code request and the confirm, so the server
		// refuses the registration, and the password "other1" stays in place.
		server.signUp(phone, "other1", 2, "抢先注册");
		fill(register, code, "secret1", "secret1", true);
		register.findViewById(R.id.register_confirm).performClick();
		Wait.until(() -> app.getString(R.string.register_failure_alwayexists).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("other1", server.password(phone));
	}

	@Test
	public void aForgottenPasswordIsResetWithTheTextedCode() {
		String phone = phone();
		server.signUp(phone, "oldpass1", 2, "孙乘客");
		LoginActivity login = openLogin();
		login.findViewById(R.id.forget_password).performClick();
		ForgetPasswordActivity forget = Screens.next(login, ForgetPasswordActivity.class);
		type(forget, R.id.input_phone_number, phone);
		forget.findViewById(R.id.verificate_imagebutton).performClick();
		// Code kind 1 is the one texted for a forgotten password.
		Wait.until(() -> server.captcha(phone, 1) != null);
		type(forget, R.id.input_verification_code, server.captcha(phone, 1));
		forget.findViewById(R.id.next).performClick();
		ResetPasswordActivity reset = Screens.next(forget, ResetPasswordActivity.class);
		type(reset, R.id.input_password, "newpass1");
		type(reset, R.id.confirm_password, "newpass2");
		reset.findViewById(R.id.submit).performClick();
		// A mismatched confirmation is refused without touching the server's password.
		assertToast(R.string.prompt_password_inconformity);
		assertEquals("oldpass1", server.password(phone));
		type(reset, R.id.confirm_password, "newpass1");
		reset.findViewById(R.id.submit).performClick();
		Wait.until(() -> app.getString(R.string.prompt_password_changed_successed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("newpass1", server.password(phone));
		assertEquals("newpass1", LoginConfiguration.getPassword(app));
		// After the reset, the app stores the new password and goes straight to the main screen.
		assertEquals(MainActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewDriverUploadsAnAvatarAndCompletesTheProfileThenMaySkipTheCar() throws Exception {
		String phone = phone();
		// Signed up with an empty name and role 2, so signing in leads to the profile screen.
		UUID id = server.signUp(phone, "secret1", 2, "");
		// Sets an ImageId on the user record through the stub server before the app signs in.
		server.call("POST", "Users/" + id, "{\"ImageId\":\"00000000-0000-0000-0000-000000000000\"}", id);
		LoginActivity login = openLogin();
		signIn(login, phone, "secret1");
		PerfectUserInfoActivity profile = Screens.next(login, PerfectUserInfoActivity.class);
		profile.findViewById(R.id.avater).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		Intent camera = shadowOf(profile).getNextStartedActivity();
		// The camera intent names the file it expects the photo in, and the test writes a real PNG
		// there so the later steps have an image to read.
		String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), Paths.get(photo));
		// The camera result makes the screen start the crop screen, whose result carries the path
		// back under "image-path".
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", photo));
		// The upload is done once the loading view hides.
		Wait.until(() -> !LoadingView.isShow());

		type(profile, R.id.input_nickname, "冯师傅");
		((CheckBox) profile.findViewById(R.id.man_checkbox)).setChecked(true);
		((CheckBox) profile.findViewById(R.id.motormaster_checkbox)).setChecked(true);
		profile.findViewById(R.id.submit).performClick();
		PerfectDriverInfoActivity car = Screens.next(profile, PerfectDriverInfoActivity.class);
		JSONObject user = (JSONObject) server.call("GET", "Users/" + id, null, id);
		assertEquals("冯师傅", user.getString("UserName"));
		// Ticking the driver box changes the stored role from 2 to 1.
		assertEquals(1, user.getInt("Role"));
		assertNotNull(server.image(user.getString("ImageId")));
		// The right-hand button skips the car details and opens the main screen.
		car.findViewById(R.id.textRightBtn).performClick();
		MainActivity main = Screens.next(car, MainActivity.class);
		assertEquals(app.getResources().getStringArray(R.array.tab_text_array)[2], tabText(main, 2));
	}

	static LoginActivity openLogin() {
		// Opens the sign-in screen through Screens so that the After hook can close it.
		return (LoginActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	/**
	 * Types the account and password, then clicks login without waiting, so callers wait for the
	 * outcome.
	 */
	static void signIn(LoginActivity login, String phone, String password) {
		type(login, R.id.input_username, phone);
		type(login, R.id.input_password, password);
		login.findViewById(R.id.login).performClick();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Reads the label of the tab at the given index, from that tab view's R.id.tab_text child.
	 */
	static String tabText(MainActivity main, int tab) {
		android.widget.TabWidget tabs = (android.widget.TabWidget) main.findViewById(android.R.id.tabs);
		return ((TextView) tabs.getChildTabViewAt(tab).findViewById(R.id.tab_text)).getText().toString();
	}

	/**
	 * Sets every registration field, including the protocol box, so no value carries over from the
	 * previous case.
	 */
	private static void fill(RegisterActivity register, String code, String password, String confirm, boolean agreed) {
		type(register, R.id.input_verification_code, code);
		type(register, R.id.input_password, password);
		type(register, R.id.confirm_password, confirm);
		((CheckBox) register.findViewById(R.id.protocol_checkbox)).setChecked(agreed);
	}

	private void assertToast(int id) {
		assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
	}
}
