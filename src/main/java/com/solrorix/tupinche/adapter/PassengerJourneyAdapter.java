/*
 * Binds passenger trips to list rows and drives the status update flow a passenger starts by
 * tapping a row. getView fills a recycled row through its Holder and colours it by trip status, or
 * in light gray when the adapter serves the history screen. It then labels the row by request
 * status. An accepted trip whose start time falls within the update window gets a clickable
 * "status update" label. A tap stores the trip, its status and that row's label views in fields. A
 * chain of dialogs then sets the new status and calls updateJourneyStatus. That call sends the
 * trip to the server and, on a network failure, restores the stored status.
 */
package com.solrorix.tupinche.adapter;

import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.UpdatePassengersTripStatus;
import com.solrorix.tupinche.passenger.PassengerJourneyFragment;
import com.solrorix.tupinche.utils.CommonUtils;
import com.solrorix.tupinche.utils.TimeUtility;
import com.solrorix.tupinche.view.CommentStatusDialogView;
import com.solrorix.tupinche.view.ReasonDialogView;
import com.solrorix.tupinche.view.TripStatusDialogView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PassengerJourneyAdapter extends BaseAdapter {
	/**
	 * Rows read this list directly; setData and resetData change it in place, so the list object
	 * is never replaced.
	 */
	public ArrayList<Trip> _trips = new ArrayList<Trip>();
	
	private LayoutInflater _inflater;
	private Context _context;
	private Fragment mFragment;
	private TripStatusDialogView tripStatusDialog;
	/**
	 * currentTrip, previousStatus, _passengerState and _passengerStateImage are set together in
	 * the row click handler and read by the dialog callbacks and updateJourneyStatus; a second tap
	 * overwrites them.
	 */
	private Trip currentTrip;
	private Trip.TripStatus previousStatus;
	private TextView _passengerState;
	private ImageView _passengerStateImage;
	/**
	 * When true, getView skips the per-status colouring and paints every row light gray.
	 */
	private boolean _isHistoryActivity;
	private CommentStatusDialogView commentStatusDialogView;
	private ReasonDialogView reasonDialogView;
	
	// 30 minutes before departure the status can be updated
	private long timeDiffValue =1000L * 60 * 30;
	
	
	/**
	 * The fragment is kept so a successful change to Arrived can call refreshData on it; it must
	 * be a PassengerJourneyFragment for that cast to work.
	 */
	public PassengerJourneyAdapter(Context context, Fragment fragment, boolean isHistoryActivity) {
		this._inflater = LayoutInflater.from(context);
		this._context = context;
		this.mFragment = fragment;
		this._isHistoryActivity = isHistoryActivity;
	}
	
	/**
	 * Leaves mFragment null, so no fragment refresh follows an Arrived update.
	 */
	public PassengerJourneyAdapter(Context context, boolean isHistoryActivity) {
		this._inflater = LayoutInflater.from(context);
		this._context = context;
		this._isHistoryActivity = isHistoryActivity;
	}
	
	/**
	 * Copies the given trips into the existing list and redraws; a null argument makes addAll
	 * throw.
	 */
	public void setData(ArrayList<Trip> trips) {
		this._trips.clear();
		this._trips.addAll(trips);
		notifyDataSetChanged();
	}
	
	public void resetData() {
		this._trips.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this._trips.size();
	}

	@Override
	public Object getItem(int position) {
		return this._trips.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the row position as the id, so ids are not stable across setData calls.
		return position;
	}

	/**
	 * Binds one row in three passes: status colours, request status label, then places, cost,
	 * distance and city. It also reattaches the click listener, so recycled rows always act on
	 * their current trip.
	 */
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final Holder holder;
		// Inflates without a parent and caches every child view in a Holder tag, so later binds
		// skip findViewById.
		if(convertView == null) {
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.passenger_journey_list_item, null);
			holder.carState = (ImageView) convertView.findViewById(R.id.pj_car_state);
			holder.journeyDispose = (TextView) convertView.findViewById(R.id.pj_dispose);
			holder.userAvater = (ImageView) convertView.findViewById(R.id.user_avater);
			holder.hour = (TextView) convertView.findViewById(R.id.pj_date_hour);
			holder.amorpm = (TextView) convertView.findViewById(R.id.pj_date_amorpm);
			holder.day = (TextView) convertView.findViewById(R.id.pj_date_day);
			holder.inceptionPoint = (TextView) convertView.findViewById(R.id.pj_inception_point);
			holder.fianlPoint = (TextView) convertView.findViewById(R.id.pj_fianl_point);
			holder.needPoint = (TextView) convertView.findViewById(R.id.pj_need_point);
			holder.passengerState = (TextView) convertView.findViewById(R.id.pj_status);
			holder.passengerStateImage =(ImageView)convertView.findViewById(R.id.pj_confirm_imageview);
			holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.status_layout);
			holder.journeyDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.city = (TextView) convertView.findViewById(R.id.city);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		final Trip trip = this._trips.get(position);
		if (_isHistoryActivity) {
			holder.carState.setImageResource(R.drawable.icon_history_bg);
			setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour,holder.amorpm,holder.day, holder.carState);
		}else {
			// The status sets the car state image and gives the same colour to the time labels and
			// the image background through setTextColor.
			switch (trip.getStatus()) {
			case Empty:
				holder.carState.setImageResource(R.drawable.empty_bg);
				setTextColor(_context.getResources().getColor(R.color.green), holder.hour,holder.amorpm,holder.day, holder.carState);
				break; 
			case Full:
			case InTheCar:
				holder.carState.setImageResource(R.drawable.full_up_bg);
				setTextColor(_context.getResources().getColor(R.color.orange), holder.hour, holder.amorpm,holder.day,holder.carState);
				break;
			case Cancel:
				holder.carState.setImageResource(R.drawable.icon_cancel);
				setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm,holder.day,holder.carState);
				break;
			case Expired:
				holder.carState.setImageResource(R.drawable.icon_overdue);
				setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm,holder.day,holder.carState);
				break;
			case Arrived:
				holder.carState.setImageResource(R.drawable.icon_arrive);
				setTextColor(_context.getResources().getColor(R.color.green), holder.hour, holder.amorpm,holder.day,holder.carState);
				holder.passengerState.setText(_context.getResources().getString(R.string.text_arrived));
				holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_accept);
				break;
			case Dismissed:
				holder.carState.setImageResource(R.drawable.icon_overdue);
				setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm,holder.day,holder.carState);
				break;
			case Success:
				holder.carState.setImageResource(R.drawable.full_up_bg);
				setTextColor(_context.getResources().getColor(R.color.orange), holder.hour, holder.amorpm,holder.day,holder.carState);
				break;
			default:
				break;
			}
		}
		// Each case sets the passenger state text, so this switch decides the final label even for
		// Arrived rows.
		switch (trip.getTripRequestStatus()) {
		case Applyed:
			holder.passengerState.setText(_context.getResources().getString(R.string.text_to_be_confirmed));
			holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
			holder.passengerState.setTextColor(_context.getResources().getColor(R.color.light_gray));
			break;
		case Accepted:
			// Parses the full start time text; if parsing throws, targetDate stays null and the
			// comparison below still runs.
			SimpleDateFormat selectDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date targetDate = null;
			try {
				targetDate = selectDateFormat.parse(trip.getStartTimeText());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// With timeDiffValue at 1000 × 60 × 30 = 1,800,000 ms, a difference up to half an hour
			// shows the orange "status update" label that the click handler looks for.
			if (DateTimeUtility.getDateDiffInMilliSeconds(targetDate, new Date()) <= timeDiffValue) {
				holder.passengerState.setText(_context.getResources().getString(R.string.text_status_update));
				holder.passengerState.setTextColor(_context.getResources().getColor(R.color.orange));
				holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_refresh);
			}else {
				holder.passengerState.setText(_context.getResources().getString(R.string.text_accepted));
				holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_accept);
				holder.passengerState.setTextColor(_context.getResources().getColor(R.color.light_gray));
			}
			break;
		case Rejected:
			holder.passengerState.setText(_context.getResources().getString(R.string.text_rejected));
			holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
			holder.passengerState.setTextColor(_context.getResources().getColor(R.color.light_gray));
			break;
		case Canceled:
			holder.passengerState.setText(_context.getResources().getString(R.string.text_canceled));
			holder.passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
			holder.passengerState.setTextColor(_context.getResources().getColor(R.color.light_gray));
			break;
		default:
			// An unknown request status clears both label and icon, so nothing is left over from a
			// recycled row.
			holder.passengerState.setText("");
			holder.passengerStateImage.setImageDrawable(null);
			break;
		}
		
	
		
		if (!TextUtils.isEmpty(trip.getStartPlace())) {
			holder.inceptionPoint.setText(trip.getStartPlace());
		}
		if (!TextUtils.isEmpty(trip.getEndPlace())) {
			holder.inceptionPoint.setText(trip.getEndPlace());
		}
		
		// Takes "HH:mm" after the space in the start time text. For example "...
		// 14:30:00" shows "14:30". Without such a part both labels are cleared.
		String[] timeParts = trip.getStartTimeText().split(" ");
		boolean hasTime = timeParts.length > 1 && timeParts[1].length() >= 5;
		holder.hour.setText(hasTime ? timeParts[1].substring(0, 5) : "");
		
		if (!hasTime) {
			holder.amorpm.setText("");
		} else if (Integer.parseInt(timeParts[1].substring(0,2)) >= 12) {
			holder.amorpm.setText("pm");
		}else {
			holder.amorpm.setText("am");
		}
		
		
		// The day label is only set when the start time is non-empty and converts to a date.
		String startTime = trip.getStartTimeText();  
        if(!TextUtils.isEmpty(startTime))  
        {                    
            Date date = DateTimeUtility.covertStringToDate(startTime);  
            if(date != null)  
            {  
                String strDate = TimeUtility.generateDateTimeString1(date);  
                holder.day.setText(strDate);  
            }  
        } 

		// These final assignments set the start and end place labels regardless of the checks
		// above; cost is shown through string concatenation.
		holder.inceptionPoint.setText(trip.getStartPlace());
		holder.fianlPoint.setText(trip.getEndPlace());
		holder.needPoint.setText(trip.getCost()+"");
		
		// A final copy of the holder lets the listener reach this row's label views.
		final Holder holder1 = holder;
		holder.statusLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Repeated taps in quick succession are dropped before any dialog opens.
				if (CommonUtils.isFastDoubleClick()) {
					return;
				}
				// The choice is made from the label text as shown, so only rows given the "status
				// update" string in the Accepted case open the dialog.
				if (holder1.passengerState.getText()
						.toString()
						.equals(_context.getResources().getString(R.string.text_status_update))) {
					
					MobclickAgent.onEvent(_context, _context.getResources()  
							.getString(R.string.Key_UMEvent_Button20));
					// These fields are what the dialog callbacks and updateJourneyStatus work on;
					// previousStatus is the value restored if the request fails.
					currentTrip = trip;
					previousStatus = trip.getStatus();
					_passengerState = holder1.passengerState;
					_passengerStateImage = holder1.passengerStateImage;
					// The dialog receives the trip's current status; its callback reports the
					// choice as type 1, 2 or 3.
					tripStatusDialog = new TripStatusDialogView(_context,currentTrip.getStatus());
					tripStatusDialog.setDialogCallback(tripStatusDialogcallback);
					tripStatusDialog.show();
				}
			}
		});
		
		// A negotiable value of 1 shows the label; INVISIBLE hides it but keeps its space in the
		// layout.
		if (trip.getNegotiable() == 1) {
			holder.journeyDispose.setVisibility(View.VISIBLE);
		}else {
			holder.journeyDispose.setVisibility(View.INVISIBLE);
		}
	
		// Both labels are cleared first so a recycled row keeps no old text when the trip has no
		// extra data.
		holder.journeyDistance.setText("");
		holder.city.setText("");
		if (trip.getOtherJson() != null) {  
			int distance = trip.getOtherJson().getDistance();
			if (!TextUtils.isEmpty(distance+"") && distance >= 0) {
				
				// A distance of 0 shows "< 1 km", 12 shows "12  km", and a negative value leaves
				// the label blank.
				if (distance == 0) {
					holder.journeyDistance.setText("< 1 km");					
				}else {
					holder.journeyDistance.setText(distance +"  km");
					
				}
			}else {
				holder.journeyDistance.setText("");
			}  
			
			Log.e("--distance3--", "----"+distance);  
	    	String startProvince = trip.getOtherJson().getStartProvince();  
			String startCity = trip.getOtherJson().getStartCity();  
			String endProvince = trip.getOtherJson().getEndProvince();  
			String endCity = trip.getOtherJson().getEndCity(); 
			Log.e("--2--", "----"+startProvince+"--"+startCity+"--"+endProvince+"--"+endCity);  
			
			// Builds "start - end" and puts a province before its city only when the province is
			// present and differs from the city. For example, province A with city A to province B
			// with city C gives "A - B C".
			if (!TextUtils.isEmpty(startProvince) && !TextUtils.isEmpty(endProvince)) {
				// The literal text "null" for a province is handled like a missing province.
				if (startProvince.equals("null") || endProvince.equals("null")) {
					if (startProvince.equals("null") && endProvince.equals("null")) {
						
						if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
							holder.city.setText(startCity + " - " + endCity);
						}else {
							holder.city.setText("");
						}
					}
					else if (startProvince.equals("null") && !endProvince.equals("null")) {
						if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
							
							if (!endProvince.equals(endCity)) {
								holder.city.setText(startCity + " - " + endProvince + " "  + endCity);
							}else if (endProvince.equals(endCity)) {
								holder.city.setText(startCity + " - " + endCity);
							}
						}else {
							holder.city.setText("");
						}
					}
					else if (!startProvince.equals("null") && endProvince.equals("null")) {
						if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
							
							if (!startProvince.equals(startCity)) {
								holder.city.setText(startProvince + " " + startCity + " - " + endCity);
							} else if (startProvince.equals(startCity)) {
								holder.city.setText(startCity + " - " + endCity);
							}
						}else {
							holder.city.setText("");
						}
					}
				}else {
					if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
						if (startProvince.equals(startCity) && !endProvince.equals(endCity)) {
							
							holder.city.setText(startCity + " - " + endProvince + " " + endCity);
						} else if (!startProvince.equals(startCity) && endProvince.equals(endCity)) {
							
							holder.city.setText(startProvince + " " + startCity + " - " + endCity);
						} else if (startProvince.equals(startCity) && endProvince.equals(endCity)) {
							
							holder.city.setText(startCity + " - " + endCity);
						} else {
							
							holder.city.setText(startProvince + " " + startCity + " - " + endProvince + " " + endCity);
						} 
					}else {
						holder.city.setText("");
					}
				}			
			}else if(TextUtils.isEmpty(startProvince) && TextUtils.isEmpty(endProvince)) {
				if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
					holder.city.setText(startCity + " - " + endCity);
				}else {
					holder.city.setText("");
				}
			}else if (!TextUtils.isEmpty(startProvince) && TextUtils.isEmpty(endProvince)) {
				if (startProvince.equals(startCity)) {
					holder.city.setText(startCity + " - " + endCity);
				}else {
					holder.city.setText(startProvince + " " + startCity  + " - " + endCity);
				}
			}else if (TextUtils.isEmpty(startProvince) && !TextUtils.isEmpty(endProvince)) {
				if (endProvince.equals(endCity)) {
					holder.city.setText(startCity  + " - " + endCity);
				}else {
					holder.city.setText(startCity  + " - " + endProvince + " " + endCity);
				}
			}
		}		
		
		return convertView;
	}
	
	/**
	 * Type 1 marks the trip InTheCar and sends it at once. Type 2 asks for payment confirmation,
	 * then a rating, before sending Arrived. Type 3 asks for a reason and sends Dismissed.
	 */
	TripStatusDialogView.TripStatusDialogcallback tripStatusDialogcallback =new TripStatusDialogView.TripStatusDialogcallback() {
		
		@Override
		public void dialogdo(int type) {
			switch (type) {
			case 1:
				// Comment and grade are reset so values from an earlier choice are not sent with
				// InTheCar.
				currentTrip.setDismissComment("");
				currentTrip.setGrade(0);  
				currentTrip.setStatus(Trip.TripStatus.InTheCar);
				tripStatusDialog.dismiss();
				updateJourneyStatus();
				break;
			case 2:
				
				tripStatusDialog.dismiss();
				// The prompt shows the trip cost; the cancel button has no listener, so cancelling
				// leaves the trip status as it was and sends nothing.
				new AlertDialog.Builder(_context)
						.setTitle(_context.getResources().getString(R.string.dialog_title))
						.setMessage(
								_context.getResources().getString(
										R.string.prompt_pay,
										currentTrip.getCost()))
						.setPositiveButton(
								_context.getResources().getString(
										R.string.dialog_sure),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										// Status is set to Arrived before the rating dialog opens;
										// the request itself is sent from the rating callback.
										currentTrip.setStatus(Trip.TripStatus.Arrived);
										commentStatusDialogShow();
									}
								})
						.setNegativeButton(
								_context.getResources().getString(
										R.string.dialog_cancel), null).show();
				break;
			case 3:
				tripStatusDialog.dismiss();
				reasonDialogShow();
				break;
			}
		}
	};
	
	/**
	 * Sends Arrived with the service rating cast to int as the grade, so 3.5 stars becomes 3; the
	 * vehicle condition rating is not stored.
	 */
	CommentStatusDialogView.CommentStatusDialogcallback commentStatusDialogcallback =new CommentStatusDialogView.CommentStatusDialogcallback() {
		
		@Override
		public void dialogdo(RatingBar vehicleonditionCommentRating,RatingBar serviceCommentRating) {
			currentTrip.setDismissComment("");
			currentTrip.setGrade((int) serviceCommentRating.getRating());
			currentTrip.setStatus(Trip.TripStatus.Arrived);
			commentStatusDialogView.dismiss();
			updateJourneyStatus();
		}
	};
	
	/**
	 * Stores the entered reason as the dismiss comment with grade 0 and sends the trip as
	 * Dismissed.
	 */
	ReasonDialogView.ReasonDialogcallback reasonDialogcallback =new ReasonDialogView.ReasonDialogcallback() {
		
		@Override
		public void dialogdo(String reason) {
			currentTrip.setDismissComment(reason);
			currentTrip.setGrade(0);
			currentTrip.setStatus(Trip.TripStatus.Dismissed);
			reasonDialogView.dismiss();
			updateJourneyStatus();
		}
	};
	
	/**
	 * Applies one colour to the three time labels and to the car state image's background.
	 */
	private void setTextColor(int color, TextView hour, TextView amorpm, TextView day, ImageView carState){
		hour.setTextColor(color);
		amorpm.setTextColor(color);
		day.setTextColor(color);
		carState.setBackgroundColor(color);
	}
	
	/**
	 * A new dialog is built each time and kept in a field so the callback can dismiss it.
	 */
	private void commentStatusDialogShow(){
		commentStatusDialogView = new CommentStatusDialogView(_context);
		commentStatusDialogView.setDialogCallback(commentStatusDialogcallback);		
		commentStatusDialogView.show();
	}
	
	/**
	 * Same pattern as the rating dialog: the field lets reasonDialogcallback dismiss this
	 * instance.
	 */
	private void reasonDialogShow(){
		reasonDialogView = new ReasonDialogView(_context);
		reasonDialogView.setDialogCallback(reasonDialogcallback);		
		reasonDialogView.show();
	}
	
	/**
	 * Sends currentTrip, whose status the dialog callbacks have already changed, with the
	 * logged-in user id. On success it updates the row's stored label views; on a network failure
	 * it restores the earlier status.
	 */
	private void updateJourneyStatus(){
		UpdatePassengersTripStatus updateTripStatus = new UpdatePassengersTripStatus(LoginConfiguration.getCurrentUserId(_context),currentTrip);
		// Snapshots the trip and its earlier status so the failure handler restores the right trip
		// even if another tap has changed the fields.
		final Trip sentTrip = currentTrip;
		final Trip.TripStatus sentPreviousStatus = previousStatus;
		// The JSON content type is set on the shared engine instance before the call.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");  
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(updateTripStatus,3,true,new HttpEngineCallback(){
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				HttpInvokeItem.HttpInvokeItemStandardOutput result = ((UpdatePassengersTripStatus) item).getOutput();
				// Reads the current fields rather than the snapshot, so the labels changed are
				// those of the most recently tapped row.
				switch (currentTrip.getTripRequestStatus()) {
				case Canceled:
					_passengerState.setText(_context.getResources().getString(R.string.text_canceled));
					_passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
					break;
				case Rejected:
					_passengerState.setText(_context.getResources().getString(R.string.text_rejected));
					_passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
					break;
				case Applyed:
					_passengerState.setText(_context.getResources().getString(R.string.text_to_be_confirmed));
					_passengerStateImage.setImageResource(R.drawable.passenger_journey_waiting);
					break;
				default:
					break;
				}
				// Arrived shows the arrived label and asks the fragment, when one was given, to
				// reload its trips.
				if (currentTrip.getStatus() == Trip.TripStatus.Arrived) {
					_passengerState.setText(_context.getResources().getString(R.string.text_arrived));
					_passengerStateImage.setImageResource(R.drawable.passenger_journey_accept);
					if (mFragment != null) ((PassengerJourneyFragment) mFragment).refreshData();
				}
				notifyDataSetChanged();
				// Result codes 1 and 0 both count as success; any other code shows the failure
				// message, but the local status change stays.
				if (result.code == 1 || result.code == 0) {
					Toast.makeText(_context, R.string.text_update_state_succeed, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(_context, R.string.text_update_state_failed, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Only a failure not served from cache restores the earlier status, hides the
				// loading view and shows the network message.
				if (!isCache) {
					LoadingView.dismiss();
					sentTrip.setStatus(sentPreviousStatus);
					notifyDataSetChanged();
					Toast.makeText(_context, _context.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    /**
     * Caches one row's child views; getView stores it as the row's tag and reads it back for
     * recycled rows.
     */
    class Holder {  
    	ImageView userAvater;
    	ImageView carState;
		TextView hour;
		TextView amorpm;
		TextView day;
		TextView inceptionPoint;
		TextView fianlPoint;
		TextView needPoint;
		ImageView passengerStateImage;
		TextView passengerState;
		LinearLayout statusLayout;
		TextView journeyDistance;
		TextView journeyDispose;
		TextView city;
	}
}
