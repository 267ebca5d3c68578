package collaboration.common.view.ui;

import android.view.View;

/**
 * Gets the text to send and the view that sent it.
 */
public interface OnSendButtonClickedListener {
	void onClicked(View view, String text);
}
