/*
 * Exercises the points exchange screens against the shared stub server. These are the card list
 * and balance, redeeming a card through ExchangeDetailActivity, the refusal when points fall
 * short, the points log and the passengers' campaigns. Balances are read back from the server
 * through points(), so they show what the server actually charged. The redeem test feeds the
 * detail screen's result back into the host by hand, and that is what makes the fragment reload
 * its balance. The refusal test builds the detail screen straight from a card with detail(),
 * setting the locally stored points before each click.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;
import com.solrorix.tupinche.passenger.PassengerExchangeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testsupport.Screens;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The cards and balance, redeeming one, the points log, the passengers' campaigns. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	private final StubServer server = StubServer.shared();

	/**
	 * Reads Point from the server's user record rather than the value LoginConfiguration stores,
	 * which the detail screen checks on its own.
	 */
	private int points(SignedIn user) {
		return ((JSONObject) server.call("GET", "Users/" + user.id, null, user.id)).optInt("Point");
	}

	@Test
	public void aDriverRedeemsACardAndTheBalanceReloads() {
		SignedIn driver = SignedIn.as(1, "兑换司机");
		FragmentActivity host = Screens.host(new ExchangeFragment());
		final ListView list = (ListView) host.findViewById(R.id.exchange_list);
		final TextView balance = (TextView) host.findViewById(R.id.exchange_list_item_text2);
		// The balance and the three cards arrive asynchronously. Row 2 is then built through the
		// adapter instead of being read from the list's children.
		Wait.until(() -> list.getCount() == 3);
		assertEquals("100", balance.getText().toString());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("洗车券", ((TextView) row.findViewById(R.id.exchange_list_item_text1)).getText().toString());
		assertEquals("30", ((TextView) row.findViewById(R.id.exchange_list_item_text2)).getText().toString());

		list.performItemClick(row, 2, 2);
		// The card click starts the detail screen for a result. The captured intent is kept so the
		// result can be delivered back later.
		ShadowActivity.IntentForResult toDetail = shadowOf(host).getNextStartedActivityForResult();
		final ExchangeDetailActivity detail = Robolectric.buildActivity(ExchangeDetailActivity.class, toDetail.intent).setup().get();
		assertEquals("合作洗车店普通洗车一次。", ((TextView) detail.findViewById(R.id.exchange_details_text)).getText().toString());
		detail.findViewById(R.id.exchange_details_batton).performClick();
		Wait.until(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Once the detail finishes with RESULT_OK, the server balance is 100 − 30 = 70.
		assertEquals(70, points(driver));

		// Delivering the result is what prompts the fragment to reload, so the wait that follows
		// expects the displayed balance to reach 70.
		shadowOf(host).receiveResult(toDetail.intent, Activity.RESULT_OK, null);
		Wait.until(() -> "70".equals(balance.getText().toString()));
	}

	@Test
	public void aCardIsRefusedWhenThePointsFallShortOfItsCost() throws Exception {
		SignedIn driver = SignedIn.as(1, "积分不够的司机");
		Context context = RuntimeEnvironment.getApplication();
		// The server's card list, fetched directly. Per the cases below, index 0 costs 80 and
		// index 1 costs 400.
		JSONArray cards = ((JSONObject) server.call("GET", "Cards", null, driver.id)).getJSONArray("Items");

		// 79 points stored, a card of 80: refused here, nothing sent
		LoginConfiguration.setUserPoint(context, "79");
		ExchangeDetailActivity detail = detail(CarExchangdate.deserialize(cards.getJSONObject(0)));
		detail.findViewById(R.id.exchange_details_batton).performClick();
		assertEquals(context.getString(R.string.prompt_point_not_enough), ShadowToast.getTextOfLatestToast());
		// Refused before any request, so the screen stays open and the server balance is
		// untouched.
		assertFalse(detail.isFinishing());

		// a stale 500 stored, a card of 400: the server, which has 100, refuses it
		LoginConfiguration.setUserPoint(context, "500");
		// The reset clears the toast left by the first case, so the wait that follows sees only
		// the toast from the server's refusal.
		ShadowToast.reset();
		detail = detail(CarExchangdate.deserialize(cards.getJSONObject(1)));
		detail.findViewById(R.id.exchange_details_batton).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.prompt_point_not_enough), ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		// The server refused the 400-point card, so its balance is still 100.
		assertEquals(100, points(driver));

		// exactly 80 points, a card of 80: enough
		server.setPoints(driver.id, 80);
		LoginConfiguration.setUserPoint(context, "80");
		detail = detail(CarExchangdate.deserialize(cards.getJSONObject(0)));
		detail.findViewById(R.id.exchange_details_batton).performClick();
		Wait.until(detail::isFinishing);
		assertEquals(0, points(driver));
	}

	private static ExchangeDetailActivity detail(CarExchangdate card) {
		// Packs the card under the key carExchangdate and builds the detail screen through its
		// full lifecycle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExchangeDetailActivity.class);
		intent.putExtra("carExchangdate", card);
		return Robolectric.buildActivity(ExchangeDetailActivity.class, intent).setup().get();
	}

	@Test
	public void thePointsLogShowsTheCardBoughtAndTheWelcomeGift() {
		SignedIn driver = SignedIn.as(1, "看记录的司机");
		server.setPoints(driver.id, 500);
		// With 500 points, buying the fuel-50 card at 400 puts a purchase in the log. The reply
		// holds the card number and code that row 0 must show.
		JSONObject bought = (JSONObject) server.call("POST", "Users/Cards/fuel-50/Points/Point?userId=" + driver.id + "&point=400", null, driver.id);

		ExchangeRecordActivity log = Robolectric.setupActivity(ExchangeRecordActivity.class);
		final ListView list = (ListView) log.findViewById(R.id.exchange_record_list);
		// Three entries: the purchase at position 0 and the registration gift at position 2.
		// Position 1 is not checked.
		Wait.until(() -> list.getCount() == 3);
		assertEquals(View.GONE, log.findViewById(R.id.blank_exchange_record_text).getVisibility());
		View card = list.getAdapter().getView(0, null, list);
		assertEquals("消费——兑换加油卡50元", text(card, R.id.exchange_record_list_item_styletext));
		assertEquals("-400", text(card, R.id.exchange_record_list_item_datetext));
		assertEquals(bought.optString("CardNumber"), text(card, R.id.exchange_record_list_item_carnumtext2));
		assertEquals(bought.optString("CardCode"), text(card, R.id.exchange_record_list_item_cardpswdtext2));
		assertEquals(View.VISIBLE, card.findViewById(R.id.rl_cardnum).getVisibility());
		View gift = list.getAdapter().getView(2, null, list);
		assertEquals("红包——注册红包", text(gift, R.id.exchange_record_list_item_styletext));
		assertEquals("+100", text(gift, R.id.exchange_record_list_item_datetext));
		// The card-number block shows only on the purchase row, not on the gift.
		assertEquals(View.GONE, gift.findViewById(R.id.rl_cardnum).getVisibility());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aPassengerBrowsesTheCampaigns() {
		// Only a signed-in role-2 user is needed here, so the returned handle is not kept.
		SignedIn.as(2, "看活动的乘客");
		FragmentActivity host = Screens.host(new PassengerExchangeFragment());
		final ListView list = (ListView) host.findViewById(R.id.exchange_move_list);
		Wait.until(() -> list.getCount() == 2);
		assertEquals("新用户注册即送100积分", text(list.getAdapter().getView(0, null, list), R.id.passenger_exchange_description));
		assertEquals("活动", ((TextView) host.findViewById(R.id.exchange_bar_text)).getText().toString());
	}
}
