/*
 * Turns a Date into a day-level relative label without times. The forms are today, yesterday, the
 * weekday name for earlier days since this Monday, MM-dd within the current year, and otherwise
 * the starting yyyy-MM-dd. generateDateTimeString1 keeps only the today and current-year forms.
 * Labels are string resources read through a static context, which initialize must set before a
 * branch that uses a label runs.
 */
package com.solrorix.tupinche.utils;

import android.common.DateTimeUtility;
import android.content.Context;

import com.solrorix.tupinche.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtility {
	/**
	 * getResourceString dereferences this without a check, so it must be set through initialize
	 * first.
	 */
	private static Context _context;

	public static void initialize(Context context) {
		_context = context;
	}

	public static String generateDateTimeString(Date date) {
		Date nowDate = new Date(System.currentTimeMillis());

		String dateString = DateTimeUtility.getDateTimeString(date,
				"yyyy-MM-dd");

		Calendar calendar = DateTimeUtility.convertDateToCalendar(date);

		// Matching yyyy-MM-dd strings compares whole days. The order of the checks matters,
		// because today and yesterday can also pass the weekday test below.
		if (DateTimeUtility.getDateTimeString(nowDate, "yyyy-MM-dd").equals(
				dateString)) {
			dateString = getResourceString(R.string.today);
		} else if (DateTimeUtility
				.getDateTimeString(getYesterdayCalendar().getTime(),
						"yyyy-MM-dd").equals(dateString)) {
			dateString = getResourceString(R.string.yesterday);
		} else if (date.getTime() > getFirstDayOfWeekCalendar().getTime()
				.getTime()) {
			dateString = getWeekDateString(calendar);
		} else if (calendar.get(Calendar.YEAR) == DateTimeUtility
				.convertDateToCalendar(nowDate).get(Calendar.YEAR)) {
			dateString = DateTimeUtility.getDateTimeString(date, "MM-dd");
		}

		return dateString;
	}

	/**
	 * With no yesterday or weekday forms, any date in the current year other than today becomes
	 * MM-dd.
	 */
	public static String generateDateTimeString1(Date date) {
		Date nowDate = new Date(System.currentTimeMillis());

		String dateString = DateTimeUtility.getDateTimeString(date,
				"yyyy-MM-dd");

		Calendar calendar = DateTimeUtility.convertDateToCalendar(date);

		if (DateTimeUtility.getDateTimeString(nowDate, "yyyy-MM-dd").equals(
				dateString)) {
			dateString = getResourceString(R.string.today);
		} else if (calendar.get(Calendar.YEAR) == DateTimeUtility
				.convertDateToCalendar(nowDate).get(Calendar.YEAR)) {
			dateString = DateTimeUtility.getDateTimeString(date, "MM-dd");
		}

		return dateString;
	}

	/**
	 * Hours 0–11 map to morning, 12 to noon, 13–17 to afternoon and 18–23 to evening.
	 */
	private static String getTimeSectionString(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String string = "";
		if (hour < 12) {
			string = getResourceString(R.string.morning);
		} else if (hour >= 12 && hour < 13) {
			string = getResourceString(R.string.noon);
		} else if (hour >= 13 && hour < 18) {
			string = getResourceString(R.string.afternoon);
		} else {
			string = getResourceString(R.string.evening);
		}

		return string;
	}

	private static String getWeekDateString(Calendar calendar) {
		String dateString = "";

		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: {
			dateString = getResourceString(R.string.Sunday);
		}
			break;

		case Calendar.MONDAY: {
			dateString = getResourceString(R.string.Monday);
		}
			break;

		case Calendar.TUESDAY: {
			dateString = getResourceString(R.string.Tuesday);
		}
			break;

		case Calendar.WEDNESDAY: {
			dateString = getResourceString(R.string.Wednesday);
		}
			break;

		case Calendar.THURSDAY: {
			dateString = getResourceString(R.string.Thursday);
		}
			break;

		case Calendar.FRIDAY: {
			dateString = getResourceString(R.string.Friday);
		}
			break;

		case Calendar.SATURDAY: {
			dateString = getResourceString(R.string.Saturday);
		}
			break;
		}

		return dateString;
	}

	private static Calendar getYesterdayCalendar() {
		Calendar calendar = Calendar.getInstance();
		// The caller compares only the day part, so the zeroed time fields do not change the
		// result.
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		return calendar;
	}

	private static Calendar getFirstDayOfWeekCalendar() {
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		// Week starts on Monday; Sunday counts as day 7
		dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;

		// Shifts back dayOfWeek - 1 days: Tuesday (3 - 1 = 2) moves back 1 day, Sunday (7) moves
		// back 6, and Monday stays.
		calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek + 1);

		// Zeroing the time moves the cutoff to the start of Monday instead of the current time of
		// day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		return calendar;
	}

	private static String getResourceString(int resourceId) {
		return _context.getResources().getString(resourceId);
	}
}
