/*
 * Shows one redeemable item handed over by the caller and lets the user spend points on it.
 * onCreate copies the parcelable item from the intent extras into fields and fills the views from
 * them. The button handler then checks the locally stored point balance against the item's cost
 * before it posts a redemption request. The asynchronous reply's code is mapped to a toast, and on
 * success the activity returns RESULT_OK and finishes so the caller can refresh. getBundleData has
 * to run before init, because init reads Description and imageURL.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;
import com.solrorix.tupinche.exchange.invokeitem.PostExchangePoint;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ExchangeDetailActivity extends Activity{
	
	private ImageView backview;
	private TextView righttext;
	private TextView bartext;
	private ImageView exchange_details_image;
	private TextView exchange_details_text;
	private String Description;
	private String imageURL;
	private String Redeemcode;
	private String RedeemName;
	private int RedeemPoints;
	private CarExchangdate carExchangdate;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.exchange_details);
		getBundleData();
		init();
		MobclickAgent.onEvent(this,this.getString(R.string.Key_UMEvent_Page28));
		
		findViewById(R.id.exchange_details_batton).setOnClickListener(new View.OnClickListener(){

			
			@Override
			public void onClick(View view) {
				// An empty stored balance makes the tap do nothing at all, with no message;
				// without this check Integer.parseInt would throw on the empty string.
				if (TextUtils.isEmpty(LoginConfiguration
						.getUserPoint(ExchangeDetailActivity.this))) {
					return;
				}
				MobclickAgent.onEvent(ExchangeDetailActivity.this,
						ExchangeDetailActivity.this.getString(R.string.Key_UMEvent_Button30));
				int num = Integer.parseInt(LoginConfiguration
						.getUserPoint(ExchangeDetailActivity.this))
						- RedeemPoints;
				// A balance of 500 against an item costing 500 gives num 0, which is enough, so
				// the request is sent.
				if (num >= 0) {
					postExchangePoint();
				}else{
					Toast.makeText(ExchangeDetailActivity.this,
							R.string.prompt_point_not_enough,
							Toast.LENGTH_SHORT).show();
				}
				
			
		
			}
			
		});
	}
	
	private void getBundleData() {
		// The key must match the one ExchangeFragment uses when it puts the tapped list item into
		// the bundle.
		carExchangdate = getIntent().getExtras().getParcelable("carExchangdate");
		Description=carExchangdate.getDescription();
		imageURL=carExchangdate.getImageURL();
		Redeemcode=carExchangdate.getRedeemCode();
		RedeemName=carExchangdate.getRedeemName();
		RedeemPoints=carExchangdate.getRedeemPoints();
	
	}


	private void init() {
		bartext = (TextView) findViewById(R.id.exchange_bar_text);
		bartext.setText(R.string.exchangedetail);
		
		righttext = (TextView) findViewById(R.id.exchange_bar_righttext);
		righttext.setVisibility(View.GONE);
		
		exchange_details_text = (TextView) findViewById(R.id.exchange_details_text);
		exchange_details_text.setText(Description);
		
		backview=(ImageView) findViewById(R.id.exchange_bar_imageview);
		
		backview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				ExchangeDetailActivity.this.finish();
			}

		});
		exchange_details_image=(ImageView)findViewById(R.id.exchange_details_image);
		BOImageLoader.getInstance().DisplayImage(imageURL, exchange_details_image);
	}
	private void postExchangePoint(){
		// The loading overlay shown here is dismissed in both callbacks, on success and on
		// failure.
		LoadingView.show(this, this, R.string.text_exchanging_info);
		PostExchangePoint item = new PostExchangePoint(Redeemcode,LoginConfiguration.getCurrentUserId(this),RedeemPoints);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The JSON content type is set on the shared engine returned by MainApplication, not on
		// the request item itself.
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				HttpInvokeItem.HttpInvokeItemStandardOutput response = ((PostExchangePoint) item).getOutput();
				// The response code is cast to int before the switch. -3 reuses the local "not
				// enough points" message, -2 has its own failure text, 0 and 1 both count as
				// success, and any other value falls to the generic failure toast.
				switch ((int)response.code) {
				case -3:
					Toast.makeText(ExchangeDetailActivity.this, R.string.prompt_point_not_enough, Toast.LENGTH_SHORT).show();
					break;

				case -2:
					Toast.makeText(ExchangeDetailActivity.this, R.string.text_exchange_failed_close, Toast.LENGTH_SHORT).show();
					break;
				case 1:
				case 0:
					Toast.makeText(ExchangeDetailActivity.this, R.string.text_exchange_succeed_info, Toast.LENGTH_SHORT).show();
					// ExchangeFragment.onActivityResult checks for RESULT_OK before it reloads the
					// balance and the list, so only the success branch triggers that refresh.
					setResult(RESULT_OK);
					finish();
					break;
				default:
					Toast.makeText(ExchangeDetailActivity.this, R.string.text_exchange_failure_info, Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				// Only the overlay is dismissed and the screen stays open, so the user can tap the
				// button again.
				Toast.makeText(ExchangeDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
			}
		});

	}

}
