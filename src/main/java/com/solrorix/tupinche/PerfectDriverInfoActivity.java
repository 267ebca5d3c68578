/*
 * Driver-info form that reuses the fields and layout of EditDriverInfoActivity. It adds a skip
 * button that goes straight to MainActivity, requires every text field and at least one image
 * before submitting, and sends the form as an UpdateDriverDetail request. A success code records
 * locally that the driver info exists and then moves on to MainActivity.
 */
package com.solrorix.tupinche;

import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.invokeitems.UpdateDriverDetail;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.HashMap;

public class PerfectDriverInfoActivity extends EditDriverInfoActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListener();
	}

	/**
	 * Reuses the parent's right title button as a skip button; skipping leaves the local
	 * driver-info flag unset, since only a successful update sets it.
	 */
	public void setListener() {
		rightBtn = (TextView) findViewById(R.id.textRightBtn);
		rightBtn.setText(R.string.skip);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setIntent();
			}
		});
	}

	/**
	 * Finishing after starting MainActivity removes this form from the back stack, so pressing
	 * back does not return to it.
	 */
	public void setIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public void onClick(View v) {
		// The parent's click handling runs first for every view. The checks below apply only to
		// the finish button and stop at the first empty entry, in order: brand, type, plate,
		// driving licence, vehicle licence, then images.
		super.onClick(v);
		if (v == finish) {
			if (TextUtils.isEmpty(brand.getText().toString())) {
				Toast.makeText(this, R.string.prompt_input_brand, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(motorcycleType.getText().toString())) {
				Toast.makeText(this, R.string.prompt_input_type, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(licenselateNumber.getText().toString())) {
				Toast.makeText(this, R.string.prompt_input_plate_number, Toast.LENGTH_SHORT)
						.show();
			} else if (TextUtils.isEmpty(drivingicence.getText().toString())) {
				Toast.makeText(this, R.string.prompt_input_driver_license, Toast.LENGTH_SHORT)
						.show();
			} else if (TextUtils.isEmpty(travelicence.getText().toString())) {
				Toast.makeText(this, R.string.prompt_input_vehicle_license, Toast.LENGTH_SHORT)
						.show();
			} else if (imageIds == null || imageIds.size() == 0) {
				Toast.makeText(this, R.string.prompt_select_vehicle_iamge, Toast.LENGTH_SHORT)
						.show();
			} else {
				updateUserInfo();
			}
		}

	}

	@Override
	public void updateUserInfo() {
		LoadingView.show(this, this, R.string.text_submitting_info);

		UpdateDriverDetail getDriverDetail = new UpdateDriverDetail(
				initDriverUser());

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getDriverDetail, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						LoadingView.dismiss();

						UpdateDriverDetail updateDriverDetail = (UpdateDriverDetail) invokeItem;
						UpdateDriverDetail.UpdateDriverDetailResult result = updateDriverDetail
								.getOutput();
						// Codes 0 and 1 both count as success; any other code keeps the user on
						// this form with a failure toast.
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(PerfectDriverInfoActivity.this,
									R.string.update_personal_info_succeed,
									Toast.LENGTH_SHORT).show();
							LoginConfiguration.setIsHasDriverInfo(
									PerfectDriverInfoActivity.this, true);
							setIntent();
						} else {
							Toast.makeText(PerfectDriverInfoActivity.this,
									R.string.update_personal_info_failed, Toast.LENGTH_SHORT).show();
						}

					}

					// A transport failure only reports the error; the form keeps its entries, so
					// submitting again resends the same data.
					public void handleFailure(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						LoadingView.dismiss();
						Toast.makeText(PerfectDriverInfoActivity.this,
								R.string.network_disable, Toast.LENGTH_SHORT).show();

					}

				});
	}

}
