/*
 * Shows the current user's passenger trips in a list, switched between confirmed and contacted
 * trips by a two-button segmented control. Each switch, each onStart and each refreshData call
 * goes through loadPassengerTrips. That method shows a loading view, fetches asynchronously
 * through the app's ride-sharing engine and hands the result to the adapter. The field
 * selectedPassengerDataType records the latest requested type, so a late response for an earlier
 * type is dropped. Tapping a row opens the trip detail screen with the Trip as a parcelable, and
 * the two title-bar buttons open trip history and trip search.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.SegmentedRadioGroup;

import com.solrorix.tupinche.JourneyHistoryActivity;
import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.adapter.PassengerJourneyAdapter;
import com.solrorix.tupinche.journey.datamodel.PassengerDataType;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.GetPassengerTrips;
import com.solrorix.tupinche.utils.TimeUtility;
import com.umeng.analytics.MobclickAgent;

public class PassengerJourneyFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach, which runs before onCreateView, so the view setup, the listeners and the
	 * HTTP callbacks can all use it as a Context.
	 */
	private Activity _activity;
	private View view;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private ListView list;
	private PassengerJourneyAdapter mAdapter;
	private SegmentedRadioGroup segmentedControl;
	private TextView textView;
	/**
	 * Type of the most recent request; each loadPassengerTrips callback compares its own type with
	 * this one to discard stale responses.
	 */
	private PassengerDataType selectedPassengerDataType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.fragment_passenger_journey, null);
		leftBtn = (ImageView) view.findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageView) view.findViewById(R.id.imageRightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		
		
		segmentedControl = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
		segmentedControl.changeButtonsImages(PickFriendsType.iTask);
		segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Only this group is handled: button_one maps to confirmed trips and button_two to
				// contacted trips, the same mapping that onStart and refreshData use.
				if (group == segmentedControl) {
					if (checkedId == R.id.button_one) {
						loadPassengerTrips(PassengerDataType.confirmed);
					} else if (checkedId == R.id.button_two) {
						loadPassengerTrips(PassengerDataType.contacted);
					}
				} 
			}
		});
		list = (ListView) view.findViewById(R.id.journey_list);
		textView = (TextView) view.findViewById(R.id.blank_route_text);
		TimeUtility.initialize(_activity);
		MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page14));
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is created here, and onStart, which starts the first load, runs after
		// onViewCreated, so mAdapter already exists when a response arrives.
		mAdapter = new PassengerJourneyAdapter(_activity,this,false);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(_activity,PassengerJourneyDetailActivity.class);
				Bundle bundle = new Bundle();
				// The row's adapter item is cast to Trip and passed under the key "trip" for
				// PassengerJourneyDetailActivity to read.
				bundle.putParcelable("trip", (Trip)parent.getAdapter().getItem(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start, so coming back from the detail, history or search screens
		// refreshes the list; if neither button is checked, nothing is loaded.
		if (segmentedControl.getCheckedRadioButtonId() == R.id.button_one) {
			loadPassengerTrips(PassengerDataType.confirmed);
		} else if(segmentedControl.getCheckedRadioButtonId() == R.id.button_two){
			loadPassengerTrips(PassengerDataType.contacted);
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page start here and page end in onPause are paired under the class name for the
		// analytics agent.
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
	}
	
	
	
	
	private void loadPassengerTrips(PassengerDataType passengerDataType) {
		LoadingView.show(_activity, _activity);
		// The requested type is captured in a final local so each callback knows which request it
		// belongs to, while selectedPassengerDataType is overwritten by later calls. Example:
		// tapping button_one and then button_two makes a late confirmed response see contacted as
		// selected, so it is ignored and the loading view stays up until the contacted response is
		// handled.
		final PassengerDataType currentPassengerDataType = passengerDataType;
		selectedPassengerDataType = passengerDataType;
		final GetPassengerTrips getTrips = new GetPassengerTrips(LoginConfiguration.getCurrentUserId(_activity), passengerDataType);
		MainApplication.getRideSharingEngineInstance().invokeAsync(getTrips, 0, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean cacheHit) {
						
						// Only a response whose type matches the most recently requested type
						// updates the list and dismisses the loading view.
						if (currentPassengerDataType == selectedPassengerDataType) {
							LoadingView.dismiss();
							GetPassengerTrips.TripsResponse response = getTrips
									.getOutput();
							mAdapter.setData(response.getTrips());
							// An empty result shows the blank-route text in place of an empty
							// list.
							if (response.getTrips().size() > 0) {
								textView.setVisibility(View.GONE);
							} else {
								textView.setVisibility(View.VISIBLE);
							}
						}

					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean cacheHit) {

						// Failures are shown only while the fragment is attached, which
						// getResources needs, and not for cache hits; otherwise the loading view
						// is not dismissed here.
						if (PassengerJourneyFragment.this
								.isAdded() && !cacheHit) {
							LoadingView.dismiss();

							Toast.makeText(
									_activity,
									PassengerJourneyFragment.this
											.getResources()
											.getString(
													R.string.network_disable),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	
	@Override
	public void onClick(View view) {
		// The left button opens journey history with isFromDriver set to false, and the right
		// button opens journey search; each logs its own analytics event first.
		if (view == leftBtn) {
			MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button19));
			Intent intent = new Intent(_activity, JourneyHistoryActivity.class);
			intent.putExtra("isFromDriver", false);
			startActivity(intent);
		} else if (view == rightBtn){
			MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button21));
			Intent intent = new Intent(_activity, JourneySearchActivity.class);
			startActivity(intent);
		} 
		
	}

	/**
	 * Public entry for reloading the currently selected segment, with the same button-to-type
	 * mapping as onStart.
	 */
	public void refreshData(){
		if (segmentedControl.getCheckedRadioButtonId() == R.id.button_one) {
			loadPassengerTrips(PassengerDataType.confirmed);
		} else if(segmentedControl.getCheckedRadioButtonId() == R.id.button_two){
			loadPassengerTrips(PassengerDataType.contacted);
		}	
	}
}
