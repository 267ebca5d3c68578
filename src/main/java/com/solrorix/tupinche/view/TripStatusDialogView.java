/*
 * Wraps a styled Dialog with got on, arrive in and break promise action buttons plus cancel, and
 * reports the chosen action to a caller-supplied callback as an int code. The constructor inflates
 * the layout, hides the buttons that do not fit the given status and wires the listeners. The
 * caller sets the callback and then shows the dialog.
 */
package com.solrorix.tupinche.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.utils.CommonUtils;

public class TripStatusDialogView {
	private Dialog dialog;
	private Context context;
	private Button gotOn;
	private Button arriveIn;
	private Button breakPromise;
	private Button cancel;

	private TripStatusDialogcallback dialogcallback;

	public TripStatusDialogView(Context con, Trip.TripStatus status) {
		context = con;
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_trip_status);

		gotOn = (Button) dialog.findViewById(R.id.got_on);
		arriveIn = (Button) dialog.findViewById(R.id.arrive_in);
		breakPromise = (Button) dialog.findViewById(R.id.break_promise);
		cancel = (Button) dialog.findViewById(R.id.cancel);

		// Statuses are compared by value(). When the status is already InTheCar, only the arrive
		// in and cancel buttons stay visible.
		if (status.value() == Trip.TripStatus.InTheCar.value()) {
			gotOn.setVisibility(View.GONE);
			breakPromise.setVisibility(View.GONE);
		}

		setListener();
	}

	/**
	 * The callback receives code 1 for got on, 2 for arrive in and 3 for break promise. Each
	 * action button ignores taps for which isFastDoubleClick returns true.
	 */
	public void setListener() {
		gotOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					dialogcallback.dialogdo(1);
				}
			}
		});

		arriveIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					dialogcallback.dialogdo(2);
				}
			}
		});

		breakPromise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CommonUtils.isFastDoubleClick()) {
					dialogcallback.dialogdo(3);
				}
			}
		});

		// Cancel only dismisses the dialog, with no double-click check and no callback.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Must be set before any action tap, because the listeners call it without a null check.
	 */
	public void setDialogCallback(TripStatusDialogcallback dialogcallback) {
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

	public interface TripStatusDialogcallback {
		public void dialogdo(int action);
	}
}
