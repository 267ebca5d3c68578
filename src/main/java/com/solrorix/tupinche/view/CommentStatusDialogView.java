/*
 * Wraps a styled Dialog holding two RatingBars and a submit button, and passes both bars to a
 * callback the caller supplies when submit is tapped. The constructor inflates the layout, finds
 * the widgets and wires the listener. The caller then sets the callback and calls show, and the
 * dialog stays open until the caller hides or dismisses it.
 */
package com.solrorix.tupinche.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.utils.CommonUtils;

public class CommentStatusDialogView {
	private Dialog dialog;
	private Context context;
	private RatingBar vehicleonditionCommentRating;
	private RatingBar serviceCommentRating;
	private Button _submit;

	/**
	 * The submit listener uses this without a null check, so setDialogCallback must run before the
	 * user can tap submit.
	 */
	private CommentStatusDialogcallback dialogcallback;

	public CommentStatusDialogView(Context con) {
		context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_trip_comment_status);

		vehicleonditionCommentRating = (RatingBar) dialog
				.findViewById(R.id.vehicle_condition_comment_rating);
		serviceCommentRating = (RatingBar) dialog
				.findViewById(R.id.service_comment_rating);

		_submit = (Button) dialog.findViewById(R.id.submit);

		setListener();
	}

	public void setListener() {
		_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps for which isFastDoubleClick returns true are ignored.
				if (!CommonUtils.isFastDoubleClick()) {
					dialogcallback.dialogdo(vehicleonditionCommentRating,
							serviceCommentRating);
				}
			}
		});
	}

	public void setDialogCallback(CommentStatusDialogcallback dialogcallback) {
		this.dialogcallback = dialogcallback;
	}

	public void show() {
		dialog.show();
	}

	public void hide() {
		dialog.hide();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public interface CommentStatusDialogcallback {
		public void dialogdo(RatingBar vehicleonditionCommentRating,
		        RatingBar serviceCommentRating);
	}
}
