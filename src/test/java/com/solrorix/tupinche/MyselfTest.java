/*
 * Drives MyselfFragment, the profile tab, hosted in a test activity against the stub server. It
 * checks what a driver and a passenger each see and the in-place nickname edit saved to the
 * server. It also follows the avatar flow: the chooser dialog opens the gallery, a generated PNG
 * is returned, the crop screen runs, and its result is fed back. user() and text() read the server
 * record and the displayed text, so each assertion compares what was saved with what is shown.
 * Results between activities are delivered by hand through receiveResult, in the order the
 * fragment started them.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrorix.tupinche.cropimage.CropImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** My profile, my nickname edited, my avatar changed through the gallery and the crop screen. */
@RunWith(RobolectricTestRunner.class)
public class MyselfTest {
	private final StubServer server = StubServer.shared();
	private final Context context = RuntimeEnvironment.getApplication();

	private JSONObject user(SignedIn user) {
		return (JSONObject) server.call("GET", "Users/" + user.id, null, user.id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aDriverSeesNameRatingsCarAndFirstAddress() throws Exception {
		SignedIn driver = SignedIn.as(1, "资料司机");
		// The address is created before the fragment loads. Its city sits inside OtherJson, and
		// the display joins city and address with a space.
		server.call("POST", "Users/" + driver.id + "/Addresses/Create", new JSONObject().put("Type", "家").put("Address", "北京西站")
				.put("OtherJson", "{\"city\":\"北京市\"}").toString(), driver.id);
		final FragmentActivity host = Screens.host(new MyselfFragment());
		// Waits for both the address and the nickname, so every field asserted below has been
		// filled.
		Wait.until(() -> text(host, R.id.common_address).length() > 0 && text(host, R.id.edit_nickname).length() > 0);
		assertEquals("资料司机", text(host, R.id.edit_nickname));
		assertEquals(driver.phone, text(host, R.id.phone_number));
		assertEquals("北京市 北京西站", text(host, R.id.common_address));
		// Driver layout: the service rating row shows, at 0 for a new driver, and the points row
		// is hidden. The passenger test checks the reverse.
		assertEquals(View.VISIBLE, host.findViewById(R.id.rl_service).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.rl_current_integral).getVisibility());
		assertEquals(0, ((RatingBar) host.findViewById(R.id.service_rating)).getRating(), 0);

		host.findViewById(R.id.car_layout).performClick();
		// The car row starts MyCarActivity for a result, not as a plain start.
		assertEquals(MyCarActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aPassengerSeesPointsAndOpensThePointsLog() {
		SignedIn.as(2, "资料乘客");
		final FragmentActivity host = Screens.host(new MyselfFragment());
		Wait.until(() -> text(host, R.id.current_integral).length() > 0);
		// A passenger's profile shows the 100 points from the server, and the car row is hidden.
		assertEquals("100", text(host, R.id.current_integral));
		assertEquals(View.GONE, host.findViewById(R.id.car_layout).getVisibility());
		host.findViewById(R.id.rl_current_integral).performClick();
		assertEquals(ExchangeRecordActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNicknameIsEditedInPlace() {
		SignedIn passenger = SignedIn.as(2, "旧名字");
		final FragmentActivity host = Screens.host(new MyselfFragment());
		Wait.until(() -> text(host, R.id.edit_nickname).length() > 0);
		// The edit icon reveals the OK button. After saving, the success toast, the server's
		// UserName and the visible edit icon show that editing has ended.
		host.findViewById(R.id.edit_imageview).performClick();
		assertEquals(View.VISIBLE, host.findViewById(R.id.modification_ok).getVisibility());
		((EditText) host.findViewById(R.id.edit_nickname)).setText("新名字");
		host.findViewById(R.id.modification_ok).performClick();
		Wait.until(() -> context.getString(R.string.modify_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("新名字", user(passenger).optString("UserName"));
		assertEquals(View.VISIBLE, host.findViewById(R.id.edit_imageview).getVisibility());
	}

	@Test
	public void theAvatarIsPickedCroppedAndUploaded() throws Exception {
		final SignedIn driver = SignedIn.as(1, "换头像的司机");
		final String before = user(driver).optString("ImageId");
		final FragmentActivity host = Screens.host(new MyselfFragment());
		Wait.until(() -> text(host, R.id.edit_nickname).length() > 0);

		host.findViewById(R.id.avater).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult toGallery = shadowOf(host).getNextStartedActivityForResult();
		File photo = new File(context.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A 400×300 PNG is written to the cache directory and returned as the gallery result's
		// data URI.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(host).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		ShadowActivity.IntentForResult toCrop = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), toCrop.intent.getComponent().getClassName());
		// The crop screen is asked for aspectX 2.
		assertEquals(2, toCrop.intent.getIntExtra("aspectX", 0));
		CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
		crop.findViewById(R.id.crop_save).performClick();
		String cropped = shadowOf(crop).getResultIntent().getStringExtra("image-path");
		// The crop's own result code and intent are passed back, including the image-path it saved
		// to.
		shadowOf(host).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// A changed ImageId means the upload finished. The server then holds that image, and the
		// cropped file has been deleted and was never the original photo.
		Wait.until(() -> !before.equals(user(driver).optString("ImageId")));
		assertNotNull(server.image(user(driver).optString("ImageId")));
		assertEquals(false, new File(cropped).exists());
		assertNotEquals(photo.getPath(), cropped);
	}
}
