/*
 * Turns a Date into a short relative label whose form depends on how near the date is to now.
 * generateDateTimeString tests today, yesterday, since this week's Monday and the current year, in
 * that order. It adds a period-of-day word to the first three forms, and otherwise keeps the
 * yyyy-MM-dd string it starts with. Labels come from string resources through the static context,
 * so initialize must run first.
 */
package com.solrorix.tupinche.talktime.ui.utils;

import android.common.DateTimeUtility;
import android.content.Context;

import com.solrorix.tupinche.talktime.ui.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtility
{
	/**
	 * Read only by getResourceString, and null until initialize is called.
	 */
	private static Context _context;
	
	public static void initialize(Context context)
	{
		_context = context;
	}
	
	public static String generateDateTimeString(Date date)
	{
		Date nowDate = new Date(System.currentTimeMillis());
		
		String dateString = DateTimeUtility.getDateTimeString(date, "yyyy-MM-dd");
		
		Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
		
		// Days are compared as yyyy-MM-dd strings, so the time of day is ignored; a date at 09:30
		// today becomes the morning label followed by 09:30.
		if (DateTimeUtility.getDateTimeString(nowDate, "yyyy-MM-dd").equals(dateString))
		{
			dateString = getTimeSectionString(calendar) + DateTimeUtility.getDateTimeString(date, "HH:mm");
		}
		else if (DateTimeUtility.getDateTimeString(getYesterdayCalendar().getTime(), "yyyy-MM-dd").equals(dateString))
		{
			dateString = getResourceString(R.string.yesterday) + getTimeSectionString(calendar);
		}
		else if (date.getTime() > getFirstDayOfWeekCalendar().getTime().getTime())
		{
			dateString = getWeekDateString(calendar) + getTimeSectionString(calendar);
		}
		else if (calendar.get(Calendar.YEAR) == DateTimeUtility.convertDateToCalendar(nowDate).get(Calendar.YEAR))
		{
			dateString = DateTimeUtility.getDateTimeString(date, "MM-dd");
		}
		
		return dateString;
	}
	
	/**
	 * Leaves out the yesterday and weekday forms, so a date from yesterday within the same year
	 * comes out as MM-dd.
	 */
	public static String generateDateTimeString1(Date date)
	{
		Date nowDate = new Date(System.currentTimeMillis());
		
		String dateString = DateTimeUtility.getDateTimeString(date, "yyyy-MM-dd");
		
		Calendar calendar = DateTimeUtility.convertDateToCalendar(date);
		
		if (DateTimeUtility.getDateTimeString(nowDate, "yyyy-MM-dd").equals(dateString))
		{
			dateString = getTimeSectionString(calendar) + DateTimeUtility.getDateTimeString(date, "HH:mm");
		}
		else if (calendar.get(Calendar.YEAR) == DateTimeUtility.convertDateToCalendar(nowDate).get(Calendar.YEAR))
		{
			dateString = DateTimeUtility.getDateTimeString(date, "MM-dd");
		}
		
		return dateString;
	}
	
	private static String getTimeSectionString(Calendar calendar)
	{
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String string = "";
		// Hours 0–11 give morning, 12 gives noon, 13–17 give afternoon and 18–23 give evening; for
		// example 12:45 gives noon.
		if (hour < 12)
		{
			string = getResourceString(R.string.morning);
		}
		else if (hour >= 12 && hour < 13)
		{
			string = getResourceString(R.string.noon);
		}
		else if (hour >= 13 && hour < 18)
		{
			string = getResourceString(R.string.afternoon);
		}
		else
		{
			string = getResourceString(R.string.evening);
		}
		
		return string;
	}
	
	private static String getWeekDateString(Calendar calendar)
	{
		String dateString = "";
		
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
			{
				dateString = getResourceString(R.string.Sunday);
			}
				break;
				
			case Calendar.MONDAY:
			{
				dateString = getResourceString(R.string.Monday);
			}
				break;
				
			case Calendar.TUESDAY:
			{
				dateString = getResourceString(R.string.Tuesday);
			}
				break;
				
			case Calendar.WEDNESDAY:
			{
				dateString = getResourceString(R.string.Wednesday);
			}
				break;
				
			case Calendar.THURSDAY:
			{
				dateString = getResourceString(R.string.Thursday);
			}
				break;
				
			case Calendar.FRIDAY:
			{
				dateString = getResourceString(R.string.Friday);
			}
				break;
				
			case Calendar.SATURDAY:
			{
				dateString = getResourceString(R.string.Saturday);
			}
				break;
		}
		
		return dateString;
	}
	
	private static Calendar getYesterdayCalendar()
	{
		Calendar calendar = Calendar.getInstance();
		// The caller compares only the date part of this result, so the time fields set below do
		// not affect the comparison.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		return calendar;
	}
	
	private static Calendar getFirstDayOfWeekCalendar()
	{
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		// Week starts on Monday; Sunday counts as day 7
		dayOfWeek = dayOfWeek == 0 ? 7 : dayOfWeek;
		
		// On Wednesday DAY_OF_WEEK is 4, giving 3 and a shift of -2 days back to Monday; on Sunday
		// the 0 becomes 7, shifting back 6 days.
		calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek + 1);
		
		// Zeroing the time puts the week cutoff at the start of Monday rather than at the current
		// time of day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		return calendar;
	}
	
	private static String getResourceString(int resourceId)
	{
		return _context.getResources().getString(resourceId);
	}
}
