// Stand-in for PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library): a view
// that holds a scrolling view and calls its OnRefreshListener2 when the user pulls it down at
// its top (onPullDownToRefresh) or, in BOTH mode, up at its end (onPullUpToRefresh), or when
// setRefreshing is called. A new pull waits for onRefreshComplete; DISABLED never refreshes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * Watches each touch only after the children have handled it and starts a refresh on release, so,
 * unlike the library, no loading header follows the finger during the drag.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final float PULL_DP = 60;
    private final LoadingLayout loadingLayout;
    private final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds the scrolling view; the loading layout already exists. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public LoadingLayout getLoadingLayoutProxy() {
        return loadingLayout;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void setRefreshing() {
        refresh(true);
    }

    public void onRefreshComplete() {
        refreshing = false;
        loadingLayout.setRefreshing(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float pulled = (event.getY() - downY) / getResources().getDisplayMetrics().density;
            if (pulled > PULL_DP && !refreshableView.canScrollVertically(-1)) {
                refresh(true);
            } else if (pulled < -PULL_DP && !refreshableView.canScrollVertically(1)) {
                refresh(false);
            }
        }
        return handled;
    }

    private void refresh(boolean fromStart) {
        if (refreshing || mode == Mode.DISABLED || (!fromStart && mode != Mode.BOTH)) {
            return;
        }
        refreshing = true;
        loadingLayout.setRefreshing(true);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * The library also has PULL_FROM_END and MANUAL_REFRESH_ONLY modes; this stub has neither.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
