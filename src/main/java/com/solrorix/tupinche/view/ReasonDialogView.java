/*
 * Shows the trip-failure reason dialog from dialog_trip_reason and reports the typed text. The
 * constructor finds the views and wires both buttons, so setDialogCallback must be called before
 * the user can press submit. Submit leaves the dialog open, and only cancel or dismiss closes it.
 */
package com.solrorix.tupinche.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.utils.CommonUtils;

/**
 * Asks the passenger why the trip fell through and passes the typed reason to the callback on
 * submit.
 */
public class ReasonDialogView {
	private Dialog dialog;
	private Context context;
	private EditText reason;
	private Button _submit;
	private Button cancel;

	/**
	 * Stays null until setDialogCallback is called. Pressing submit before then throws
	 * NullPointerException.
	 */
	private ReasonDialogcallback dialogcallback;

	public ReasonDialogView(Context con) {
		context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_trip_reason);

		reason = (EditText) dialog.findViewById(R.id.reason);
		_submit = (Button) dialog.findViewById(R.id.submit);
		cancel = (Button) dialog.findViewById(R.id.cancel);

		setListener();
	}

	public void setListener() {
		_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips a press that follows the previous one within half a second, so a double
				// tap does not send the reason twice.
				if (!CommonUtils.isFastDoubleClick()) {
					// The text is trimmed and may be empty, and the callback decides what to do
					// with it. The dialog is not closed here.
					dialogcallback.dialogdo(reason.getText().toString().trim());
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setDialogCallback(ReasonDialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	public void show() {
		dialog.show();
	}

	/**
	 * hide only hides the window and keeps the dialog for a later show. dismiss removes it.
	 */
	public void hide() {
		dialog.hide();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public interface ReasonDialogcallback {
		public void dialogdo(String reason);
	}
}
