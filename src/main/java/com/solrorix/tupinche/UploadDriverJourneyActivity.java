/*
 * Collects a driver's journey and publishes it to the ride-sharing service. Start and end
 * addresses come back as Address parcelables from the picker activities. Once both are set,
 * GetPrice asks the service for a price and a distance and writes them into the form. The time
 * picker fills optionTime, and when the first date cell is checked a time already past raises
 * isLaterThanToday. On submit, initAddress checks the form and builds a Trip from the fields and
 * both checkbox grids. updateAddressInfo then posts the Trip and closes the screen with RESULT_OK
 * when the service reports success.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.adapter.ActionAdapter;
import com.solrorix.tupinche.adapter.DateAdapter;
import com.solrorix.tupinche.journey.datamodel.OtherJson;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.GetCalculateTripPoint;
import com.solrorix.tupinche.journey.invokeitem.PostDriverTrip;
import com.solrorix.tupinche.myself.datamodel.Address;
import com.solrorix.tupinche.view.myselfGridView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UploadDriverJourneyActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Order matters: initAddress reads the action grid by position, so index 0 maps to no smoking,
	 * 1 to pets, 2 to snacks, 3 to loud talk, 4 to wifi, 5 to USB and 6 to music.
	 */
	private List<Integer> drawables = new ArrayList<Integer>();
	private ActionAdapter actionAdapter;
	private myselfGridView actionGrid;
	private myselfGridView dateGrid;
	private DateAdapter dateAdapter;
	private Activity _activity;
	private ImageView startPlaceImage, finalPlaceImage;
	private TextView optionTime, journeyDistance;
	private CheckBox negotiable;
	private TextView price;
	private TextView startPlace, finalPlace;
	private Address startAddress, finalAddress;
	private static final int PICK_DATETIME_INTENT = 2043;
	private static final int PICK_START_ADDRESS_INTENT = 2051;
	private static final int PICK_FINAL_ADDRESS_INTENT = 2057;
	private Button _submit;
	private RelativeLayout timeLayout;
	private ImageView secondLeftBtn, leftBtn, rightBtn;
	/**
	 * True when today is checked and the chosen time has already passed. It is cleared only when
	 * the time layout is clicked, and while it is true initAddress refuses to build a Trip.
	 */
	private boolean isLaterThanToday = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_upload);
		_activity = UploadDriverJourneyActivity.this;
		setTitleBar();
		initView();
		// Opens the driver-info editor on top of this screen without finishing it, so the user
		// comes back to this form afterwards.
		if (!LoginConfiguration.getIsHasDriverInfo(_activity)) {
			Intent intent = new Intent(_activity,
					EditDriverInfoActivity.class);
			_activity.startActivity(intent);
		}
		MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
				getString(R.string.Key_UMEvent_Page19));
	}

	/**
	 * Hides the left and right title buttons and shows only the second-left button, which onClick
	 * treats as back and uses to finish the screen.
	 */
	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.GONE);

		secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
		secondLeftBtn.setVisibility(View.VISIBLE);
		secondLeftBtn.setOnClickListener(this);

		rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
		rightBtn.setVisibility(View.GONE);

		TextView activity_title = (TextView) findViewById(R.id.activity_title);
		activity_title.setText(R.string.submit_journey);
	}

	private void initView() {
		actionGrid = (myselfGridView) findViewById(R.id.action_more);
		drawables.add(R.drawable.nosmoking_checkbox_style);
		drawables.add(R.drawable.nodog_checkbox_style);
		drawables.add(R.drawable.nofood_checkbox_style);
		drawables.add(R.drawable.nospeak_checkbox_style);
		drawables.add(R.drawable.wifi_checkbox_style);
		drawables.add(R.drawable.battery_checkbox_style);
		drawables.add(R.drawable.music_checkbox_style);
		actionAdapter = new ActionAdapter(_activity, drawables);
		actionGrid.setAdapter(actionAdapter);

		dateGrid = (myselfGridView) findViewById(R.id.date_grid);
		dateAdapter = new DateAdapter(_activity);
		dateGrid.setAdapter(dateAdapter);

		startPlaceImage = (ImageView) findViewById(R.id.iv_start_add);
		finalPlaceImage = (ImageView) findViewById(R.id.iv_final_add);
		startPlaceImage.setOnClickListener(this);
		finalPlaceImage.setOnClickListener(this);
		startPlace = (TextView) findViewById(R.id.star_point);
		startPlace.setOnClickListener(this);
		finalPlace = (TextView) findViewById(R.id.final_point);
		finalPlace.setOnClickListener(this);
		optionTime = (TextView) findViewById(R.id.option_time);
		
		timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		timeLayout.setOnClickListener(this);
		price = (TextView) findViewById(R.id.tv_price);
		negotiable = (CheckBox) findViewById(R.id.other_discussible_time);

		_submit = (Button) findViewById(R.id.submit_journey);
		_submit.setOnClickListener(this);

		// Starts the time field at the current HH:mm, so the empty-time check in initAddress
		// passes unless the picker returns an empty time.
		optionTime.setText(new SimpleDateFormat("HH:mm").format(new Date()));
		journeyDistance = (TextView) findViewById(R.id.journey_distance);
	}

	/**
	 * 更新行程
	 * 
	 * @param trip
	 */
	private void updateAddressInfo(Trip trip) {
		// The loading view shown here is dismissed in both callbacks, so it closes whether the
		// post succeeds or fails.
		LoadingView.show(_activity, _activity, R.string.submiting_journey);
		PostDriverTrip postDriverTrip = new PostDriverTrip(
				DirectoryConfiguration.getUserId(_activity), trip);
		// The JSON content type is set on the shared engine instance before the trip is posted.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				postDriverTrip, 3, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();
						PostDriverTrip.Result result = ((PostDriverTrip) item)
								.getOutput();
						// Codes 1 and 0 mean success. -3 means over the limit, and other negatives
						// mean failure. Only on success does the caller get RESULT_OK and this
						// screen close.
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(_activity,
									R.string.submit_info_succeed,
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						} else if (result.code == -3) {
							if (result.days != null&& result.days.length() > 0) {
								// Takes the text between the first "[" and the first "]", so days
								// "[12,13]" shows "12,13" followed by the over-limit prompt.
								String day = result.days.substring(result.days.indexOf("[")+1, result.days.indexOf("]"));
								Toast.makeText(
										_activity,
										day+  getResources().getString(R.string.prompt_submit_over_limit),
										Toast.LENGTH_SHORT).show();
							}
						} else if (result.code < 0) {
							Toast.makeText(_activity,
									R.string.submit_info_failure,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();
						Toast.makeText(_activity,
								R.string.submit_info_failure,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 判断用户填写的格式是否正确并初始化
	 */
	private Trip initAddress() {
		// Checks run in order: start place, end place, time, date, then price. The first empty one
		// shows its prompt and the method returns null at the end.
		Trip trip = new Trip();
		if (TextUtils.isEmpty(startPlace.getText().toString())) {
			Toast.makeText(_activity,
					getResources().getString(R.string.prompt_input_start_place),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(finalPlace.getText().toString())) {
			Toast.makeText(_activity,
					getResources().getString(R.string.prompt_input_end_place),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(optionTime.getText().toString())) {
			Toast.makeText(_activity,
					getResources().getString(R.string.prompt_select_time),
					Toast.LENGTH_SHORT).show();
		} else if (isPickDate()) {
			Toast.makeText(_activity,
					getResources().getString(R.string.prompt_select_date),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(price.getText().toString())) {
			Toast.makeText(_activity,
					getResources().getString(R.string.prompt_input_price),
					Toast.LENGTH_SHORT).show();
		} else {
			// The first date cell is combined with the current date, i.e. treated as today, so the
			// chosen time is compared against now.
			if(((CheckBox) dateGrid.getChildAt(0).findViewById(
					R.id.date_checkbox)).isChecked()){
				try {
					Date selectDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
							new SimpleDateFormat("yyyy-MM-dd ").format(new Date())
									+ optionTime.getText().toString());
					// A negative difference between today-at-chosen-time and now counts as a time
					// already passed: for example, 08:30 chosen at 09:00 sets the flag.
					if (DateTimeUtility.getDateDiffInMilliSeconds(selectDate, new Date()) < 0) {
						isLaterThanToday = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The flag may also have been set earlier by onActivityResult, so a past time
				// picked for today blocks submission here as well.
				if(isLaterThanToday){
					Toast.makeText(_activity,
							getResources().getString(R.string.prompt_later_than_todaytime),
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
			// The price text is normally filled by GetPrice as a whole number from 5 to 30, which
			// Integer.parseInt needs.
			trip.setCost(Integer.parseInt(price.getText().toString()));
			// startAddress and finalAddress are assigned in onActivityResult, the same place that
			// fills the place texts checked above.
			trip.setStartPlace(startAddress.getAddress().toString());
			trip.setEndPlace(finalAddress.getAddress().toString());
			trip.setNegotiable((negotiable.isChecked() ? 1 : 0));
			trip.setCreatorUserId(LoginConfiguration.getCurrentUserId(_activity));
			trip.setStartLongitude(startAddress.getLongitude());
			trip.setStartLatitude(startAddress.getLatitude());
			trip.setEndLatitude(finalAddress.getLatitude());
			trip.setEndLongitude(finalAddress.getLongitude());
			// 设置其它行程要求
			trip.setNoSmoke((((CheckBox) actionGrid.getChildAt(0).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setNoPet((((CheckBox) actionGrid.getChildAt(1).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setNoSnack((((CheckBox) actionGrid.getChildAt(2).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setNoLoudly((((CheckBox) actionGrid.getChildAt(3).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setWithWifi((((CheckBox) actionGrid.getChildAt(4).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setWithUsb((((CheckBox) actionGrid.getChildAt(5).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));
			trip.setWithMusic((((CheckBox) actionGrid.getChildAt(6).findViewById(
					R.id.action_checkbox)).isChecked() ? 1 : 0));

			OtherJson otherJson = new OtherJson();
			// 距离
			otherJson.setDistance(Integer.parseInt(journeyDistance.getText()
					.toString()));
			otherJson.setStartCity(startAddress.getOtherJson().getCity()); // 出发城市
			otherJson.setEndCity(finalAddress.getOtherJson().getCity()); // 结束城市
			otherJson.setStartProvince(startAddress.getOtherJson().getProvince()); // 出发省份
			otherJson.setEndProvince(finalAddress.getOtherJson().getProvince()); // 结束省份
			trip.setOtherJson(otherJson);
			// 时间
			ArrayList<String> startDateList = new ArrayList<String>();
			// Builds one start-time string per checked date cell, each combining that day with the
			// single chosen time.
			for (int i = 0; i < dateGrid.getAdapter().getCount(); i++) {
				boolean isChecked = ((CheckBox) dateGrid.getChildAt(i)
						.findViewById(R.id.date_checkbox)).isChecked();
				if (isChecked) {
					StringBuffer date = new StringBuffer();
					Calendar calendar = Calendar.getInstance();
					int mDay = calendar.get(Calendar.DAY_OF_MONTH);
					// 如果为今天 则手动设置日期
					if (((TextView) dateGrid.getChildAt(i).findViewById(
							R.id.date_text)).getText().toString()
							.equals(getResources().getString(R.string.today))) {
						String sDate = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date());
						date.append(sDate + " " + optionTime.getText().toString());
					} else {
						// 如果点击的日期小于今天的日期，代表下个月
						if (Integer
								.parseInt(((TextView) dateGrid.getChildAt(i)
										.findViewById(R.id.date_text))
										.getText().toString()) < mDay) {
							calendar.add(Calendar.MONTH, 1);
							date.append(calendar.get(Calendar.YEAR) + "-");
							// Calendar.MONTH is zero-based, so 1 is added to get the calendar
							// month number.
							date.append(calendar.get(Calendar.MONTH) + 1 + "-");
						} else {
							date.append(calendar.get(Calendar.YEAR) + "-");
							date.append(calendar.get(Calendar.MONTH) + 1 + "-");
						}
						date.append(((TextView) dateGrid.getChildAt(i)
								.findViewById(R.id.date_text)).getText()
								.toString()
								+ " " + optionTime.getText().toString());
					}
					startDateList.add(date.toString());
				}
			}
			trip.setStartTimes(startDateList);
			return trip;
		}
		return null;
	}

	/**
	 * Returns true when no date checkbox is checked and false as soon as one checked cell is
	 * found.
	 */
	private boolean isPickDate() {
		// 验证用户是否选择了日期
		boolean isCheck = true;
		for (int i = 0; i < dateGrid.getAdapter().getCount(); i++) {
			boolean isChecked = ((CheckBox) dateGrid.getChildAt(i).findViewById(
					R.id.date_checkbox)).isChecked();
			if (isChecked) {
				isCheck = false;
				break;
			}
		}
		return isCheck;
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity. The image buttons open CommonUsedAddressActivity and the
		// place texts open AddAddressActivity, but both return under the same start or final
		// request code.
		if (v == secondLeftBtn) {
			finish();
		} else if (v == startPlaceImage) {
			MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
					getString(R.string.Key_UMEvent_Button23));
			Intent intent = new Intent(_activity,
					CommonUsedAddressActivity.class);
			intent.putExtra("isPickAddress", true);
			startActivityForResult(intent, PICK_START_ADDRESS_INTENT);
		} else if (v == finalPlaceImage) {
			MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
					getString(R.string.Key_UMEvent_Button23));
			Intent intent = new Intent(_activity,
					CommonUsedAddressActivity.class);
			intent.putExtra("isPickAddress", true);
			startActivityForResult(intent, PICK_FINAL_ADDRESS_INTENT);
		} else if (v == startPlace) {
			MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
					getString(R.string.Key_UMEvent_Button23));
			Intent intent = new Intent(_activity, AddAddressActivity.class);
			intent.putExtra("isPickAddress", true);
			startActivityForResult(intent, PICK_START_ADDRESS_INTENT);
		} else if (v == finalPlace) {
			MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
					getString(R.string.Key_UMEvent_Button23));
			Intent intent = new Intent(_activity, AddAddressActivity.class);
			intent.putExtra("isPickAddress", true);
			startActivityForResult(intent, PICK_FINAL_ADDRESS_INTENT);
		} else if (v == timeLayout) {
			// Clears the past-time flag so that the newly picked time is judged on its own in
			// onActivityResult.
			isLaterThanToday = false;
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			String date = sDateFormat.format(new Date());
			Intent intent = new Intent(_activity, DateTimePickerActivity.class);
			intent.putExtra("time", true);
			// Seeds the picker with today's date plus the current time text, e.g. "<today> 08:30",
			// or with the full current date and time when the field is empty.
			if (optionTime.getText().toString() != null
					&& optionTime.getText().toString().length() > 0) {
				intent.putExtra("date",
						date.split(" ")[0] + " "
								+ optionTime.getText().toString());
			} else {
				intent.putExtra("date", date);
			}
			startActivityForResult(intent, PICK_DATETIME_INTENT);
		} else if (v == _submit) {
			// 行程确定
			MobclickAgent.onEvent(UploadDriverJourneyActivity.this,
					getString(R.string.Key_UMEvent_Button24));
			Trip trip = initAddress();
			if(trip != null){
				updateAddressInfo(trip);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_DATETIME_INTENT) {
				// The time text is updated only for isTime values 0 and 2; any other value leaves
				// it unchanged.
				int isTime = data.getIntExtra("isTime", 0);
				if (isTime == 2 || isTime == 0) {
					optionTime.setText(data.getStringExtra("Time"));
				}
				// When today is checked, the returned "Time" extra (with ":00" seconds added) is
				// compared with now, giving an early warning before submit.
				if(((CheckBox) dateGrid.getChildAt(0).findViewById(
						R.id.date_checkbox)).isChecked()){
					SimpleDateFormat selectDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String date = new SimpleDateFormat(
							"yyyy-MM-dd ").format(new Date())+data.getStringExtra("Time")+":00";
					try {
						Date selectDate = selectDateFormat.parse(date);
						long timeDiff =DateTimeUtility.getDateDiffInMilliSeconds(selectDate, new Date());
						if(timeDiff < 0){
							Toast.makeText(UploadDriverJourneyActivity.this,
									getResources().getString(R.string.prompt_submit_later_than_todaytime),
									Toast.LENGTH_SHORT).show();
							isLaterThanToday = true;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
			} else if (requestCode == PICK_START_ADDRESS_INTENT) {
				// The address is replaced only when a non-null "addressData" parcelable is
				// returned; otherwise the earlier pick is kept.
				if ( data!= null&&data.hasExtra("addressData")&&(data.getParcelableExtra("addressData") != null)) {
					startAddress = data.getParcelableExtra("addressData");
					startPlace.setText(startAddress.getOtherJson().getCity() +" "+startAddress.getAddress()); // 出发城市
				}
			} else if (requestCode == PICK_FINAL_ADDRESS_INTENT) {
				if (data!=null && data.hasExtra("addressData")&&(data.getParcelableExtra("addressData") != null)) {
					finalAddress = data.getParcelableExtra("addressData");
					finalPlace.setText( finalAddress.getOtherJson().getCity()+" "+finalAddress.getAddress()); // 结束城市
				}
			}
			
			// Runs after every OK result, including a time pick, so the price is re-requested
			// whenever both addresses are set.
			if (startAddress != null && finalAddress != null) {
				GetPrice(startAddress, finalAddress);
			}
		}
	}

	/**
	 * 获取价格
	 * 
	 * @param startPoint
	 * @param endPoint
	 */
	private void GetPrice(Address startPoint, Address endPoint) {
		// Coordinates are passed as longitude then latitude, first for the start point and then
		// for the end point.
		GetCalculateTripPoint getTrips = new GetCalculateTripPoint(
				startPoint.getLongitude(), startPoint.getLatitude(),
				endPoint.getLongitude(), endPoint.getLatitude());
		MainApplication
				.getRideSharingEngineInstance()
				.invokeAsync(getTrips, 3,
						true, new HttpEngineCallback() {

							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								GetCalculateTripPoint.CalculateTripPointResult result = ((GetCalculateTripPoint) item)
										.getOutput();
								if (result.code == 1 || result.code == 0) {
									// Clamps the returned price to 5–30: a point of 3 shows "5",
									// 42 shows "30", and 18 shows "18".
									if (result.point < 5) {
										price.setText("5");
									} else if (result.point > 30) {
										price.setText("30");
									} else {
										price.setText("" + result.point);
									}
									journeyDistance.setText("" + result.distance);
								}
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								// On failure only a toast appears; the price and distance from any
								// earlier successful call stay in the form.
								Toast.makeText(
										_activity,
										getResources().getString(
												R.string.submit_info_failure_getprice),
										Toast.LENGTH_SHORT).show();
							}
						});
	}
}
