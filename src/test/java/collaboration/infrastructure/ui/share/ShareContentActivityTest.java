/*
 * Exercises ShareContentActivity through its send button. Text over 140 characters is refused with
 * a toast. The first share signs in and then hands the text on, and a later share posts without
 * signing in again. open() passes the text as shareText, and send() finds the button by its label.
 */
package collaboration.infrastructure.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import collaboration.infrastructure.ui.R;
import testsupport.Wait;

/** Posting to Weibo, signing in to it first, and the 140-character limit. */
@RunWith(RobolectricTestRunner.class)
public class ShareContentActivityTest {
    private static ShareContentActivity open(String text) {
        return Robolectric.buildActivity(ShareContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareContentActivity.class).putExtra("shareText", text)).setup().get();
    }

    private static void send(ShareContentActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its 发送 label rather than by an id, and the first view with that
        // text is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, "发送", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void signsInOnceThenPosts() {
        // 141 copies of one character, one over the limit.
        ShareContentActivity tooLong = open(new String(new char[141]).replace('\0', '好'));
        send(tooLong);
        assertEquals("分享内容不能超过140个字", ShadowToast.getTextOfLatestToast());

        ShareContentActivity first = open("拼车去");
        assertEquals("拼车去", ((EditText) first.findViewById(R.id.editText)).getText().toString());
        send(first);
        // The first send finishes the activity at once while the sign-in carries on; the wait ends
        // when the follow-up activity is started.
        assertTrue(first.isFinishing());
        Wait.until(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.showedToast("绑定成功"));
        // The started intent carries the shared text as EXTRA_TEXT.
        assertEquals("拼车去", shadowOf(first).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ShareContentActivity second = open("再拼一次");
        send(second);
        // The second share ends with the success toast and again starts an activity with the text.
        Wait.until(() -> "兔拼车: 分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("再拼一次", shadowOf(second).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
