/*
 * Shows trips matching a Trip received under the "trip" extra, one day at a time, and lets the
 * user step that day back or forward. SearchTrips sends PostSearchTrips with the current user id
 * and currentTrip through the engine from MainApplication, then fills PassengerJourneyAdapter on
 * success. It runs on creation, on pull-down and after each day step. The day is held both in
 * currentTrip's start time text and in the todayDate field. The click handlers update the Trip
 * first and then copy it into the field. A text watcher hides the previous-day control whenever
 * the field shows today's date, so the user cannot step back past today with it.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.adapter.PassengerJourneyAdapter;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.PostSearchTrips;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class JourneySearchResultActivity extends BaseActivity implements View.OnClickListener {
    private ImageView rightBtn;
    private ImageView leftBtn;
    private ImageView secondLeftBtn;
    private LinearLayout previousDayLayout;
    private LinearLayout afterDayLayout;
    private EditText todayDate;
    private Activity _activity;
    private PullToRefreshListView list;
    private PassengerJourneyAdapter mAdapter;
    private Trip currentTrip;
    /**
     * sdformat uses yyyy-MM-dd, the form of the day text, and is used for parsing and stepping
     * days. currentDate holds today in that form, captured once in initView and not refreshed
     * later.
     */
    private SimpleDateFormat sdformat;
	private String currentDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_search_result);
        _activity = this;
        // initView and SearchTrips call methods on currentTrip, so the activity needs the "trip"
        // extra to start.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            currentTrip = bundle.getParcelable("trip");
        }
        setTitleBar();
        initView();

        MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page10));
        SearchTrips();
    }

    public void setTitleBar() {
        leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
        leftBtn.setVisibility(View.GONE);

        secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
        secondLeftBtn.setVisibility(View.VISIBLE);
        secondLeftBtn.setOnClickListener(this);

        rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
        rightBtn.setVisibility(View.GONE);

        TextView titleName = (TextView) findViewById(R.id.activity_title);
        titleName.setText(R.string.text_search_result);
    }

    private void initView() {
        previousDayLayout = (LinearLayout) findViewById(R.id.layout_befor_day);
        previousDayLayout.setOnClickListener(this);

        afterDayLayout = (LinearLayout) findViewById(R.id.layout_after_day);
        afterDayLayout.setOnClickListener(this);

        todayDate = (EditText) findViewById(R.id.tody_date);
        todayDate.setText(currentTrip.getStartTimeText());
        mAdapter = new PassengerJourneyAdapter(_activity, false);
        list  = (PullToRefreshListView) findViewById(R.id.search_result_list);
        // Both pull directions are enabled on the list, but only pull-down reloads. It stamps the
        // current time on the last-updated label and then runs SearchTrips again.
        list.setMode(PullToRefreshBase.Mode.BOTH);
        list.setAdapter(mAdapter);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(_activity,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                      | DateUtils.FORMAT_SHOW_DATE
                      | DateUtils.FORMAT_ABBREV_ALL);
             // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                SearchTrips();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent(_activity, PassengerJourneyDetailActivity.class);
                Bundle bundle = new Bundle();
                // The tapped adapter item is cast to Trip and passed on under "trip" to the detail
                // screen.
                bundle.putParcelable("trip", (Trip) parent.getAdapter().getItem(position));
                intent.putExtras(bundle);
                _activity.startActivity(intent);
            }
            
        });
        sdformat = new SimpleDateFormat("yyyy-MM-dd");
		currentDate = sdformat.format(new Date());
		// The initial visibility has to be set here, because the watcher is added afterwards and
		// does not see the setText above.
		if(currentDate.equals(todayDate.getText().toString().trim())){
			// INVISIBLE rather than GONE keeps the control's space, so the date field does not
			// move when it hides.
			previousDayLayout.setVisibility(View.INVISIBLE);
		}else{
			previousDayLayout.setVisibility(View.VISIBLE);
		}
		todayDate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// The same rule is reapplied on every edit, including the setText calls made by
				// the day-step clicks.
				if(currentDate.equals(todayDate.getText().toString().trim())){
					previousDayLayout.setVisibility(View.INVISIBLE);
				}else{
					previousDayLayout.setVisibility(View.VISIBLE);
				}
				
				
			}
		});
    }

    @Override
    public void onClick(View view) {
        if(view == secondLeftBtn) {
           finish();
        }else if(view == previousDayLayout) {
            MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button15));
            // The Trip is updated before the search, because SearchTrips sends currentTrip.
            // Setting the field afterwards fires the watcher that decides whether the previous-day
            // control is shown.
            currentTrip.setStartTimeText(getBeforeDay());
            todayDate.setText(currentTrip.getStartTimeText());
            SearchTrips();
        }else if(view == afterDayLayout) {
            MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button16));
            currentTrip.setStartTimeText(getAfterDay());
            todayDate.setText(currentTrip.getStartTimeText());
            SearchTrips();
        }
    }


	/**
	 * Parses the field, subtracts one day with Calendar and reformats it. Calendar rolls over
	 * month and year, so the first of March becomes the last day of February. If parsing fails,
	 * the Trip's current text is returned and the day does not move.
	 */
	private String getBeforeDay() {
	      
	       Date dd = null;
	       
	       try {
			dd =  sdformat.parse(todayDate.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return currentTrip.getStartTimeText();
		} 
	       Calendar calendar1 = Calendar.getInstance();
	       calendar1.setTime(dd);
	       calendar1.add(Calendar.DAY_OF_MONTH,-1);
	       return sdformat.format(calendar1.getTime());
	}

	/**
	 * Same as getBeforeDay but adds one day. For example, the last day of December becomes the
	 * first of January of the next year, and unparsable text leaves the day unchanged.
	 */
	private String getAfterDay() {
		Date dd = null;

		try {
			dd =  sdformat.parse(todayDate.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return currentTrip.getStartTimeText();
		} 
	       Calendar calendar1 = Calendar.getInstance();
	       calendar1.setTime(dd);
	       calendar1.add(Calendar.DAY_OF_MONTH,+1);
	       return sdformat.format(calendar1.getTime());
	}

	private void SearchTrips(){
        // Old rows are cleared before the request, so results from the previous day are not shown
        // while the new day loads.
        if(mAdapter !=  null){
            mAdapter.resetData();
        }
        PostSearchTrips getTrips = new PostSearchTrips(LoginConfiguration.getCurrentUserId(_activity), currentTrip);
        HashMap<String, String> headers = new HashMap<String, String>();
        // The JSON content type is set on the engine instance from MainApplication before each
        // search, and the loading view is shown until a callback dismisses it.
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);
        LoadingView.show(_activity, _activity);
        MainApplication.getRideSharingEngineInstance().invokeAsync(getTrips, 3, true, new HttpEngineCallback(){
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                PostSearchTrips.TripsResponse result = ((PostSearchTrips)invokeItem).getOutput();
                // Success replaces the list with the response trips and ends both the loading view
                // and any running pull-to-refresh.
                mAdapter.setData(result.getTrips());

                LoadingView.dismiss();
                list.onRefreshComplete();
            }

            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                LoadingView.dismiss();
                // A failure with isCache true only dismisses the loading view. The refresh is
                // ended and the network toast is shown only for a failure that is not from the
                // cache.
                if(!isCache){
                    list.onRefreshComplete();
                    Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }});
    }
}
