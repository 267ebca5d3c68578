/*
 * Signs in a user on the shared StubServer and builds the URL of that user's avatar image. That
 * URL feeds the image detail screen and the two gallery screens. Detail must download the image to
 * a file, show it and save it when storage is mounted; a bad URL must show a toast and finish the
 * screen. The galleries must count their pages and show captions. Each viewer is declared to run
 * in a different process from the app.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.common.Guid;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.Wait;

/** An image downloaded, shown and saved; a gallery with its counter and captions. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String url;

    @Before
    public void avatarOnTheServer() throws Exception {
        StubServer server = StubServer.shared();
        server.reset();
        Guid me = Colleagues.signIn(2, "王五");
        // The user's ImageId comes from the server, so the image URL matches what the server
        // actually serves.
        JSONObject user = (JSONObject) server.call("GET", "Users/" + me, null, UUID.fromString(me.toString()));
        url = server.root() + "images/" + user.getString("ImageId");
    }

    @Test
    public void downloadsShowsAndSavesAnImage() {
        File path = new File(app.getCacheDir(), "detail.png");
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class,
                CollaborationIntentCenter.createImageDetailIntent(app, url, path.getPath())).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // The download is asynchronous; once a bitmap is shown, the file at the given path must
        // have been written.
        Wait.until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(path.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gesture_group).getVisibility());
        // Saving to the gallery needs external storage to be mounted, so its state is set just
        // before the click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.gesture_image_down).performClick();
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());

        ImageDetailActivity missing = Robolectric.buildActivity(ImageDetailActivity.class, CollaborationIntentCenter
                .createImageDetailIntent(app, url + "x", new File(app.getCacheDir(), "missing.png").getPath())).setup().get();
        // A bad URL shows the no-network toast.
        Wait.until(() -> "网络不可用，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        // The activity finishes after a delay, which two seconds of main-looper idle runs through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(missing.isFinishing());
    }

    @Test
    public void swipesAGalleryWithCaptions() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(url, url));
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class,
                CollaborationIntentCenter.createImagePagerIntentViaUrls(app, urls, 0)).setup().get();
        TextView current = (TextView) pager.findViewById(R.id.image_header_current);
        // Two URLs give a total of 2, and the counter shows pages starting from 1.
        assertEquals("2", ((TextView) pager.findViewById(R.id.image_header_total)).getText().toString());
        assertEquals("1", current.getText().toString());
        // a swipe reaches the pager's listener, the page dots, which hand it on to the screen
        ((ViewPager.OnPageChangeListener) pager.findViewById(R.id.indicator)).onPageScrolled(1, 0f, 0);
        // Scrolling to page 1 makes the counter read 2.
        assertEquals("2", current.getText().toString());

        ImagePagerExtendActivity captions = Robolectric.buildActivity(ImagePagerExtendActivity.class,
                new android.content.Intent(app, ImagePagerExtendActivity.class).putExtra("imageUrlList", urls)
                        .putExtra("textList", new ArrayList<>(Arrays.asList("车内照片"))).putExtra("displayPosition", 0)).setup().get();
        // The caption view only exists after the pager has built its first page.
        Wait.until(() -> captions.findViewById(R.id.pager_item_text) != null);
        assertEquals("车内照片", ((TextView) captions.findViewById(R.id.pager_item_text)).getText().toString());
    }

    /** Closing a viewer ends its process, so the viewers run apart from the app that opened them. */
    @Test
    public void theViewersRunInTheirOwnProcess() throws Exception {
        // Each viewer must run in a process with a different name from the application's.
        for (Class<?> viewer : new Class<?>[]{ImageDetailActivity.class, ImagePagerActivity.class, ImagePagerExtendActivity.class})
            assertNotEquals(app.getApplicationInfo().processName,
                    app.getPackageManager().getActivityInfo(new ComponentName(app, viewer), 0).processName);
    }
}
