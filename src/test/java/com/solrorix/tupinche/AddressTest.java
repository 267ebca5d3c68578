/*
 * Robolectric tests for the common-address screens, run against a stub server. The add helper
 * stores addresses on the server, addresses reads them back, and listed waits until the list shows
 * the expected rows. Each test seeds the server, drives a screen by clicks, and then checks
 * toasts, result codes and the stored records. Robolectric does not deliver activity results
 * between screens, so a flow across screens is chained by hand. Each next started intent builds
 * the next activity, and that activity's result is handed back with receiveResult.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrorix.tupinche.myself.datamodel.Address;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The common addresses listed, deleted and edited, one added through the place search, one picked. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	/**
	 * Seeding and checking both go through this server's call method, so the tests never touch
	 * storage directly.
	 */
	private final StubServer server = StubServer.shared();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every seeded address gets the same coordinates and a Beijing city. OtherJson is sent as a
	 * JSON string nested in the body, so readers must parse it a second time, as the last test
	 * does.
	 */
	private void add(SignedIn user, String type, String place) throws Exception {
		JSONObject body = new JSONObject().put("Type", type).put("Address", place).put("Longitude", 116.3219)
				.put("Latitude", 39.8949).put("OtherJson", "{\"city\":\"北京市\",\"province\":\"北京市\"}");
		// The user's id appears both in the path and as the last argument.
		server.call("POST", "Users/" + user.id + "/Addresses/Create", body.toString(), user.id);
	}

	/**
	 * call returns a plain Object, and the address list endpoint gives a JSON array.
	 */
	private JSONArray addresses(SignedIn user) {
		return (JSONArray) server.call("GET", "Users/" + user.id + "/Addresses", null, user.id);
	}

	/**
	 * Loading is asynchronous, so the count is polled: for rows 2 the list must reach a count of
	 * 3.
	 */
	private static ListView listed(Activity screen, final int rows) {
		final ListView list = (ListView) screen.findViewById(R.id.address_list);
		// the footer with the add button is one more row
		Wait.until(() -> list.getCount() == rows + 1);
		return list;
	}

	@Test
	public void aLongPressedAddressIsDeletedAfterConfirming() throws Exception {
		SignedIn user = SignedIn.as(2, "删地址的乘客");
		add(user, "家", "北京西站");
		add(user, "公司", "国贸大厦");
		CommonUsedAddressActivity screen = Robolectric.setupActivity(CommonUsedAddressActivity.class);
		ListView list = listed(screen, 2);
		// The adapter builds a fresh view for position 0, so the row's texts can be read without
		// any layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("家", ((TextView) row.findViewById(R.id.address_type)).getText().toString());
		// The address line shows the city from OtherJson, a space, then the stored place name.
		assertEquals("北京市 北京西站", ((TextView) row.findViewById(R.id.my_address)).getText().toString());

		// The long-press listener is called directly for the first row, which only shows a
		// confirmation dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		// The delete only happens once the positive button of that dialog is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for one row plus the footer confirms the list reloaded after the delete.
		listed(screen, 1);
		assertEquals(context.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
		// The server is checked as well as the screen, so the remaining record must be the second
		// address seeded.
		assertEquals(1, addresses(user).length());
		assertEquals("公司", addresses(user).optJSONObject(0).optString("Type"));
	}

	@Test
	public void aFifthAddressIsRefused() throws Exception {
		SignedIn user = SignedIn.as(2, "四个地址的乘客");
		for (String type : new String[] {"家", "公司", "学校"})
			add(user, type, "北京站");
		CommonUsedAddressActivity screen = Robolectric.setupActivity(CommonUsedAddressActivity.class);
		listed(screen, 3);
		// With three addresses the add button still opens the edit screen.
		screen.findViewById(R.id.btn_add_address).performClick();
		Intent toEdit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditAddressActivity.class.getName(), toEdit.getComponent().getClassName());

		// After a fourth address is seeded, a new screen is set up so its list loads four rows.
		add(user, "健身房", "北京站");
		screen = Robolectric.setupActivity(CommonUsedAddressActivity.class);
		listed(screen, 4);
		screen.findViewById(R.id.btn_add_address).performClick();
		// No started activity together with the toast shows the click was refused rather than
		// forwarded.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(context.getString(R.string.prompt_address_count_more_than_four), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAddressIsAddedFromAPlaceSearchedInAnotherCity() throws Exception {
		SignedIn user = SignedIn.as(1, "加地址的司机");
		Intent start = new Intent(context, EditAddressActivity.class);
		// The cast picks the Parcelable overload, so the extra is present but null, which the edit
		// screen treats as a new address.
		start.putExtra("addressData", (Address) null);
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, start).setup().get();
		// Saving an empty form names the missing type first, and only after a type is set does it
		// name the missing address.
		edit.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.prompt_input_address_type), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.type)).setText("客户");
		edit.findViewById(R.id.save).performClick();
		assertEquals(context.getString(R.string.prompt_input_address), ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.address_layout).performClick();
		ShadowActivity.IntentForResult toPlaces = shadowOf(edit).getNextStartedActivityForResult();
		// The places screen is built from the very intent the edit screen started for a result, so
		// its result can be routed back.
		AddAddressActivity places = Robolectric.buildActivity(AddAddressActivity.class, toPlaces.intent).setup().get();
		places.findViewById(R.id.layout).performClick();
		ShadowActivity.IntentForResult toCities = shadowOf(places).getNextStartedActivityForResult();
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, toCities.intent).setup().get();
		((EditText) cities.findViewById(R.id.search_view)).setText("杭");
		ListView matches = (ListView) cities.findViewById(R.id.city_list);
		// Typing one character filters the city list, and the first match is the one asserted.
		assertEquals("杭州", matches.getItemAtPosition(0));
		matches.performItemClick(null, 0, 0);
		// The picked city's result is fed back into the places screen, whose city label then
		// changes.
		shadowOf(places).receiveResult(toCities.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("杭州", ((TextView) places.findViewById(R.id.city)).getText().toString());

		((EditText) places.findViewById(R.id.search_view)).setText("东站");
		final ListView found = (ListView) places.findViewById(R.id.address_list);
		// The place search answers asynchronously; once rows appear there must be exactly one
		// match.
		Wait.until(() -> found.getCount() > 0);
		assertEquals(1, found.getCount());
		found.performItemClick(null, 0, 0);
		shadowOf(edit).receiveResult(toPlaces.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
		assertEquals("杭州东站", ((TextView) edit.findViewById(R.id.address_name)).getText().toString());

		edit.findViewById(R.id.save).performClick();
		// Saving is asynchronous and finishes the screen on success, so the test waits for
		// finishing before reading the result code.
		Wait.until(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject saved = addresses(user).getJSONObject(0);
		assertEquals("客户", saved.optString("Type"));
		assertEquals("杭州东站", saved.optString("Address"));
		// The saved latitude and city come from the searched place, not from the Beijing values
		// that add uses.
		assertEquals(30.2909, saved.optDouble("Latitude"), 1e-6);
		assertEquals("杭州市", new JSONObject(saved.optString("OtherJson")).optString("city"));
	}

	@Test
	public void aPlaceOnlyElsewhereSuggestsThoseCities() {
		AddAddressActivity places = Robolectric.setupActivity(AddAddressActivity.class);
		((EditText) places.findViewById(R.id.search_view)).setText("虹桥");
		// No row is expected here, so there is nothing to poll; the test idles a fixed time before
		// checking.
		Wait.idleFor(50);
		assertEquals(0, ((ListView) places.findViewById(R.id.address_list)).getCount());
		// When the place is not found in the current city, a toast lists the cities where it was
		// found instead.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("城市名称:上海市"));
	}

	@Test
	public void aCityPickedFromItsProvinceGroupIsReturned() {
		CitySelectActivity cities = Robolectric.setupActivity(CitySelectActivity.class);
		ExpandableListView groups = (ExpandableListView) cities.findViewById(android.R.id.list);
		// Group 27 is expanded while all earlier groups stay collapsed, so each of them takes one
		// flat position.
		groups.expandGroup(27);
		// 浙江's group row, then its second city
		groups.performItemClick(null, 27 + 2, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
		assertEquals("宁波", shadowOf(cities).getResultIntent().getStringExtra("city"));
	}

	@Test
	public void aSavedAddressIsPickedOrEdited() throws Exception {
		SignedIn user = SignedIn.as(1, "选地址的司机");
		add(user, "家", "北京西站");
		// The isPickAddress extra turns a row tap into returning that address instead of opening
		// its editor.
		Intent pick = new Intent(context, CommonUsedAddressActivity.class).putExtra("isPickAddress", true);
		CommonUsedAddressActivity picker = Robolectric.buildActivity(CommonUsedAddressActivity.class, pick).setup().get();
		listed(picker, 1).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picked address comes back as a Parcelable under the same key the edit screen reads.
		Address picked = shadowOf(picker).getResultIntent().getParcelableExtra("addressData");
		assertEquals("北京西站", picked.getAddress());
		assertEquals(39.8949, picked.getLatitude(), 1e-6);

		// outside pick mode a row opens its edit screen; a new name keeps the place
		CommonUsedAddressActivity manager = Robolectric.setupActivity(CommonUsedAddressActivity.class);
		listed(manager, 1).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult toEdit = shadowOf(manager).getNextStartedActivityForResult();
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, toEdit.intent).setup().get();
		EditText type = (EditText) edit.findViewById(R.id.type);
		assertEquals("家", type.getText().toString());
		type.setText("老家");
		edit.findViewById(R.id.save).performClick();
		Wait.until(edit::isFinishing);
		// Only the result code is handed back, so the manager must reload the list from the server
		// to show the new name.
		shadowOf(manager).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
		final ListView list = (ListView) manager.findViewById(R.id.address_list);
		// The first row is rebuilt from the adapter on each poll until it shows the renamed type.
		Wait.until(() -> "老家".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.address_type)).getText().toString()));
		JSONObject saved = addresses(user).getJSONObject(0);
		// Renaming the type keeps the coordinates and the OtherJson city of the seeded address.
		assertEquals(39.8949, saved.optDouble("Latitude"), 1e-6);
		assertEquals("北京市", new JSONObject(saved.optString("OtherJson")).optString("city"));
	}
}
