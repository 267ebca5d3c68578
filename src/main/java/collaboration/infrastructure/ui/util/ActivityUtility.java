/*
 * Builds an intent for InsideWebActivity that carries a page title and URL under the extra keys
 * "Title" and "Url"; the receiver must read them by those exact keys.
 */
package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.content.Intent;

import collaboration.infrastructure.ui.InsideWebActivity;

public class ActivityUtility {

    public static Intent CreateWebActivityIntent(Activity currentActivity, String title, String url) {
        Intent intent = new Intent(currentActivity, InsideWebActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        return intent;
    }
}
