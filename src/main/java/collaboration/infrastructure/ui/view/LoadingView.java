package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import collaboration.infrastructure.ui.R;

/**
 * The one modal "loading" dialog of the app. show() while it is up only changes its text;
 * dismiss() may be called at any time, also after its activity has gone.
 */
public class LoadingView {
    private static ProgressDialog dialog;
    private static Activity owner;

    public static void show(Context context, Activity activity) {
        show(context, activity, R.string.loading_view_normal_msg);
    }

    public static synchronized void show(Context context, Activity activity, int messageRes) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog != null && owner == activity && dialog.isShowing()) {
            dialog.setMessage(context.getString(messageRes));
            return;
        }
        dismiss();
        owner = activity;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(context.getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing() && owner != null && !owner.isDestroyed()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException e) {
                // The window may already be gone with its activity.
            }
        }
        dialog = null;
        owner = null;
    }

    public static synchronized boolean isShow() {
        return dialog != null && dialog.isShowing();
    }
}
