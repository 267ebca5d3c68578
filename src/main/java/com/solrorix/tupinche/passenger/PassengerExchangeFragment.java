/*
 * Shows a list of exchange data for passengers inside a host activity. onCreateView inflates the
 * layout and sets up the header bar. onViewCreated attaches a PassengerCarExchangeAdapter and
 * starts a GetPassengerExchangeData request, and a successful response fills the adapter.
 * _hostActivity is set in onAttach, which runs before onCreateView, so the analytics call, the
 * adapter and the callbacks all have a context.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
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

import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.adapter.PassengerCarExchangeAdapter;
import com.solrorix.tupinche.exchange.invokeitem.GetPassengerExchangeData;
import com.umeng.analytics.MobclickAgent;

public class PassengerExchangeFragment extends Fragment {
    private Activity _hostActivity;
    private View view;
    private ListView list;
    private PassengerCarExchangeAdapter mAdapter;
    private ImageView exchange_bar_imageview;
    private TextView exchange_bar_text;
    private TextView exchange_bar_righttext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The list is looked up in the inflated view and kept in a field, because onViewCreated
        // attaches the adapter to it later.
        view = inflater.inflate(R.layout.exchange_movement, null);
        list = (ListView) view.findViewById(R.id.exchange_move_list);

        exchange_bar_text = (TextView) view.findViewById(R.id.exchange_bar_text);
        exchange_bar_text.setText(R.string.movement);

        exchange_bar_righttext = (TextView) view.findViewById(R.id.exchange_bar_righttext);
        exchange_bar_righttext.setVisibility(View.GONE);

        exchange_bar_imageview = (ImageView) view.findViewById(R.id.exchange_bar_imageview);
        exchange_bar_imageview.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                _hostActivity.finish();
            }
        });
        // The header image, wired above to finish the host activity, is hidden here, so the bar
        // shows only the movement title.
        view.findViewById(R.id.exchange_bar_imageview).setVisibility(View.GONE);

        // _hostActivity is already set here because onAttach runs before onCreateView.
        MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Page16));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created after the view exists, so the success callback always has a list
        // to fill.
        mAdapter = new PassengerCarExchangeAdapter(_hostActivity);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
                    long id) {
            }
        });
        getPassengerCampaign();
    }

    private void getPassengerCampaign() {
        GetPassengerExchangeData getPassengerExchangeData = new GetPassengerExchangeData();
        MainApplication.getRideSharingEngineInstance().invokeAsync(getPassengerExchangeData, 0, true, new HttpEngineCallback(){
            @Override
            public void handleSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                GetPassengerExchangeData.ExchangeResponse result = ((GetPassengerExchangeData)invokeItem).getOutput();
                // Success replaces the adapter data with getCarExchangdate from the response and
                // dismisses the loading view if it is showing.
                mAdapter.setData(result.getCarExchangdate());
                LoadingView.dismiss();
            }
            @Override
            public void handleFailure(HttpInvokeItem invokeItem, boolean isCache) {
                // The loading view is shown only in this path, for a failure reported with isCache
                // true. A failure without it dismisses the view and shows the network_disable
                // toast.
                if(isCache) {
                    LoadingView.show(_hostActivity, _hostActivity, R.string.loading_view_normal_msg);
                } else {
                    LoadingView.dismiss();
                    Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is stored for use as the context by the analytics, the adapter, the loading
        // view and the toasts.
        _hostActivity = activity;
    }
}
