/*
 * Shows the current user's redemption history in a list. In onCreate, setTitleBar binds the list
 * and the bar controls, then the adapter is attached and loadExchangeRecord fetches the records
 * asynchronously. On success the adapter gets the records, and a blank-state text appears only
 * when there are none. On failure either the loading overlay or a network toast is shown,
 * depending on whether the engine reports a cache.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.CarExchangeRecordAdapter;
import com.solrorix.tupinche.exchange.invokeitem.GetExchangeRecordDetail;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;
import com.umeng.analytics.MobclickAgent;

public class ExchangeRecordActivity extends BaseActivity {
	
	private ListView  listView;
	private CarExchangeRecordAdapter carExchangeRecordAdapter;
	private ImageView backview;
	private TextView exchange_bar_righttext;
	private Activity mActivity;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_exchange_record);
		mActivity = this;
		// setTitleBar also assigns listView, so it must run before the adapter is set on the list.
		setTitleBar();
		textView = (TextView)findViewById(R.id.blank_exchange_record_text);
		carExchangeRecordAdapter = new CarExchangeRecordAdapter(mActivity);
		listView.setAdapter(carExchangeRecordAdapter);
		TimeUtility.initialize(mActivity);
		MobclickAgent.onEvent(this,this.getString(R.string.Key_UMEvent_Page29));
		loadExchangeRecord(mActivity);
	}
	
	private void setTitleBar() {
		
		listView = (ListView) findViewById(R.id.exchange_record_list);
		
		backview=(ImageView) findViewById(R.id.exchange_bar_imageview);
		backview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				ExchangeRecordActivity.this.finish();
			}

		});
		exchange_bar_righttext=(TextView)findViewById(R.id.exchange_bar_righttext);
		exchange_bar_righttext.setVisibility(View.GONE);
	}
	
	private void loadExchangeRecord(Context context) {

		GetExchangeRecordDetail item = new GetExchangeRecordDetail(
				LoginConfiguration.getCurrentUserId(context));
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 0,
				true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						GetExchangeRecordDetail.ExchangeResponse response = ((GetExchangeRecordDetail) item)
								.getOutput();
						
						carExchangeRecordAdapter.setData(response.getCarExchangdate());
						// An empty list shows the blank-record text and any other size hides it.
						// With three records, for example, the text is gone and the list shows
						// them.
						if (response.getCarExchangdate().size()>0) {
							textView.setVisibility(View.GONE);
						}else{
							textView.setVisibility(View.VISIBLE);
						}
						// This dismiss also removes the overlay that the cached failure branch may
						// have shown.
						LoadingView.dismiss();
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						// When isCache is true, the failure shows the loading overlay instead of
						// an error. When isCache is false, the overlay is dismissed and a network
						// toast is shown.
						if (isCache) {
							LoadingView.show(mActivity, mActivity,
									R.string.loading_view_normal_msg);
						} else {
							LoadingView.dismiss();
							Toast.makeText(
									mActivity,
									mActivity.getResources().getString(
											R.string.network_disable),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}



}
