/*
 * Checks that Guid.parse accepts the dashed form and the 32-digit undashed form, in either case
 * and with spaces around it. It also checks that toString gives lowercase dashed text, that
 * equality and hashCode depend only on the value, that the empty Guid and null both count as
 * empty, and that any other text raises ApplicationException.
 */
package android.common;

import android.common.exception.ApplicationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuidTest {
    @Test
    public void parsesTheFormsTheAppUses() {
        Guid dashed = Guid.parse("B0DBA916-E3D2-4CE3-9350-05458E76C7D8");
        assertEquals("b0dba916-e3d2-4ce3-9350-05458e76c7d8", dashed.toString());
        assertEquals(dashed, Guid.parse("b0dba916e3d24ce3935005458e76c7d8"));
        assertEquals(dashed.hashCode(), Guid.parse(" b0dba916-e3d2-4ce3-9350-05458e76c7d8 ").hashCode());
        // A 32-character MD5 hex string parses as an undashed Guid, and removing the dashes from
        // the printed form gives back the same string, so both use lowercase hex.
        assertEquals(Guid.parse(MD5.calculateMD5("x")).toString().replace("-", ""), MD5.calculateMD5("x"));
        assertTrue(Guid.parse(Guid.empty.toString()).isEmpty());
        assertTrue(Guid.isNullOrEmpty(null));
        Guid random = Guid.newGuid();
        assertFalse(Guid.isNullOrEmpty(random));
        assertEquals(random, Guid.parse(random.toString()));
    }

    @Test(expected = ApplicationException.class)
    public void rejectsOtherText() {
        Guid.parse("not-a-guid");
    }
}
