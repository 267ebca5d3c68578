/*
 * Read-only list of trips for the user whose Guid arrives in the "userId" extra, loaded once in
 * onCreate through GetDriverTripsByStatus. The title bar shows only the second left button, and
 * that button closes the screen. A failure reported as a cache read shows the loading view; any
 * other failure dismisses it and shows a network toast.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.JourneyAdapter;
import com.solrorix.tupinche.journey.invokeitem.GetDriverTripsByStatus;
import com.umeng.analytics.MobclickAgent;

public class DriverJourneyActivity extends BaseActivity implements View.OnClickListener {

	private ListView list;
	private JourneyAdapter mAdapter;
	private ImageView leftBtn;
	private ImageView secondLeftBtn;
	private ImageView rightBtn;
	private Activity _activity;
	private Guid creatorUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_driver_journey);
		_activity = this;
		// Passed straight to the request; getSerializableExtra gives null when the extra is
		// absent.
		creatorUserId = (Guid) getIntent().getSerializableExtra("userId");
		setTitleBar();
		initView();
		MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page12));
		loadHistoryTrips();
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		// The usual left button is hidden, and the second left button acts as back.
		leftBtn.setVisibility(View.GONE);
		secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
		secondLeftBtn.setVisibility(View.VISIBLE);
		secondLeftBtn.setOnClickListener(this);
		rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
		rightBtn.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(R.string.driver_route);
	}

	private void initView() {

		list = (ListView) findViewById(R.id.journey_list);
		mAdapter = new JourneyAdapter(_activity, false);
		list.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v == secondLeftBtn)
			finish();
	}

	private void loadHistoryTrips() {
		GetDriverTripsByStatus histroyTrip = new GetDriverTripsByStatus(creatorUserId);
		MainApplication.getRideSharingEngineInstance().invokeAsync(histroyTrip, 0, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				GetDriverTripsByStatus success = (GetDriverTripsByStatus) item;
				GetDriverTripsByStatus.TripsResponse tripResponse = success.getOutput();
				// Replaces the adapter's rows with the returned trips before the loading view is
				// dismissed.
				mAdapter.setData(tripResponse.getTrips());
				LoadingView.dismiss();
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A cache-read failure shows the loading view instead of an error toast.
				if (isCache) {
					LoadingView.show(_activity, _activity);
				}
				else {
					LoadingView.dismiss();
					Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
