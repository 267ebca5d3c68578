/*
 * Drives JourneySearchActivity's form by tapping each field and answering the picker activity it
 * starts with a result. It then checks the validation toasts and the Trip passed to
 * JourneySearchResultActivity. pick() returns the picker's intent so each test can check which
 * screen a field opens.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solrorix.tupinche.AddAddressActivity;
import com.solrorix.tupinche.CommonUsedAddressActivity;
import com.solrorix.tupinche.DateTimePickerActivity;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.myself.datamodel.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.solrorix.tupinche.passenger.Rides.at;
import static com.solrorix.tupinche.passenger.Rides.string;
import static com.solrorix.tupinche.passenger.Rides.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JourneySearchActivityTest {
    private final JourneySearchActivity form = Robolectric.setupActivity(JourneySearchActivity.class);

    /** Taps a field and answers the picker it opens; returns the picker's intent. */
    private Intent pick(int field, Intent answer) {
        form.findViewById(field).performClick();
        // Each field is expected to open its picker for a result. The result is delivered at once
        // with RESULT_OK and the supplied extras, as though the user had picked it.
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_OK, answer);
        return opened.intent;
    }

    private static Intent place(String name, double lon, double lat, String city) {
        Address address = new Address();
        address.setAddress(name);
        address.setLongitude(lon);
        address.setLatitude(lat);
        Address.OtherJson other = new Address.OtherJson();
        other.setCity(city);
        address.setOtherJson(other);
        // The form reads the picked place from the "addressData" extra, together with its
        // coordinates and the city held in OtherJson.
        return new Intent().putExtra("addressData", address);
    }

    private static Intent day(String day) {
        // "isTime" is set to 2 in every day answer given to the date picker.
        return new Intent().putExtra("Day", day).putExtra("isTime", 2);
    }

    private String submit() {
        form.findViewById(R.id.submit_journey).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aSearchOpensTheResultsForBothPlacesAndTheDay() {
        Intent start = pick(R.id.star_point, place("天安门", 116.3975, 39.9087, "北京市"));
        assertEquals(AddAddressActivity.class.getName(), start.getComponent().getClassName());
        Intent end = pick(R.id.iv_final_add, place("北京西站", 116.3216, 39.8949, "北京市"));
        assertEquals(CommonUsedAddressActivity.class.getName(), end.getComponent().getClassName());
        // The year after the current one makes a January date lie in the future, whatever day the
        // test runs.
        int nextYear = Integer.parseInt(at(0).substring(0, 4)) + 1;
        Intent picker = pick(R.id.layout_option_date, day(nextYear + "-1-5"));
        assertEquals(DateTimePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The date field opens the picker without time selection.
        assertEquals(false, picker.getBooleanExtra("time", true));
        // The single-digit answer "1-5" is shown zero-padded as "01-05".
        assertEquals(nextYear + "-01-05", text(form.getWindow().getDecorView(), R.id.tv_option_date));

        form.findViewById(R.id.submit_journey).performClick();
        Intent results = shadowOf(form).getNextStartedActivity();
        assertEquals(JourneySearchResultActivity.class.getName(), results.getComponent().getClassName());
        Trip trip = results.getParcelableExtra("trip");
        assertEquals(nextYear + "-01-05", trip.getStartTimeText());
        assertEquals(116.3975, trip.getStartLongitude(), 1e-9);
        assertEquals(39.8949, trip.getEndLatitude(), 1e-9);
        // Both places are in 北京市, so IsOneCity is 1. The Tianjin test below gets 0.
        assertEquals(1, trip.getIsOneCity());
    }

    @Test
    public void aSearchNeedsBothPlacesAndADayFromToday() {
        // Validation runs in order: the start place is checked first, then the end place, then the
        // day. Each submit reports only the first problem it finds.
        assertEquals(string(R.string.prompt_input_start_place), submit());
        pick(R.id.iv_start_add, place("天安门", 116.3975, 39.9087, "北京市"));
        assertEquals(string(R.string.prompt_input_end_place), submit());
        pick(R.id.final_point, place("天津站", 117.2105, 39.1360, "天津市"));
        // Yesterday is rejected, but today passes in the next step, so the check accepts any day
        // from today on.
        pick(R.id.layout_option_date, day(at(-24 * 60).substring(0, 10)));
        assertEquals(string(R.string.prompt_later_than_todaytime), submit());
        pick(R.id.layout_option_date, day(at(0).substring(0, 10)));
        form.findViewById(R.id.submit_journey).performClick();
        assertEquals(0, ((Trip) shadowOf(form).getNextStartedActivity().getParcelableExtra("trip")).getIsOneCity());
    }
}
