/*
 * Shows the signed-in user's past trips in a list, in driver or passenger mode chosen by the
 * "isFromDriver" intent extra. onCreate reads that flag, sets up the title bar, builds the
 * matching adapter, then starts an asynchronous GetHistoryTrips request whose success callback
 * fills that same adapter. The flag is shared state: initView creates only one of the two
 * adapters, so the request callback and the row click must branch on the same flag to reach the
 * adapter that exists. Tapping a row opens the driver or passenger detail screen with the chosen
 * Trip.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.JourneyAdapter;
import com.solrorix.tupinche.adapter.PassengerJourneyAdapter;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.GetHistoryTrips;
import com.solrorix.tupinche.passenger.PassengerJourneyDetailActivity;
import com.umeng.analytics.MobclickAgent;

public class JourneyHistoryActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView leftBtn;
    private ImageView secondLeftBtn;
    private ImageView rightBtn;

    private ListView list;
    private JourneyAdapter mAdapter;
    private PassengerJourneyAdapter _mAdapter;
    private Activity _activity;
    private boolean isFromDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_driver_journey);

        _activity = this;
        // Defaults to driver mode when the extra is absent; it must be read before initView and
        // loadHistoryTrips because both branch on it.
        isFromDriver = getIntent().getBooleanExtra("isFromDriver", true);

        this.setTitleBar();

        this.initView();

        // Runs after initView so the adapter exists by the time the callback calls setData.
        this.loadHistoryTrips();
        
        // Each mode reports its own analytics page event.
        if(isFromDriver) {
        	MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page18));
        } else {
        	MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page6));
        }

    }

    /**
     * Only the second-left image is shown, acting as the back button: it registers this activity
     * as listener and onClick finishes the screen.
     */
    public void setTitleBar()
    {
        leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
        leftBtn.setVisibility(View.GONE);

        this.secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
        secondLeftBtn.setVisibility(View.VISIBLE);
        secondLeftBtn.setOnClickListener(this);

        rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
        rightBtn.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.activity_title)).setText(R.string.history);
    }

    private void initView()
    {
        list = (ListView) findViewById(R.id.journey_list);
        
        // Only one adapter is created; the other field stays null for the life of the activity.
        if(isFromDriver) {
        	mAdapter = new JourneyAdapter(_activity, true);
        	list.setAdapter(mAdapter);
        } else {
        	_mAdapter = new PassengerJourneyAdapter(_activity, true);
        	list.setAdapter(_mAdapter);
        }
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	Intent intent;
            	if(isFromDriver) {
            		intent = new Intent(_activity, DriverJourneyDetailActivity.class);;
            	} else {
            		intent = new Intent(_activity, PassengerJourneyDetailActivity.class);;
            	}
            	
                Bundle bundle = new Bundle();
                // The item is read back through whichever adapter is attached, so the same lookup
                // serves both modes, and the cast expects each row to hold a Trip.
                Trip trip = (Trip) parent.getAdapter().getItem(position);
                bundle.putParcelable("trip", trip);
                // Tells the detail screen it was opened from the history list.
                intent.putExtra("isHistoryActivity", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Matches by identity against the title bar button stored in setTitleBar.
        if (v == this.secondLeftBtn)
        {
            finish();
        }
    }

    private void loadHistoryTrips()
    {
    	// The request is keyed on the current user id and the same mode flag, so the server result
    	// matches the adapter type.
    	final GetHistoryTrips getTrips = new GetHistoryTrips(LoginConfiguration.getCurrentUserId(_activity), isFromDriver);
        MainApplication.getRideSharingEngineInstance().invokeAsync(getTrips, 0, true, new HttpEngineCallback()
        {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache)
            {
                GetHistoryTrips.HistoryTripsResponse response = ((GetHistoryTrips) item).getOutput();
                if(isFromDriver) {
                	mAdapter.setData(response.getTrips());
                } else {
                	_mAdapter.setData(response.getTrips());
                }

                LoadingView.dismiss();
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache)
            {
                // A cache failure shows the loading view instead of closing it; only a non-cache
                // failure dismisses it and shows the network toast.
                if (isCache)
                {
                    LoadingView.show(_activity, _activity);
                }
                else
                {
                    LoadingView.dismiss();
                    Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();

                }
            }
        });

    }
}
