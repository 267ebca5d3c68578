/*
 * Checks LoadingView's shared loading dialog: a second show reuses the dialog already up, dismiss
 * can be called when nothing is showing, and dismiss after the activity is destroyed leaves isShow
 * false.
 */
package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import collaboration.infrastructure.ui.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {

    @Test
    public void showKeepsOneDialogAndDismissIsSafeAtAnyTime() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LoadingView.show(activity, activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Showing again, this time with a message resource, posts no new dialog.
        LoadingView.show(activity, activity, R.string.image_save_failed);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing() && LoadingView.isShow());

        LoadingView.dismiss();
        assertFalse(dialog.isShowing() || LoadingView.isShow());
        // A second dismiss with nothing shown must not throw.
        LoadingView.dismiss();

        LoadingView.show(activity, activity);
        // The activity is destroyed while its dialog is still open, before dismiss is called.
        controller.pause().stop().destroy();
        LoadingView.dismiss();
        assertFalse(LoadingView.isShow());
    }
}
