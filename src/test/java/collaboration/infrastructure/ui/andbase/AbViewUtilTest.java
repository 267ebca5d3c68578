/*
 * Checks AbViewUtil.isFastDoubleClick against Robolectric's clock, which SystemClock.sleep
 * advances without real waiting.
 */
package collaboration.infrastructure.ui.andbase;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AbViewUtilTest {

    @Test
    public void aSecondTapWithinHalfASecondIsIgnored() {
        // The first sleep puts the call well past any earlier tap; a tap 300 ms later counts as
        // fast, and one 600 ms after that does not.
        SystemClock.sleep(1000);
        assertFalse(AbViewUtil.isFastDoubleClick());
        SystemClock.sleep(300);
        assertTrue(AbViewUtil.isFastDoubleClick());
        SystemClock.sleep(600);
        assertFalse(AbViewUtil.isFastDoubleClick());
    }
}
