/*
 * Checks that InsideWebActivity loads the URL and title it is given, and shows its back/forward
 * bar only when the intent asks for it. The first page is built from an intent made by
 * ActivityUtility.CreateWebActivityIntent from a BaseActivity. The second is built from a
 * hand-made intent with the extras Url, WithNavigationBottomBar and MainColorResId.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collaboration.infrastructure.ui.util.ActivityUtility;

/** An in-app web page, with the chat links' back/forward bar. */
@RunWith(RobolectricTestRunner.class)
public class InsideWebActivityTest {
    @Test
    public void showsThePageWithItsTitle() {
        BaseActivity from = Robolectric.buildActivity(BaseActivity.class).setup().get();
        InsideWebActivity page = Robolectric.buildActivity(InsideWebActivity.class,
                ActivityUtility.CreateWebActivityIntent(from, "帮助", "http://docs.example/app/help")).setup().get();
        // Robolectric's WebView shadow records the last URL passed to it for loading, so this
        // shows the page was asked for without any network fetch.
        assertEquals("http://docs.example/app/help", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("帮助", page.getTitleBar().getTitleTextButton().getText().toString());
        // With the helper's intent the bar is GONE; the second intent sets WithNavigationBottomBar
        // to true and expects it VISIBLE.
        assertEquals(View.GONE, page.findViewById(R.id.web_navigation_bar).getVisibility());

        Intent link = new Intent(RuntimeEnvironment.getApplication(), InsideWebActivity.class)
                .putExtra("Url", "http://docs.example/x").putExtra("WithNavigationBottomBar", true).putExtra("MainColorResId", R.color.iface);
        InsideWebActivity chat = Robolectric.buildActivity(InsideWebActivity.class, link).setup().get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.web_navigation_bar).getVisibility());
    }
}
