/*
 * Fills in only the brand on PerfectDriverInfoActivity and presses finish. Exactly one toast names
 * the missing type, and the server's driver record still has an empty BrandName, so nothing was
 * saved. The right title button skips ahead to MainActivity.
 */
package com.solrorix.tupinche;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.SignedIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** PerfectDriverInfoActivity's form: a missing detail is named once; skip goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PerfectDriverInfoTest {
	@Test
	public void aMissingDetailIsNamedOnceAndSkipGoesOn() {
		SignedIn driver = SignedIn.as(1, "新司机");
		Context context = RuntimeEnvironment.getApplication();
		PerfectDriverInfoActivity form = Robolectric.setupActivity(PerfectDriverInfoActivity.class);
		((TextView) form.findViewById(R.id.brand)).setText("大众");
		form.findViewById(R.id.finish).performClick();
		// One toast for the first missing field, not one per empty field.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(context.getString(R.string.prompt_input_type), ShadowToast.getTextOfLatestToast());
		JSONObject car = (JSONObject) StubServer.shared().call("GET", "Driver/" + driver.id, null, driver.id);
		assertEquals("", car.optString("BrandName"));

		form.findViewById(R.id.textRightBtn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}
}
