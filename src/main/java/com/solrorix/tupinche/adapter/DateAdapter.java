/*
 * Feeds a grid of fourteen day cells, each a checkbox with a label, starting with today. The
 * constructor reads the current date from Calendar once, finds the length of the current month and
 * builds every label before any cell is bound. getView then only copies a prebuilt label into the
 * cell.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrorix.tupinche.R;

import java.util.Calendar;

public class DateAdapter extends BaseAdapter {

	private LayoutInflater _inflater;
	private Context mContext;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int endDay;
	private String[] dayText = new String[14];

	public DateAdapter(Context context) {
		mContext = context;
		_inflater = LayoutInflater.from(context);
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so adding one gives 1 to 12, the values getEndDay
		// switches on.
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);
		endDay = getEndDay();
		setDayTextDate();
	}

	private int getEndDay() {
		int endDay = 0;
		switch (mMonth) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			endDay = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			endDay = 30;
			break;
		case 2:
			// Gregorian leap rule: 2024 gives 29, 1900 gives 28 (divisible by 100 but not by 400),
			// and 2000 gives 29.
			if (mYear % 4 == 0 && mYear % 100 != 0 || mYear % 400 == 0) {
				endDay = 29;
			} else {
				endDay = 28;
			}
			break;
		}
		return endDay;
	}

	/**
	 * Cell 0 gets the localized today string, and later cells get day numbers that wrap once into
	 * the next month. With mDay 30 and endDay 31, cell 1 is 31 (30+1-31 = 0) and cell 2 is 1. One
	 * subtraction is enough, because at most 13 days are added and every month has at least 28.
	 */
	private void setDayTextDate() {
		for (int i = 0; i < dayText.length; i++) {
			if (i == 0) {
				dayText[i] = mContext.getResources().getString(R.string.today);
			} else if (mDay + i - endDay <= 0) {
				dayText[i] = "" + (mDay + i);
			} else {
				dayText[i] = "" + (mDay + i - endDay);
			}
		}

	}

	class Holder {
		CheckBox checkBox;
		TextView textView;
	}

	@Override
	public int getCount() {
		return dayText.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.date_grid_item, null);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.date_checkbox);
			holder.textView = (TextView) convertView
					.findViewById(R.id.date_text);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.checkBox.setButtonDrawable(R.drawable.date_checkbox_style);
		holder.textView.setText(dayText[position]);

		return convertView;
	}
}
