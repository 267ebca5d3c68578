/*
 * Lists the items that can be redeemed, together with the user's current point balance. Loading is
 * chained: getUserDetail fetches the user, stores and shows the balance, and only on success calls
 * getExchangedate. getExchangedate fills the adapter and swaps the blank layout for the list.
 * Tapping an item starts ExchangeDetailActivity for a result, and a RESULT_OK return runs the
 * whole chain again so the new balance appears. _hostActivity is set in onAttach, and onCreateView
 * and later callbacks depend on it already being there.
 */
package com.solrorix.tupinche;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.adapter.CarExchangeAdapter;
import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;
import com.solrorix.tupinche.exchange.invokeitem.GetExchangeDetail;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("NewApi")
public class ExchangeFragment extends Fragment{
	private ProgressBar 			progress;
	private RelativeLayout 			exchangeLayout;
	private RelativeLayout 			exchangeBlankLayout;
	private ListView 				list;
	private View 					view;
	private TextView 				myCurrentpoint;
	/**
	 * Used as the Context everywhere in this fragment. It is assigned in onAttach, which the
	 * fragment lifecycle calls before onCreateView.
	 */
	private Activity 				_hostActivity;
	
	private TextView 				exchange_bar_text;
	private TextView 				exchange_bar_righttext;
	private ImageView 				exchange_bar_imageview;
	private CarExchangeAdapter 		carExchangeAdapter;
	/**
	 * Matched in onActivityResult so that only returns from ExchangeDetailActivity trigger a
	 * reload.
	 */
	private final int 				ACTIVITY_REQUEST_EXCHANGE_DETAIL_CODE = 1625;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view  = inflater.inflate(R.layout.activity_exchange, null);
		
		list  = (ListView)view.findViewById(R.id.exchange_list);
		
		exchangeLayout = (RelativeLayout)view.findViewById(R.id.exchange_layout);
		
		exchangeBlankLayout = (RelativeLayout)view.findViewById(R.id.exchange_blank_layout);
		progress = (ProgressBar)view.findViewById(R.id.progress);
		// The list stays hidden and the blank layout shows until getExchangedate succeeds; nothing
		// else switches them back.
		exchangeLayout.setVisibility(View.GONE);
		
		exchangeBlankLayout.setVisibility(View.VISIBLE);
		
		myCurrentpoint = (TextView)view.findViewById(R.id.exchange_list_item_text2);
		exchange_bar_text = (TextView)view.findViewById(R.id.exchange_bar_text);
		exchange_bar_text.setText(R.string.exchange);
		exchange_bar_righttext = (TextView)view.findViewById(R.id.exchange_bar_righttext);
		// The right-hand bar text opens the redemption history screen.
		exchange_bar_righttext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(_hostActivity, ExchangeRecordActivity.class);
				startActivity(intent);
			}
		});
		exchange_bar_imageview = (ImageView)view.findViewById(R.id.exchange_bar_imageview);
		exchange_bar_imageview.setVisibility(View.GONE);
		TimeUtility.initialize(_hostActivity);
		

		MobclickAgent.onEvent(_hostActivity,this.getString(R.string.Key_UMEvent_Page27));
		return view;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		carExchangeAdapter = new CarExchangeAdapter(_hostActivity);
		list.setAdapter(carExchangeAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(_hostActivity, ExchangeDetailActivity.class);
				Bundle bundle = new Bundle();
				// The adapter's items are cast to CarExchangdate, and the "carExchangdate" key is
				// the one ExchangeDetailActivity reads in getBundleData.
				bundle.putParcelable("carExchangdate", (CarExchangdate)parent.getAdapter().getItem(position));
				intent.putExtras(bundle);
				// Started from the fragment rather than the host activity, so the result is
				// delivered to this fragment's onActivityResult.
				startActivityForResult(intent,ACTIVITY_REQUEST_EXCHANGE_DETAIL_CODE);

			}
		});
		// The first load starts only after the adapter is attached, because getExchangedate writes
		// into carExchangeAdapter.
		getUserDetail();
		
		
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_hostActivity = activity;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions are required. A back press out of the detail screen leaves the result
		// code unset, so nothing is reloaded.
		if(resultCode == Activity.RESULT_OK && requestCode==ACTIVITY_REQUEST_EXCHANGE_DETAIL_CODE){
			getUserDetail();
		}
	}
	

	private void getUserDetail(){
		GetUserDetail item = new GetUserDetail(LoginConfiguration.getCurrentUserId(_hostActivity));
  		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {
  			
  			@Override
  			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
  				DirectoryUser user = ((GetUserDetail)item).getOutput();
  				// The balance is saved as a string, which ExchangeDetailActivity later parses and
  				// compares with the item cost. For example, a point value of 1200 is stored and
  				// shown as "1200".
  				LoginConfiguration.setUserPoint(_hostActivity,user.point+"");
  				myCurrentpoint.setText(user.point+"");
  				// The item list is requested only after the balance has loaded. If the user
  				// request fails, the blank layout stays up with a network toast.
  				getExchangedate();

  			}
  			
  			@Override
  			public void handleFailure(HttpInvokeItem item, boolean isCache) {
  				// Only the progress bar is hidden; the blank layout stays visible because nothing
  				// was loaded.
  				progress.setVisibility(View.GONE);
  				Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
  			}
  		});
	}
	private void getExchangedate(){
		GetExchangeDetail item = new GetExchangeDetail();

		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				GetExchangeDetail.ExchangeResponse detail = ((GetExchangeDetail)item).getOutput();
				// Once the adapter has the items, the list layout replaces the blank one.
				carExchangeAdapter.setData(detail.getCarExchangdate());
				exchangeLayout.setVisibility(View.VISIBLE);
				exchangeBlankLayout.setVisibility(View.GONE);
					
			}
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				progress.setVisibility(View.GONE);
				Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
		
			}
		});
	}



	
	

}
