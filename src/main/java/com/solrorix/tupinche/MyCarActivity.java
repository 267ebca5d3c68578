/*
 * Read-only view of the signed-in driver's car. onCreate builds the title bar and views, then
 * fetches the driver's details through the shared ride-sharing engine. On success the text fields
 * are filled and any vehicle images are loaded into a paged banner whose height and indicator
 * depend on the image count. The edit button opens EditDriverInfoActivity for a result, and when
 * that screen returns with the matching request code the details are fetched again.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DriverUser;
import collaboration.infrastructure.invokeitems.GetDriverDetail;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.CirclePageIndicator;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.BannerImagesAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MyCarActivity extends BaseActivity implements View.OnClickListener {
	private TextView _textRightBtn;
	private TextView _brand;
	private TextView _motorcycle_type;
	private TextView _license_plate_number;
	private TextView _driving_licence;
	private TextView _travel_licence;

	private ViewPager _imagesView;

	private View container;
	private CirclePageIndicator mIndicator;

	private BannerImagesAdapter mAdapter;
	private ImageView leftBtn;
	private Activity mActivity;
	/**
	 * Request code that links the edit screen's return in onActivityResult to a refresh of the
	 * details.
	 */
	private final int ACTIVITY_RESULT_EDIT_MYCAR_WITH_DATA = 2144;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_car_info);
		mActivity = this;

		setTitleBar();
		initView();
		MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page31));
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);

		_textRightBtn = (TextView) findViewById(R.id.textRightBtn);
		_textRightBtn.setVisibility(View.VISIBLE);
		_textRightBtn.setOnClickListener(this);
		_textRightBtn.setText(getResources().getString(R.string.edit));

		TextView textView = (TextView) findViewById(R.id.activity_title);
		textView.setText(R.string.my_car);
	}

	private void initView() {
		_brand = (TextView) findViewById(R.id.tv_brand);
		_motorcycle_type = (TextView) findViewById(R.id.tv_motorcycle_type);
		_license_plate_number = (TextView) findViewById(R.id.tv_license_plate_number);
		_driving_licence = (TextView) findViewById(R.id.tv_driving_licence);
		_travel_licence = (TextView) findViewById(R.id.tv_travel_licence);

		container = findViewById(R.id.banner_iamges_container);
		_imagesView = (ViewPager) findViewById(R.id.banner_iamges_view);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mAdapter = new BannerImagesAdapter(mActivity,
				DensityUtils.getScreenWidth(mActivity));

		// The fetch starts only after every view is looked up, since initDriverInfo writes into
		// them.
		getDriverDetail();
	}

	private void getDriverDetail() {
		GetDriverDetail getDriverDetail = new GetDriverDetail(
				LoginConfiguration.getCurrentUserId(mActivity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getDriverDetail, 0, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						LoadingView.dismiss();

						GetDriverDetail getDriverDetail = (GetDriverDetail) invokeItem;
						DriverUser result = getDriverDetail.getOutput();
						initDriverInfo(result);
					}

					public void handleFailure(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						// A failure flagged as a cache hit shows the loading view instead of an
						// error; only a non-cache failure dismisses it and shows the
						// network-disabled toast.
						if (cacheHit) {
							LoadingView.show(mActivity, mActivity,
									R.string.loading_view_normal_msg);
						} else {
							LoadingView.dismiss();
							Toast.makeText(
									mActivity,
									getResources().getString(
											R.string.network_disable), Toast.LENGTH_SHORT)
									.show();
						}

					}

				});
	}

	/**
	 * Each text field is set only when its value is non-null, so a missing value leaves whatever
	 * the field already showed, either the layout default or text from an earlier fetch.
	 */
	private void initDriverInfo(DriverUser result) {

		if (result.brandName != null) {
			_brand.setText(result.brandName);
		}

		if (result.carModel != null) {
			_motorcycle_type.setText(result.carModel);
		}

		if (result.plateNumber != null) {
			_license_plate_number.setText(result.plateNumber);
		}
		if (result.driveLicence != null) {
			_driving_licence.setText(result.driveLicence);
		}
		if (result.vehicleLicence != null) {
			_travel_licence.setText(result.vehicleLicence);
		}

		// Images are copied into a fresh list before going to the adapter; when the image list is
		// null the banner is left as it was.
		if (result.images != null) {
			ArrayList<Guid> images = new ArrayList<Guid>();
			for (int i = 0; i < result.images.size(); i++) {
				images.add(result.images.get(i));
			}

			mAdapter.setData(images);
			this.setImagesViewAdapter(mAdapter);
		}

	}

	/**
	 * Banner sizing: with 3 images the container becomes 240dp tall and the dots show; with 1
	 * image it is still 240dp but the dots are hidden; with 0 the height is set to 0 so the empty
	 * banner takes no space.
	 */
	public void setImagesViewAdapter(PagerAdapter mImagesAdapter) {
		_imagesView.setAdapter(mImagesAdapter);
		mIndicator.setViewPager(_imagesView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container
				.getLayoutParams();
		int count = mImagesAdapter.getCount();
		if (mImagesAdapter != null && count > 0) {
			layoutParams.height = DensityUtils.dp2px(240f);
			container.setLayoutParams(layoutParams);

			if (count == 1) {
				mIndicator.setVisibility(View.GONE);
			} else {
				mIndicator.setVisibility(View.VISIBLE);
			}
		} else {
			layoutParams.height = 0;
		}
		container.setLayoutParams(layoutParams);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so returning from the edit screen by any route triggers
		// a refresh.
		if (requestCode == ACTIVITY_RESULT_EDIT_MYCAR_WITH_DATA) {
			getDriverDetail();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == _textRightBtn) {
			Intent intent = new Intent(mActivity, EditDriverInfoActivity.class);
			intent.putExtra("MyselfUI", true);
			startActivityForResult(intent,
					ACTIVITY_RESULT_EDIT_MYCAR_WITH_DATA);

		} else if (v == leftBtn) {
			// RESULT_OK is set before finishing so the screen that opened this one receives a
			// result on back.
			setResult(RESULT_OK);
			finish();
		}

	}
}
