/*
 * Robolectric tests for the driver's car screens against a stub server. setCar stores a full set
 * of car details, with the photo ids as a JSON array encoded into one string field. car reads the
 * stored record back, and text reads a label off a screen. The tests cover the read-only car page
 * and its gallery, editing with a brand chosen from the brand list, the letter index, the order of
 * missing-field prompts, and a photo upload that starts with a stale token. Results between
 * screens are handed back by hand with receiveResult.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.ImagePagerActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BladeView;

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
import java.util.UUID;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My car with its photos, the car details edited with a brand from the list and a photo uploaded. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
	private final StubServer server = StubServer.shared();
	private final Context context = RuntimeEnvironment.getApplication();

	private JSONObject car(SignedIn driver) {
		return (JSONObject) server.call("GET", "Driver/" + driver.id, null, driver.id);
	}

	/**
	 * Images is sent as a string holding a JSON array, so readers parse it again, as
	 * theCarDetailsAreEditedWithABrandFromTheList does when it counts the photos.
	 */
	private void setCar(SignedIn driver, String... images) throws Exception {
		JSONObject body = new JSONObject().put("BrandName", "大众").put("CarModel", "朗逸").put("PlateNumber", "京A12345")
				.put("DriveLicence", "110101199001011234").put("VehicleLicence", "XS20150101").put("Images", new JSONArray(images).toString());
		server.call("POST", "Driver/" + driver.id, body.toString(), driver.id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void myCarShowsItsDetailsAndPhotos() throws Exception {
		SignedIn driver = SignedIn.as(1, "有车的司机");
		// Two random ids stand for two photos, so the banner should have two pages.
		setCar(driver, UUID.randomUUID().toString(), UUID.randomUUID().toString());
		final MyCarActivity screen = Robolectric.setupActivity(MyCarActivity.class);
		final ViewPager photos = (ViewPager) screen.findViewById(R.id.banner_iamges_view);
		// The car details load asynchronously, and the pager gets its adapter only once they
		// arrive.
		Wait.until(() -> photos.getAdapter() != null);
		assertEquals(2, photos.getAdapter().getCount());
		assertEquals("大众", text(screen, R.id.tv_brand));
		assertEquals("京A12345", text(screen, R.id.tv_license_plate_number));
		assertEquals("XS20150101", text(screen, R.id.tv_travel_licence));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator).getVisibility());

		// The second page is built directly from the adapter, and its first child is the clickable
		// photo.
		ViewGroup page = (ViewGroup) photos.getAdapter().instantiateItem(photos, 1);
		page.getChildAt(0).performClick();
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery opens at the tapped page's index and receives every photo, not only the
		// tapped one.
		assertEquals(1, gallery.getIntExtra("displayPosition", -1));
		assertEquals(2, gallery.getStringArrayListExtra("imageUrlList").size());

		// The right title button opens the editor for a result and marks it as opened from the car
		// page.
		screen.findViewById(R.id.textRightBtn).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EditDriverInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("MyselfUI", false));
	}

	@Test
	public void theCarDetailsAreEditedWithABrandFromTheList() throws Exception {
		SignedIn driver = SignedIn.as(1, "换车的司机");
		setCar(driver, UUID.randomUUID().toString());
		Intent start = new Intent(context, EditDriverInfoActivity.class).putExtra("MyselfUI", true);
		final EditDriverInfoActivity edit = Robolectric.buildActivity(EditDriverInfoActivity.class, start).setup().get();
		// The editor fills its fields from the stored car asynchronously, so the brand label is
		// polled before checking.
		Wait.until(() -> text(edit, R.id.brand).length() > 0);
		assertEquals("朗逸", text(edit, R.id.motorcycle_type));

		edit.findViewById(R.id.brand_to_select_line).performClick();
		ShadowActivity.IntentForResult toBrands = shadowOf(edit).getNextStartedActivityForResult();
		BrandListActivity brands = Robolectric.buildActivity(BrandListActivity.class, toBrands.intent).setup().get();
		final ListView list = (ListView) brands.findViewById(R.id.brand_list);
		// The brand list loads asynchronously, so filtering waits until it has rows.
		Wait.until(() -> list.getCount() > 0);
		((EditText) brands.findViewById(R.id.search_view)).setText("丰");
		// the F header, then 丰田
		assertEquals(2, list.getCount());
		// Position 0 after filtering is the letter header, so the brand itself is at position 1.
		list.performItemClick(null, 1, 0);
		shadowOf(edit).receiveResult(toBrands.intent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
		assertEquals("丰田", text(edit, R.id.brand));

		((EditText) edit.findViewById(R.id.license_plate_number)).setText("京B54321");
		edit.findViewById(R.id.finish).performClick();
		Wait.until(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("丰田", car(driver).optString("BrandName"));
		assertEquals("京B54321", car(driver).optString("PlateNumber"));
		// Only the edited fields change; the stored photo list still holds its single id.
		assertEquals(1, new JSONArray(car(driver).optString("Images")).length());
		// A successful save also sets the has-driver-info flag kept by LoginConfiguration.
		assertTrue(LoginConfiguration.getIsHasDriverInfo(context));
	}

	@Test
	public void theLetterIndexJumpsToItsBrands() {
		SignedIn.as(1, "找品牌的司机");
		BrandListActivity brands = Robolectric.setupActivity(BrandListActivity.class);
		final ListView list = (ListView) brands.findViewById(R.id.brand_list);
		Wait.until(() -> list.getCount() > 0);
		BladeView index = (BladeView) brands.findViewById(R.id.contacts_index_list);
		assertEquals(View.VISIBLE, index.getVisibility());
		// "F" is the 6th of the strip's 27 letters
		float y = index.getHeight() * 5.5f / 27;
		long now = SystemClock.uptimeMillis();
		index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		// There is no row count to poll after the jump, so the test idles a fixed time before
		// reading the scroll position.
		Wait.idleFor(50);
		int top = list.getFirstVisiblePosition();
		assertTrue(top > 0);
		View header = list.getAdapter().getView(top, null, list);
		// The jump scrolls a letter header to the top, and the brand under it follows at the next
		// position.
		assertEquals("F", ((TextView) header.findViewById(R.id.textItem)).getText().toString());
		assertEquals("丰田", list.getAdapter().getItem(top + 1));
	}

	@Test
	public void eachMissingDetailIsNamedBeforeAnythingIsSent() {
		SignedIn driver = SignedIn.as(1, "没填完的司机");
		EditDriverInfoActivity edit = Robolectric.setupActivity(EditDriverInfoActivity.class);
		int[] fields = {R.id.brand, R.id.motorcycle_type, R.id.license_plate_number, R.id.driving_licence, R.id.travel_licence};
		int[] prompts = {R.string.prompt_input_brand, R.string.prompt_input_type, R.string.prompt_input_plate_number,
				R.string.prompt_input_driver_license, R.string.prompt_input_vehicle_license, R.string.prompt_select_vehicle_iamge};
		// There are six prompts for five fields: each pass expects exactly one toast for the first
		// gap and then fills that field. The last pass has every text filled, so only the missing
		// photo is named.
		for (int i = 0; i < prompts.length; i++) {
			ShadowToast.reset();
			edit.findViewById(R.id.finish).performClick();
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals(context.getString(prompts[i]), ShadowToast.getTextOfLatestToast());
			if (i < fields.length)
				((TextView) edit.findViewById(fields[i])).setText("值" + i);
		}
		// The stored car never gains a brand, so every refused save sent nothing to the server;
		// optString gives an empty string for a missing key.
		assertEquals("", car(driver).optString("BrandName"));
	}

	@Test
	public void aPhotoUploadRefusedWithAStaleTokenIsRetriedWithAFreshOne() throws Exception {
		SignedIn.as(1, "传照片的司机");
		// The image token is replaced with a stale value before the screen opens, so the first
		// upload attempt uses it.
		LoginConfiguration.setImageToken(context, "stale:token:expired");
		final EditDriverInfoActivity edit = Robolectric.setupActivity(EditDriverInfoActivity.class);
		final GridView grid = (GridView) edit.findViewById(R.id.images);
		// Before any photo is added the grid holds a single cell.
		assertEquals(1, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		Dialog chooser = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult toGallery = shadowOf(edit).getNextStartedActivityForResult();
		File photo = new File(context.getCacheDir(), "car.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A real 300 by 200 PNG is written to the cache so the returned URI points to a readable
		// file.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(edit).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// The picked image is not uploaded as it is; a crop screen is started first.
		ShadowActivity.IntentForResult toCrop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), toCrop.intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
		crop.findViewById(R.id.crop_save).performClick();
		String cropped = shadowOf(crop).getResultIntent().getStringExtra("image-path");
		// The crop screen writes to a new path instead of overwriting the source file.
		assertNotEquals(photo.getPath(), cropped);
		shadowOf(edit).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// The upload is asynchronous; the grid grows to two cells once it succeeds.
		Wait.until(() -> grid.getAdapter().getCount() == 2);
		// The stale token was replaced, so the refused upload fetched a fresh one and tried again.
		assertNotEquals("stale:token:expired", LoginConfiguration.getImageToken(context));
		// The first grid item is the uploaded image's id, and the stub server must hold an image
		// under it.
		Object uploaded = grid.getAdapter().getItem(0);
		assertNotNull(server.image(uploaded.toString()));
	}
}
