/*
 * Popup screen for picking a date or a time, started from an optional "date" extra in "yyyy-MM-dd
 * HH:mm" form or from the current moment. Listeners copy every picker change into the year, month,
 * day, hour and minute fields. The confirm button formats those fields into the "Time" and "Day"
 * result extras. The boolean "time" extra only decides which picker is visible; both values are
 * always returned. showAsPopup must run before any findViewById, because it is what sets the
 * content view.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.log.Logger;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerActivity extends Activity {
	private TimePicker timePicker;
	private DatePicker datePicker;
	private static final int theEndOfTheDay = 18;
	private static final int theNoonOfTheDay = 12;
	private int day;
	private int month;
	private int year;
	private int minute;
	private int hourOfDay;
	private boolean isTime;
	private String[] weekDays;
	private Calendar calendar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the window flags and the content view, so the picker lookups below find their
		// views.
		showAsPopup(this);
		isTime = getIntent().getBooleanExtra("time", false);
		weekDays = this.getResources().getStringArray(R.array.week_day);

		datePicker = (DatePicker) findViewById(R.id.date_pick);
		timePicker = (TimePicker) findViewById(R.id.time_pick);
		String dateStr = getIntent().getStringExtra("date");
		if (TextUtils.isEmpty(dateStr)) {
			calendar = Calendar.getInstance();
		}
		else {
			Date date = DateTimeUtility.covertStringToDate(dateStr, "yyyy-MM-dd HH:mm");
			calendar = DateTimeUtility.convertDateToCalendar(date);
		}
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based like DatePicker's month, so it is stored as is and only
		// gets +1 when the "Day" string is built.
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);
		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		calendar.get(Calendar.DAY_OF_WEEK);
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthofyear, int dayofmonth) {
				DateTimePickerActivity.this.year = year;
				DateTimePickerActivity.this.month = monthofyear;
				DateTimePickerActivity.this.day = dayofmonth;
			}
		});
		// The 24-hour view keeps the hour read back in 0–23, the same range as HOUR_OF_DAY.
		timePicker.setIs24HourView(true);

		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				DateTimePickerActivity.this.hourOfDay = hourOfDay;
				DateTimePickerActivity.this.minute = minute;
			}
		});

		// hide the calendar view of the date picker where the method exists
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Looked up by reflection at runtime; if the method is missing or the call throws,
				// the error is logged and the picker keeps its default look.
				Method m = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
				m.invoke(datePicker, false);
			}
			catch (Exception e) {
				Logger.error("DateTimePickerActivity", "Can not user DatePicker.setCalendarViewShown", e);
			}
		}
		findViewById(R.id.make_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();// 事件处理
				// Only the minute is padded: hour 9 and minute 5 give "9:05", and hour 14 and
				// minute 30 give "14:30".
				intent.putExtra("Time", String.valueOf(hourOfDay) + ":" + ((minute < 10) ? ("0" + minute) : minute));
				// 日期，如 2014-1-10
				intent.putExtra("Day", year + "-" + (month + 1) + "-" + day);
				// Always the integer 2, whichever picker was shown.
				intent.putExtra("isTime", 2);
				DateTimePickerActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
		if (isTime) {
			timePicker.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);
		}
		else {
			timePicker.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Makes the caller's window full size, dims what is behind it by half, then sets the picker
	 * layout as its content.
	 */
	public static void showAsPopup(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		activity.getWindow().setAttributes(params);
		activity.setContentView(R.layout.pick_datetime_view);
	}

}
