/*
 * Checks, under Robolectric, that DateTimeUtility converts server UTC text to local time and back
 * under a fixed zone. The test changes the JVM-wide default zone, so restoreZone puts the saved
 * zone back after each test.
 */
package android.common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilityTest {
    /**
     * Captured when the instance is created, before the test changes the default zone.
     */
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    @Test
    public void serverUtcTextBecomesLocalTimeAndBack() {
        // Shanghai is UTC+8 with no daylight saving, so 10:00 UTC becomes 18:00 local.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Date local = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate("2015-01-06 10:00:00"));
        assertEquals("2015-01-06 18:00:00", DateTimeUtility.getDateTimeString(local));
        // The ISO form with T, milliseconds and Z must give the same Date as the plain form, which
        // has 0 milliseconds. So the .123 fraction is not kept.
        assertEquals(local, DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate("2015-01-06T10:00:00.123Z")));
        assertEquals("2015-01-06 10:00:00", DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(local)));
        // local minus UTC is 8 × 3600 × 1000 = 28,800,000 ms, so the difference is positive when
        // the first argument is the later time.
        assertEquals(8 * 3600 * 1000L, DateTimeUtility.getDateDiffInMilliSeconds(local, DateTimeUtility.convertLocalToUtc(local)));
        // Text that cannot be parsed gives null rather than an exception.
        assertNull(DateTimeUtility.covertStringToDate("yesterday"));
    }
}
