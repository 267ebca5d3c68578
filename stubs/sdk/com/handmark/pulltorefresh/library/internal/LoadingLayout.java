// Stand-in for PullToRefresh's LoadingLayout (com.handmark.pulltorefresh.library.internal): the
// loading row of a pull-to-refresh view. It takes no room until a refresh runs; then it shows
// "正在载入…" and the last-updated label.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingLayout extends LinearLayout {
    private final TextView state;
    private final TextView lastUpdated;

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        state = new TextView(context);
        state.setText("正在载入…");
        lastUpdated = new TextView(context);
        addView(state);
        addView(lastUpdated);
        setRefreshing(false);
    }

    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdated.setText(label);
    }

    /** Shows the row while refreshing, and collapses it to no height otherwise. */
    public void setRefreshing(boolean refreshing) {
        state.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        lastUpdated.setVisibility(refreshing && lastUpdated.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
