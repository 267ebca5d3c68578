/*
 * Checks that the date-time picker, opened in time mode with a preset date, shows only the time
 * picker and returns the chosen time together with the preset day.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerActivityTest {

    @Test
    public void pickingATimeReturnsItWithTheDay() {
        // The time flag shows only the time picker, and the date string sets both the picker's
        // hour and the returned day.
        Intent intent = new Intent().putExtra("time", true).putExtra("date", "2030-05-06 14:30");
        Activity picker = Robolectric.buildActivity(DateTimePickerActivity.class, intent).setup().get();
        TimePicker time = (TimePicker) picker.findViewById(R.id.time_pick);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.date_pick).getVisibility());
        assertEquals(14, (int) time.getCurrentHour());
        time.setCurrentHour(9);
        time.setCurrentMinute(5);
        picker.findViewById(R.id.make_sure).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned strings pad the minute to two digits but neither the hour nor the day and
        // month: "9:05" and "2030-5-6".
        assertEquals("9:05", shadow.getResultIntent().getStringExtra("Time"));
        assertEquals("2030-5-6", shadow.getResultIntent().getStringExtra("Day"));
        assertEquals(2, shadow.getResultIntent().getIntExtra("isTime", 0));
    }
}
