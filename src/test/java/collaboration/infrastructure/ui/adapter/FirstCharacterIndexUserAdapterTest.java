/*
 * Checks how FirstCharacterIndexUserAdapter groups directory users into letter sections and maps
 * between section positions and flat list rows, in which each header takes a row.
 */
package collaboration.infrastructure.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.common.Guid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;

/** The directory's letter grouping: sections by the pinyin's first letter, blank names under '#' at the end. */
@RunWith(RobolectricTestRunner.class)
public class FirstCharacterIndexUserAdapterTest {
    /**
     * Builds a user with a new id and the given name.
     */
    private static DirectoryUser user(String name) {
        DirectoryUser user = new DirectoryUser();
        user.id = Guid.newGuid();
        user.name = name;
        return user;
    }

    @Test
    public void groupsUsersByTheFirstLetterOfTheirPinyin() {
        FirstCharacterIndexUserAdapter adapter = new FirstCharacterIndexUserAdapter(Robolectric.buildActivity(BaseActivity.class).get());
        DirectoryUser zhang = user("张三"), zhao = user("赵六"), li = user("李四"), blank = user("");
        // The input is unsorted and includes a blank name, so the assertions cover both the
        // sorting and where the blank user goes.
        adapter.setData(new ArrayList<>(Arrays.asList(zhang, blank, li, zhao)));

        assertEquals(Arrays.asList('L', 'Z', '#'), adapter.getIndexs());
        assertEquals(li, adapter.getItem(0, 0));
        assertEquals(2, adapter.getCountForSection(1));
        assertEquals(blank, adapter.getItem(2, 0));
        // getSelection returns the flat row of a letter's header: L's header at 0, li at 1, Z's
        // header at 2; a letter with no section gives -1.
        assertEquals(2, adapter.getSelection("Z"));
        assertEquals(-1, adapter.getSelection("Q"));
        // getUserItem takes a flat row, so row 2 is Z's header and row 3 is the first Z user.
        assertNull("a header row holds no user", adapter.getUserItem(2));
        assertEquals('Z', DirectoryUser.getIndexString(adapter.getUserItem(3).name).charAt(0));
    }
}
