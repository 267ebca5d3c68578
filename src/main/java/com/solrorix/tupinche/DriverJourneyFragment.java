/*
 * Tab fragment that lists the signed-in driver's trips. The list is reloaded on every onStart,
 * when the detail or upload screen returns RESULT_OK, and whenever notification 530 fires while
 * the fragment is attached. Each successful load fills the adapter, toggles the empty-state text
 * and tells the static NotifyTabBarListener whether any trip has pending requests. The left button
 * opens the trip history. The right button opens UploadDriverJourneyActivity, going through a
 * prompt dialog first when no driver info is on file. setNotifyTabBarCallback has to be called
 * before the first load succeeds, since notifyTabBar uses the listener without a check.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.JourneyAdapter;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.GetDriverTrips;
import com.solrorix.tupinche.utils.TimeUtility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DriverJourneyFragment extends Fragment implements View.OnClickListener {

	private View view;
	private ListView list;
	private TextView textView;
	private JourneyAdapter mAdapter;
	/**
	 * Set in onAttach, which runs before onCreateView, so the view setup below can already use it.
	 */
	private Activity _activity;

	private ImageView leftBtn;
	private ImageView rightBtn;

	private final int ACTIVITY_REQUEST_POST_ADRESS = 1458;
	private final int ACTIVITY_JOURNEY_DETAIL_CODE = 2021;

	/**
	 * Static, so one listener is shared by every instance of this fragment; it is set through
	 * setNotifyTabBarCallback.
	 */
	protected static NotifyTabBarListener notifyTabBarListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_driver_journey, null);
		leftBtn = (ImageView) view.findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageView) view.findViewById(R.id.imageRightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		TextView title = (TextView) view.findViewById(R.id.activity_title);
		title.setText(R.string.journey);

		textView = (TextView) view.findViewById(R.id.blank_route_text);
		list = (ListView) view.findViewById(R.id.journey_list);
		TimeUtility.initialize(_activity);
		MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page23));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created here, which is before onStart triggers the first loadDriverTrips that calls
		// setData on it.
		mAdapter = new JourneyAdapter(_activity, false);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(_activity, DriverJourneyDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("trip", (Trip) parent.getAdapter().getItem(position));
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_JOURNEY_DETAIL_CODE);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads each time the fragment starts, including when it comes back from another
		// activity.
		loadDriverTrips();
	}

	/**
	 * Registered under key 530 in onAttach and removed in onDetach, so a refresh notice only
	 * reaches this fragment while it is attached.
	 */
	private Observer observerRefreshTrip = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			loadDriverTrips();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
		NotificationCenter.getInstance().addObserver(530, observerRefreshTrip);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		NotificationCenter.getInstance().removeObserver(530, observerRefreshTrip);
	}

	private void loadDriverTrips() {
		LoadingView.show(_activity, _activity);
		GetDriverTrips requestItem = new GetDriverTrips(LoginConfiguration.getCurrentUserId(_activity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(requestItem, 0, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				GetDriverTrips success = (GetDriverTrips) item;
				GetDriverTrips.TripsResponse tripResponse = success.getOutput();
				mAdapter.setData(tripResponse.getTrips());
				notifyTabBar(tripResponse.getTrips());
				// An empty list shows the blank-route text in place of the rows.
				if (tripResponse.getTrips().size() > 0) {
					textView.setVisibility(View.GONE);
				}
				else {
					textView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Checks isAdded first, because getResources needs an attached fragment. A
				// cache-read failure leaves the loading view on screen.
				if (DriverJourneyFragment.this.isAdded()) {
					if (!isCache) {
						LoadingView.dismiss();
						Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Always sends false first, then true at most once, for the first trip with a request count
	 * above zero. For example, counts 0, 2, 1 send false and then true, and all zeros send only
	 * false.
	 */
	private void notifyTabBar(ArrayList<Trip> trips) {
		notifyTabBarListener.notifyTabBar(false);
		for (Trip trip : trips) {
			if (trip.getRequestUserCount() > 0) {
				notifyTabBarListener.notifyTabBar(true);
				break;
			}
		}

	}

	public static void setNotifyTabBarCallback(NotifyTabBarListener notifyTabBarcallback) {
		DriverJourneyFragment.notifyTabBarListener = notifyTabBarcallback;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from either the upload screen or the detail screen triggers a reload.
		if (resultCode == Activity.RESULT_OK && (requestCode == ACTIVITY_REQUEST_POST_ADRESS || requestCode == ACTIVITY_JOURNEY_DETAIL_CODE)) {
			loadDriverTrips();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			Intent intent = new Intent(_activity, JourneyHistoryActivity.class);
			intent.putExtra("isFromDriver", true);
			_activity.startActivity(intent);
		}
		else if (v == rightBtn) {
			// Without driver info the dialog comes first. Its confirm button opens the same upload
			// screen with the same request code, so the result is handled the same way.
			if (!LoginConfiguration.getIsHasDriverInfo(_activity)) {
				new AlertDialog.Builder(_activity).setTitle(getResources().getString(R.string.dialog_perfect_info_title))
						.setMessage(getResources().getString(R.string.dialog_perfect_info_hint))
						.setPositiveButton(getResources().getString(R.string.dialog_perfect_info_sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(_activity, UploadDriverJourneyActivity.class);
								startActivityForResult(intent, ACTIVITY_REQUEST_POST_ADRESS);
							}
						}).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
			}
			else {
				Intent intent = new Intent(_activity, UploadDriverJourneyActivity.class);
				startActivityForResult(intent, ACTIVITY_REQUEST_POST_ADRESS);
			}
		}
	}

	public interface NotifyTabBarListener {
		public void notifyTabBar(boolean unreadData);
	}

}
