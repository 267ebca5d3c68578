/*
 * Checks that UrlUtility.format fills numbered {n} placeholders with each argument's plain string
 * form. Substituted text is neither escaped nor expanded again, and combine joins a root and a
 * path without doubling the slash between them.
 */
package android.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilityTest {
    @Test
    public void formatPutsArgumentsInAsTheyAre() {
        Guid id = Guid.parse("35122c10-7535-486f-9eab-ca609a56621b");
        // The doubles print in full with no rounding, and 1000 has no grouping separator.
        assertEquals("Trips/Point?startLongitude=121.4737021&startLatitude=31.2304&count=1000&id=" + id,
                UrlUtility.format("Trips/Point?startLongitude={0}&startLatitude={1}&count={2}&id={3}",
                        121.4737021, 31.2304, 1000, id));
        // The inserted argument keeps its apostrophe, and its own {0} is left as literal text.
        assertEquals("http://img.example/a'b/{0}", UrlUtility.format("http://{0}/{1}", "img.example", "a'b/{0}"));
        assertEquals("http://h/api/Users/1", UrlUtility.combine("http://h/api/", "/Users/1"));
    }
}
