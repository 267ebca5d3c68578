package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrorix.tupinche.myself.datamodel.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M7's place picker: the POI search in the label's city, another city chosen from the city list. */
@RunWith(RobolectricTestRunner.class)
public class AddressPickTest {

	@Test
	public void searchingInAnotherCityReturnsThePickedPlace() {
		final AddAddressActivity activity = Robolectric.setupActivity(AddAddressActivity.class);
		TextView city = (TextView) activity.findViewById(R.id.city);
		activity.findViewById(R.id.layout).performClick();
		ShadowActivity.IntentForResult toCities = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CitySelectActivity.class.getName(), toCities.intent.getComponent().getClassName());

		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, toCities.intent).setup().get();
		((EditText) cities.findViewById(R.id.search_view)).setText("杭");
		ListView matches = (ListView) cities.findViewById(R.id.city_list);
		assertEquals("杭州", matches.getItemAtPosition(0));
		matches.performItemClick(null, 0, 0);
		shadowOf(activity).receiveResult(toCities.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("杭州", city.getText().toString());

		((EditText) activity.findViewById(R.id.search_view)).setText("东站");
		final ListView places = (ListView) activity.findViewById(R.id.address_list);
		Wait.until(() -> places.getCount() > 0);
		assertEquals(1, places.getCount());
		places.performItemClick(null, 0, 0);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Address address = shadowOf(activity).getResultIntent().getParcelableExtra("addressData");
		assertEquals("杭州东站", address.getAddress());
		assertEquals("杭州市", address.getOtherJson().getCity());
		assertEquals("浙江省", address.getOtherJson().getProvince());
		assertEquals(30.2909, address.getLatitude(), 1e-6);
	}

	@Test
	public void aPlaceOnlyElsewhereSuggestsThoseCities() {
		AddAddressActivity activity = Robolectric.setupActivity(AddAddressActivity.class);
		((EditText) activity.findViewById(R.id.search_view)).setText("虹桥");
		Wait.idleFor(50);
		assertEquals(0, ((ListView) activity.findViewById(R.id.address_list)).getCount());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("城市名称:上海市"));
	}

	@Test
	public void aCityPickedFromItsProvinceGroupIsReturned() {
		CitySelectActivity cities = Robolectric.setupActivity(CitySelectActivity.class);
		ExpandableListView groups = (ExpandableListView) cities.findViewById(android.R.id.list);
		groups.expandGroup(27);
		// 浙江's group, then its second city
		groups.performItemClick(null, 27 + 2, 0);
		Intent result = shadowOf(cities).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
		assertEquals("宁波", result.getStringExtra("city"));
	}
}
