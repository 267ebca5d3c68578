// Stand-in for appcompat-v7's SearchView (android.support.v7.widget), which ships only as an AAR:
// the framework's android.widget.SearchView (its OnQueryTextListener and OnCloseListener are
// inherited), whose search button carries the app's id "search_button" as appcompat's does.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int appId = getResources().getIdentifier("search_button", "id", context.getPackageName());
        View button = findViewById(getResources().getIdentifier("search_button", "id", "android"));
        if (appId != 0 && button != null) {
            button.setId(appId);
        }
    }
}
