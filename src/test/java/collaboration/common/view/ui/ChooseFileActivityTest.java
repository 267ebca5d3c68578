/*
 * Checks that ChooseFileActivity lists external storage, opens a folder when it is tapped, and
 * finishes with RESULT_OK when a file is tapped. The file's absolute path is returned in the
 * filePath extra. Because the list's contents change after each tap, positions are looked up by
 * name each time.
 */
package collaboration.common.view.ui;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import collaboration.common.R;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileActivityTest {

    @Test
    public void pickingAFileInAFolderReturnsItsPath() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "文档");
        // The folder and an empty file must exist before the activity starts, since it lists the
        // storage root when it is created.
        folder.mkdirs();
        File file = new File(folder, "a.txt");
        new FileOutputStream(file).close();

        ChooseFileActivity activity = Robolectric.setupActivity(ChooseFileActivity.class);
        assertEquals("选择文件", activity.getTitleBar().getTitleTextButton().getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.file_tree);
        // Tapping the folder replaces the list with its contents, so the file's position is only
        // looked up after that.
        list.performItemClick(null, position(list, "文档"), 0);
        list.performItemClick(null, position(list, "a.txt"), 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

    /**
     * The list items are the entry names as strings; a name that is not listed fails the test with
     * that name in the message.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
