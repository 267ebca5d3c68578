/*
 * Shows one driver trip, taken from the "trip" parcelable extra, and lets the driver manage it.
 * Status, time, places, cost and route cities are painted from that extra right away. A server
 * request then loads the full trip detail and builds the amenity icons and two horizontal rows of
 * participants: requesters with accept/reject buttons, and people who have chatted. Accept/reject
 * and cancel-trip calls report back through callbacks that redraw rows or finish the screen, and
 * tapping any avatar opens a chat. currentTrip and isHasPersonAccept are shared state that these
 * callbacks read and update.
 */
package com.solrorix.tupinche;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.ActionAdapter;
import com.solrorix.tupinche.adapter.AppliedParticipantAdapter;
import com.solrorix.tupinche.adapter.ContactedParticipantAdapter;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.journey.datamodel.Person;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.datamodel.TripRequestStatus;
import com.solrorix.tupinche.journey.invokeitem.GetDriverTripDetail;
import com.solrorix.tupinche.journey.invokeitem.UpdateDriverTripStatus;
import com.solrorix.tupinche.journey.invokeitem.UpdateTripRequestStatus;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;
import com.solrorix.tupinche.talktime.ui.callbacks.OnNewTalkCompleted;
import com.solrorix.tupinche.utils.TimeUtility;
import com.solrorix.tupinche.view.myselfGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles its own title-bar back button and submit (cancel trip) clicks. Avatar and accept/reject
 * taps use per-row anonymous listeners.
 */
public class DriverJourneyDetailActivity extends BaseActivity implements
		OnClickListener {
	private ImageView leftBtn;
	private ImageView secondLeftBtn;
	private ImageView rightBtn;
	private DisplayMetrics dm;
	private Activity _activity;
	private ImageView carState;
	private TextView journeyDispose, distance;
	private TextView hour, amorpm, day;
	private TextView inceptionPoint, fianlPoint, needPoint, city;

	private HorizontalScrollView hsCarPool;
	private HorizontalScrollView hsCarContact;
	private LinearLayout carpoolAvater, contactAvater;
	private ImageView carPoolLeft, carPoolRight, contactLeft, contactRight;
	/**
	 * True when the starting intent carries an "isHistoryActivity" extra at all, whatever its
	 * value. In that mode the wave image stays hidden and every row is treated as if a passenger
	 * were already accepted.
	 */
	private boolean _isHistoryActivity;
	private CircularImage userAvater;
	private myselfGridView actionGridView;
	private ActionAdapter actionAdapter;
	private AppliedParticipantAdapter appliedParticipantAdapter;
	private ContactedParticipantAdapter contactParticipantAdapter;
	private RelativeLayout rlAvater;
	private Button _submit;
	private ImageView backon;
	private RelativeLayout rlCarPool, rlCarContact;
	private TextView promptCarPool, promptCarContact;
	/*
	 * pass car info
	 */
	private Trip currentTrip;
	/**
	 * Resource ids of the amenity icons shown in the grid. The list is cleared and refilled on
	 * each setGridViewLayout call, so a repeated load does not duplicate icons.
	 */
	private List<Integer> drawables = new ArrayList<Integer>();
	/**
	 * 判断司机是否接受过乘客
	 */
	private boolean isHasPersonAccept = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_detail);

		this._activity = this;
		// The "trip" extra is required: initViewData and loadDriverTripDetail dereference
		// currentTrip without a null check.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			this.currentTrip = (Trip) bundle.getParcelable("trip");

		_isHistoryActivity = this.getIntent().hasExtra("isHistoryActivity");
		setTitleBar();
		initView();
		MobclickAgent.onEvent(this,
				getString(R.string.Key_UMEvent_Page24));
		// The header is first filled from the intent's trip so the screen has content while the
		// request runs. initViewData is not run again after the load, so the header keeps the
		// intent's values and only the rows use the server result.
		initViewData();
		loadDriverTripDetail();

	}

	/**
	 * Only the second left button is shown and given a listener. onClick treats it as back and
	 * finishes the screen.
	 */
	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.GONE);

		secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
		secondLeftBtn.setVisibility(View.VISIBLE);
		secondLeftBtn.setOnClickListener(this);

		rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
		rightBtn.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(R.string.journey_detail);

	}

	private void initView() {
		carState = (ImageView) findViewById(R.id.journey_car_state);
		journeyDispose = (TextView) findViewById(R.id.journey_dispose);
		userAvater = (CircularImage) findViewById(R.id.user_avater);
		hour = (TextView) findViewById(R.id.journey_date_hour);
		amorpm = (TextView) findViewById(R.id.journey_date_amorpm);
		day = (TextView) findViewById(R.id.journey_date_day);
		inceptionPoint = (TextView) findViewById(R.id.inception_point);
		fianlPoint = (TextView) findViewById(R.id.fianl_point);
		needPoint = (TextView) findViewById(R.id.need_point);
		actionGridView = (myselfGridView) findViewById(R.id.action_more);
		rlAvater = (RelativeLayout) findViewById(R.id.rl_avater);
		carpoolAvater = (LinearLayout) findViewById(R.id.gv_carpool_avater);
		contactAvater = (LinearLayout) findViewById(R.id.gv_contact_avater);

		carPoolLeft = (ImageView) findViewById(R.id.car_pool_left);
		carPoolRight = (ImageView) findViewById(R.id.car_pool_right);

		contactLeft = (ImageView) findViewById(R.id.contact_left);
		contactRight = (ImageView) findViewById(R.id.contact_right);

		_submit = (Button) findViewById(R.id.submit);
		_submit.setOnClickListener(this);
		rlCarPool = (RelativeLayout) findViewById(R.id.rl_car_pool);
		rlCarContact = (RelativeLayout) findViewById(R.id.rl_car_contact);

		promptCarPool = (TextView) findViewById(R.id.prompt_car_pool);
		promptCarContact = (TextView) findViewById(R.id.prompt_car_contact);
		hsCarPool = (HorizontalScrollView) findViewById(R.id.hs_car_pool);
		hsCarContact = (HorizontalScrollView) findViewById(R.id.hs_car_contact);
		backon = (ImageView) findViewById(R.id.wave);
		city = (TextView) findViewById(R.id.city);
		distance = (TextView) findViewById(R.id.distance);

	}

	/*
	 * input value for journey detail
	 */
	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	private void initViewData() {
		// Each trip status picks the state icon and the colour of the time labels. Cancel and
		// Expired also hide the submit (cancel trip) button, so such a trip cannot be cancelled
		// again; Dismissed keeps the button.
		switch (currentTrip.getStatus()) {
		case Empty:
			carState.setImageResource(R.drawable.empty_bg);
			setTextViewColor(getResources().getColor(R.color.green));

			break;
		case Full:
			carState.setImageResource(R.drawable.full_up_bg);
			setTextViewColor(getResources().getColor(R.color.orange));
			break;
		case Cancel:
			carState.setImageResource(R.drawable.icon_cancel);
			setTextViewColor(getResources().getColor(R.color.light_gray));
			_submit.setVisibility(View.GONE);
			break;

		case InTheCar:
			carState.setImageResource(R.drawable.full_up_bg);
			setTextViewColor(getResources().getColor(R.color.orange));
			break;
		case Expired:
			carState.setImageResource(R.drawable.icon_overdue);
			setTextViewColor(getResources().getColor(R.color.light_gray));
			_submit.setVisibility(View.GONE);
			break;
		case Arrived:
			carState.setImageResource(R.drawable.icon_arrive);
			setTextViewColor(getResources().getColor(R.color.green));
			break;
		case Dismissed:
			carState.setImageResource(R.drawable.icon_overdue);
			setTextViewColor(getResources().getColor(R.color.light_gray));
			break;
		case Success:
			carState.setImageResource(R.drawable.full_up_bg);
			setTextViewColor(getResources().getColor(R.color.orange));
			break;
		default:
			break;
		}

		if (!TextUtils.isEmpty(currentTrip.getStartPlace()))
			inceptionPoint.setText(currentTrip.getStartPlace());
		if (!TextUtils.isEmpty(currentTrip.getEndPlace()))
			inceptionPoint.setText(currentTrip.getEndPlace());

		// Expects the start time as a date, a space, then at least "HH:mm". With no space or a
		// shorter time part the hour and am/pm labels stay unset. For example, a time part of
		// "14:30:00" gives "14:30", and 14 >= 12 gives "pm".
		String[] timeParts = currentTrip.getStartTimeText().split(" ");
		if (timeParts.length > 1 && timeParts[1].length() >= 5) {
			hour.setText(timeParts[1].substring(0, 5));
			// The first two characters must be digits, or parseInt throws a NumberFormatException
			// and onCreate fails. For example, "09:05" gives 9, so "am".
			if (Integer.parseInt(timeParts[1].substring(0, 2)) >= 12)
				amorpm.setText("pm");
			else
				amorpm.setText("am");
		}

		// The day label is set only when the full text converts to a Date. An empty or unparseable
		// start time leaves the label as laid out.
		String startTimeText = currentTrip.getStartTimeText();
		if (!TextUtils.isEmpty(startTimeText)) {
			Date trpiDate = DateTimeUtility.covertStringToDate(startTimeText);
			if (trpiDate != null) {
				day.setText(TimeUtility.generateDateTimeString1(trpiDate));
			}
		}

		// These sets are unconditional, so an empty or null place replaces whatever the guarded
		// sets above wrote.
		inceptionPoint.setText(currentTrip.getStartPlace());
		fianlPoint.setText(currentTrip.getEndPlace());

		// Cost is shown as a plain number with no unit; for example, a cost of 30 shows "30".
		needPoint.setText("" + currentTrip.getCost());

		// Only a negotiable value of 1 shows the label. Any other value hides it with INVISIBLE,
		// so the layout keeps its space.
		if (currentTrip.getNegotiable() == 1)
			journeyDispose.setVisibility(View.VISIBLE);
		else
			journeyDispose.setVisibility(View.INVISIBLE);

		if (currentTrip.getOtherJson() != null) {
			String startProvince, startCity, endProvince, endCity;
			int distancei = currentTrip.getOtherJson().getDistance();
			// A distance of 0 shows "< 1  km", a positive value such as 12 shows "12  km", and a
			// negative value empties the label.
			if (!TextUtils.isEmpty("" + distancei) && distancei >= 0) {
				if (distancei == 0)
					distance.setText("< 1" + "  km");
				else
					distance.setText(distancei + "  km");
			} else
				distance.setText("");
			Log.e("--distance1--", "----" + distancei);
			startProvince = currentTrip.getOtherJson().getStartProvince();
			startCity = currentTrip.getOtherJson().getStartCity();
			endProvince = currentTrip.getOtherJson().getEndProvince();
			endCity = currentTrip.getOtherJson().getEndCity();
			Log.e("--3--", "----" + startProvince + "--" + startCity + "--"
					+ endProvince + "--" + endCity);
			// Builds the "start - end" route label. Empty provinces and the literal text "null"
			// both count as missing. A province equal to its own city is dropped so the name is
			// not repeated. For example, province "Hubei" and city "Wuhan" to province and city
			// both "Shanghai" gives "Hubei Wuhan - Shanghai".
			if (TextUtils.isEmpty(startProvince) || TextUtils.isEmpty(endProvince)) {
				// Both provinces are empty: show "startCity - endCity" only when both cities are
				// non-empty, otherwise clear the label.
				if (TextUtils.isEmpty(startProvince)&&TextUtils.isEmpty(endProvince)) 
					if(!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity))
					city.setText(startCity+" - "+endCity);
			     else
				 city.setText("");
				else {
					// Exactly one province is empty, so equals is only called on the non-empty
					// one. The side with no province shows its city alone.
					if (TextUtils.isEmpty(startProvince)) {
						if (endProvince.equals(endCity))
							city.setText(startCity + " - " + endCity);
						else
							city.setText(startCity + " - " + endProvince + " " + endCity);
					}
					if (TextUtils.isEmpty(endProvince)) {
						if (startProvince.equals(startCity))
							city.setText(startCity + " - " + endCity);
						else
							city.setText(startProvince + " " + startCity + " - " + endCity);
					}
				}
			}else if (startProvince.equals("null") || endProvince.equals("null")) {
				if (startProvince.equals("null") && endProvince.equals("null")) {
					if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity))
						city.setText(startCity + " - " + endCity);
					else
						city.setText("");
				} else if (startProvince.equals("null") && !endProvince.equals("null")) {
					if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
						if (!endProvince.equals(endCity))
							city.setText(startCity + " - " + endProvince + " " + endCity);
						else if (endProvince.equals(endCity))
							city.setText(startCity + " - "
									+ endCity);
					} else
						city.setText("");
				} else if (!startProvince.equals("null") && endProvince.equals("null")) {
					if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
						if (!startProvince.equals(startCity))
							city.setText(startProvince + " " + startCity + " - "
									+ endCity);
						else if (startProvince.equals(startCity))
							city.setText(startCity + " - " + endCity);
					} else
						city.setText("");
				}
			} else {
				// Both provinces are real. The four equal/unequal combinations decide which
				// province prefixes appear; if either city is empty the label is cleared.
				if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
					if (!startProvince.equals(startCity) && !endProvince.equals(endCity))
						city.setText(startProvince + " " + startCity + " - "
								+ endProvince + " " + endCity);
					else if (startProvince.equals(startCity) && !endProvince.equals(endCity))
						city.setText(startCity + " - " + endProvince + " " + endCity);
					else if (!startProvince.equals(startCity) && endProvince.equals(endCity))
						city.setText(startProvince + " " + startCity + " - " + endCity);
					else if (startProvince.equals(startCity) && endProvince.equals(endCity))
						city.setText(startCity + " - " + endCity);
				} else
					city.setText("");

			}

		}

	}

	/**
	 * Applies one colour to the hour, am/pm and day text and to the background of the state image.
	 * Both the initial status and refreshData use this, so the header stays in one colour.
	 */
	private void setTextViewColor(int color) {
		hour.setTextColor(color);
		amorpm.setTextColor(color);
		day.setTextColor(color);
		carState.setBackgroundColor(color);
	}

	// load the trip detail, then fill the grid views
	private void loadDriverTripDetail() {
		// The loading view is dismissed only on a non-cached callback. A cached result fills the
		// rows but leaves the loading view up until the network answer arrives.
		LoadingView.show(this, this);
		GetDriverTripDetail getTriControl = new GetDriverTripDetail(
				LoginConfiguration.getCurrentUserId(_activity),
				currentTrip.getId());
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getTriControl, 0, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem sender,
							boolean isCachedResult) {
						// Replaces currentTrip with the server's object. Later cancel,
						// accept/reject and chat calls read ids and lists from this object, not
						// from the intent's copy.
						DriverJourneyDetailActivity.this.currentTrip = ((GetDriverTripDetail) sender)
								.getOutput();
						setGridViewLayout();
						if (!isCachedResult)
							LoadingView.dismiss();

					}

					@Override
					public void handleFailure(HttpInvokeItem sender,
							boolean isCachedResult) {
						if (!isCachedResult) {
							LoadingView.dismiss();
							Toast.makeText(_activity,
									getResources().getString(R.string.network_disable),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Each flag equal to 1 adds one icon, in a fixed order. For example, noSmoke=1 and withWifi=1
	 * give two icons, no-smoking then wifi. With no flags set the grid is removed with GONE.
	 */
	private void setGridViewLayout() {
		drawables.clear();

		if (currentTrip.getNoSmoke() == 1)
			drawables.add(R.drawable.nosmoking_selected);

		if (currentTrip.getNoPet() == 1)
			drawables.add(R.drawable.nodog_selected);

		if (currentTrip.getNoSnack() == 1)
			drawables.add(R.drawable.nofood_selected);

		if (currentTrip.getNoLoudly() == 1)
			drawables.add(R.drawable.nospeak_selected);

		if (currentTrip.getWithWifi() == 1)
			drawables.add(R.drawable.wifi_selected);

		if (currentTrip.getWithUsb() == 1)
			drawables.add(R.drawable.battery_selected);

		if (currentTrip.getWithMusic() == 1)
			drawables.add(R.drawable.music_selected);
		// The adapter is built even for an empty list but is attached only when there is at least
		// one icon.
		actionAdapter = new ActionAdapter(_activity, drawables);
		if (drawables.size() > 0) {
			actionGridView.setVisibility(View.VISIBLE);
			actionGridView.setAdapter(actionAdapter);
		} else
			actionGridView.setVisibility(View.GONE);
		setGridViewData();
	}

	/*
	 * set carpool and contackform gridview data
	 */
	private void setGridViewData() {

		// Requesters are built first, with accept/reject controls. Each call may set
		// isHasPersonAccept, and the flag is read while the rows are inflated.
		generateScorllPersons(true, carpoolAvater,
				currentTrip.getTripRequesters());
		generateScorllPersons(false, contactAvater,
				currentTrip.getTripTalkers());
		// The wave image appears only for a non-history trip with at least one requesting user.
		if (_isHistoryActivity) {
			// 历史的许愿列表
			backon.setVisibility(View.INVISIBLE);
		} else {
			// 未过期的许愿列表
			if (currentTrip.getRequestUserCount() > 0) {
				backon.setVisibility(View.VISIBLE);
			} else {
				backon.setVisibility(View.INVISIBLE);
			}
		}

		// A null or empty image id hides the owner avatar. Otherwise it loads from the stored base
		// URL, or fetches an image token first when no base URL is stored yet.
		if (Guid.isNullOrEmpty(currentTrip.getDisplayUserImageId()))
			userAvater.setVisibility(View.INVISIBLE);
		else {
			rlAvater.setVisibility(View.VISIBLE);
			userAvater.setVisibility(View.VISIBLE);
			if (!TextUtils
					.isEmpty(LoginConfiguration.getQiniuBaseUrl(_activity))) {
				String avater = UrlUtility.format("http://{0}/{1}", LoginConfiguration
						.getQiniuBaseUrl(_activity), currentTrip.getDisplayUserImageId());
				BOImageLoader.getInstance().DisplayImage(avater, userAvater);
			} else {
				getImageToken(currentTrip.getDisplayUserImageId());
			}
		}
	}

	/**
	 * First updates isHasPersonAccept: always true in history mode, otherwise true once any listed
	 * person has Accepted status. Nothing here resets it to false. Then it shows either the row or
	 * its prompt text and rebuilds the row from scratch.
	 */
	private void generateScorllPersons(boolean isTripRequester,
			LinearLayout linearLayout, ArrayList<Person> personList) {
		if (!_isHistoryActivity) {
			// The list is iterated with no null check, so the trip must supply a list, even if
			// empty.
			for (Person person : personList) {
				if (person.getTripRequestStatus() != null) {
					if (person.getTripRequestStatus().value() == Person.TripRequestStatus.Accepted
							.value()) {
						isHasPersonAccept = true;
						break;
					}
				}
			}
		} else
			isHasPersonAccept = true;

		if (personList.size() > 0) {
			if (isTripRequester) {
				rlCarPool.setVisibility(View.VISIBLE);
				promptCarPool.setVisibility(View.INVISIBLE);
			} else {
				rlCarContact.setVisibility(View.VISIBLE);
				promptCarContact.setVisibility(View.INVISIBLE);
			}

			// Removing old views first lets the accept callback call this again without
			// duplicating avatars.
			linearLayout.removeAllViews();
			for (Person person : personList)
				linearLayout.addView(inflatePersonView(isTripRequester, person));
		} else {
			if (isTripRequester) {
				rlCarPool.setVisibility(View.INVISIBLE);
				promptCarPool.setVisibility(View.VISIBLE);
			} else {
				rlCarContact.setVisibility(View.INVISIBLE);
				promptCarContact.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates one participant cell. Requester cells are 140dp wide and show the accept/reject
	 * container; chat cells are 100dp wide and hide it.
	 */
	private View inflatePersonView(boolean isTripRequester, final Person person) {
		View userView = LayoutInflater.from(this).inflate(
				R.layout.participant_info_detail, null);
		CircularImage userAvater = (CircularImage) userView
				.findViewById(R.id.avatar);
		TextView name = (TextView) userView.findViewById(R.id.name);
		final ImageView avaterRemove = (ImageView) userView
				.findViewById(R.id.iv_car_pool_remove);
		final ImageView avaterAccept = (ImageView) userView
				.findViewById(R.id.iv_car_pool_accept);
		LinearLayout carPool = (LinearLayout) userView
				.findViewById(R.id.ll_car_pool);

		name.setText(person.getUserName());

		if (isTripRequester) {
			carPool.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtils.dp2px(140), LinearLayout.LayoutParams.WRAP_CONTENT);
			userView.setLayoutParams(lp);
		} else {
			carPool.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtils.dp2px(100), LinearLayout.LayoutParams.WRAP_CONTENT);
			userView.setLayoutParams(lp);
		}
		// Same image source order as the owner avatar: default picture, then stored base URL, then
		// a token request that loads into this cell's own image view.
		if (Guid.isNullOrEmpty(person.getImageId()))
			userAvater.setImageResource(R.drawable.default_avatar);
		else {
			if (!TextUtils.isEmpty(LoginConfiguration
					.getQiniuBaseUrl(_activity))) {
				String imageUrl = UrlUtility.format("http://{0}/{1}",
						LoginConfiguration.getQiniuBaseUrl(_activity),
						person.getImageId());
				BOImageLoader.getInstance().DisplayImage(imageUrl, userAvater);
			} else
				getImageToken(userAvater, person.getImageId());
		}
		// Tapping an avatar opens a chat between the trip creator and this person. No completion
		// callback is passed.
		userAvater.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createTalk(person.getId(), person.getUserName(), null);

			}
		});

		// Once any passenger is accepted, the accepted person shows a disabled, pressed accept
		// icon and everyone else shows no buttons. Before that, Rejected or Canceled requests show
		// a disabled, pressed remove icon. All other requests get both active buttons.
		if (isHasPersonAccept) {
			if (person.getTripRequestStatus() != null) {
				if (person.getTripRequestStatus().value() == Person.TripRequestStatus.Accepted
						.value()) {
					avaterRemove.setVisibility(View.GONE);
					avaterAccept.setVisibility(View.VISIBLE);
					avaterAccept
							.setImageResource(R.drawable.car_pool_accept_pressed);
					avaterAccept.setEnabled(false);
				} else {
					avaterRemove.setVisibility(View.GONE);
					avaterAccept.setVisibility(View.GONE);
				}
			} else {
				avaterRemove.setVisibility(View.GONE);
				avaterAccept.setVisibility(View.GONE);
			}
		} else {
			if (person.getTripRequestStatus() != null
					&& (person.getTripRequestStatus().value() == Person.TripRequestStatus.Rejected
							.value()
					|| person.getTripRequestStatus().value() == Person.TripRequestStatus.Canceled
							.value())) {
				avaterRemove
						.setImageResource(R.drawable.car_pool_remove_pressed);
				avaterRemove.setEnabled(false);
				avaterRemove.setVisibility(View.VISIBLE);
				avaterAccept.setVisibility(View.GONE);
			} else {
				avaterRemove
						.setImageResource(R.drawable.car_pool_remove_selector);
				avaterRemove.setEnabled(true);
				avaterRemove.setVisibility(View.VISIBLE);

				avaterAccept
						.setImageResource(R.drawable.car_pool_accept_selector);
				avaterAccept.setEnabled(true);
				avaterAccept.setVisibility(View.VISIBLE);
			}
		}

		// Listeners are attached whatever the state. Buttons that are GONE or disabled do not
		// deliver taps, so only the active ones send updates.
		avaterRemove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(_activity, _activity.getResources().getString(
						R.string.Key_UMEvent_Button28));
				updateTripRequestStatus(person.getId(),
						TripRequestStatus.Status.Rejected, avaterRemove, avaterAccept);
			}
		});
		avaterAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(_activity, _activity.getResources().getString(
						R.string.Key_UMEvent_Button27));
				updateTripRequestStatus(person.getId(),
						TripRequestStatus.Status.Accepted, avaterRemove, avaterAccept);
			}
		});

		return userView;
	}

	// click event
	@Override
	public void onClick(View v) {
		if (v == secondLeftBtn)
			finish();
		else if (v == _submit) {
			MobclickAgent.onEvent(_activity,
					getString(R.string.Key_UMEvent_Button29));
			cancelTrip();
		}
	}

	/**
	 * Fetches image settings and stores the bucket, token and base URL in LoginConfiguration, so
	 * later avatar loads can skip this request. It then loads the owner avatar field. Only result
	 * codes 0 and 1 count as success; other codes do nothing.
	 */
	public void getImageToken(final Guid guid) {
		final GetImageToken getImageTokenCon = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getImageTokenCon, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(final HttpInvokeItem sender,
							boolean isCachedResult) {
						GetImageToken.GetImageTokenResult result = ((GetImageToken) sender)
								.getOutput();
						if (result.code == 1 || result.code == 0) {
							LoginConfiguration.setBucket(_activity,
									result.bucket);
							LoginConfiguration.setImageToken(_activity,
									result.qiniuToken);
							LoginConfiguration.setQiniuBaseUrl(_activity,
									result.qiniuBaseUrl);
							String imageUrl = UrlUtility.format("http://{0}/{1}",
									LoginConfiguration.getQiniuBaseUrl(_activity), guid);
							BOImageLoader.getInstance().DisplayImage(imageUrl, userAvater);
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem sender,
							boolean isCachedResult) {
						LoadingView.dismiss();
						Toast.makeText(_activity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/*
	 * cancel trip 
	 */
	@SuppressLint("InflateParams")
	private void cancelTrip() {
		// Sends currentTrip with the Cancel status value. On codes 0 or 1 it sets RESULT_OK and
		// finishes, so the caller can tell a cancel happened. Any other code keeps the screen open
		// and shows a failure toast.
		LoadingView.show(_activity, _activity);
		final UpdateDriverTripStatus tripStatusInfoControl = new UpdateDriverTripStatus(
				LoginConfiguration.getCurrentUserId(_activity), currentTrip,
				Trip.TripStatus.Cancel.value());
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				tripStatusInfoControl, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(final HttpInvokeItem sender,
							boolean isCachedResult) {
						HttpInvokeItem.HttpInvokeItemStandardOutput result = ((UpdateDriverTripStatus) sender)
								.getOutput();
						LoadingView.dismiss();
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(_activity, R.string.journey_cancel_succeed,
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();

						} else {
							Toast.makeText(_activity, R.string.journey_cancel_failed,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem sender,
							boolean isCachedResult) {
						LoadingView.dismiss();
						Toast.makeText(_activity,
								getResources().getString(R.string.network_disable),
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * callBack resresh data
	 */
	public void refreshData(TripRequestStatus.Status tripStatus) {
		// Recolours the header after a request update: Rejected gives the empty look in green,
		// Accepted gives the full look in orange. Other statuses leave it unchanged, and
		// currentTrip's own status is not changed.
		switch (tripStatus) {
		case Rejected:
			carState.setImageResource(R.drawable.empty_bg);
			setTextViewColor(getResources().getColor(R.color.green));
			break;
		case Accepted:
			carState.setImageResource(R.drawable.full_up_bg);
			setTextViewColor(getResources().getColor(R.color.orange));
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the trip id, requester id and new status value. Other result codes only dismiss the
	 * loading view, with no toast. On success, a rejection updates only this cell's buttons. An
	 * acceptance marks the person accepted in currentTrip and rebuilds the whole requester row, so
	 * every other cell loses its buttons.
	 */
	private void updateTripRequestStatus(final Guid tripRequestUserId,
			final TripRequestStatus.Status tripStatus,
			final ImageView avaterRemove, final ImageView avaterAccept) {
		LoadingView.show(_activity, _activity, R.string.text_submitting_info);
		UpdateTripRequestStatus updateTripRequestControl = new UpdateTripRequestStatus(
				LoginConfiguration.getCurrentUserId(_activity),
				currentTrip.getId(), tripRequestUserId, tripStatus.value());
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				updateTripRequestControl, 3, true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem sender,
							boolean isCachedResult) {

						LoadingView.dismiss();
						HttpInvokeItem.HttpInvokeItemStandardOutput result = ((UpdateTripRequestStatus) sender)
								.getOutput();
						if (result.code == 1 || result.code == 0) {
							if (tripStatus == TripRequestStatus.Status.Rejected) {
								avaterRemove
										.setImageResource(R.drawable.car_pool_remove_pressed);
								avaterRemove.setEnabled(false);
								avaterRemove.setVisibility(View.VISIBLE);
								avaterAccept.setVisibility(View.GONE);

								DriverJourneyDetailActivity activity = (DriverJourneyDetailActivity) _activity;
								activity.refreshData(tripStatus);
							} else if (tripStatus == TripRequestStatus.Status.Accepted) {
								isHasPersonAccept = true;
								ArrayList<Person> personList = currentTrip
										.getTripRequesters();
								for (Person person : personList) {
									// Matches by Guid and stops at the first match. If no
									// requester matches, the row is still rebuilt with the flag
									// set, which hides every button.
									if (person.getId().equals(tripRequestUserId)) {
										person.setTripRequestStatus(Person.TripRequestStatus.Accepted);
										break;
									}
								}
								generateScorllPersons(true, carpoolAvater,
										currentTrip.getTripRequesters());
								DriverJourneyDetailActivity activity = (DriverJourneyDetailActivity) _activity;
								activity.refreshData(tripStatus);
							}
							Toast.makeText(
									_activity,
									_activity.getResources().getString(
											R.string.text_request_succeed),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem sender,
							boolean isCachedResult) {

						LoadingView.dismiss();
						Toast.makeText(
								_activity,
								_activity.getResources().getString(
										R.string.network_disable),
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	// get imagetoken
	public void getImageToken(final ImageView userAvater, final Guid guid) {
		// Works like the owner-avatar version but loads into the given cell image. On failure it
		// falls back to the default avatar.
		final GetImageToken getImageTokenCon = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getImageTokenCon, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(final HttpInvokeItem sender,
							boolean isCachedResult) {
						GetImageToken.GetImageTokenResult result = ((GetImageToken) sender)
								.getOutput();
						if (result.code == 1 || result.code == 0) {
							LoginConfiguration.setBucket(_activity,
									result.bucket);
							LoginConfiguration.setImageToken(_activity,
									result.qiniuToken);
							LoginConfiguration.setQiniuBaseUrl(_activity,
									result.qiniuBaseUrl);
							String imageUrl = UrlUtility.format("http://{0}/{1}",
									LoginConfiguration.getQiniuBaseUrl(_activity),
									guid);
							BOImageLoader.getInstance().DisplayImage(imageUrl,
									userAvater);
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem sender,
							boolean isCachedResult) {
						LoadingView.dismiss();
						userAvater.setImageResource(R.drawable.default_avatar);
						Toast.makeText(_activity, R.string.network_disable,
								Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * 开启聊天
	 */
	private void createTalk(Guid passengerUserId, final String passengerName,
			final OnNewTalkCompleted onNewTalkCompleted) {
		// Builds a talk request with the trip creator as driver, the tapped person as passenger
		// and the trip id. SendMessage.queryTalk resolves it to a talk id. Success opens
		// MessageListActivity with the talk id and the person's name as its title, using request
		// code 0.
		LoadingView.show(_activity, _activity, R.string.start_chat);

		TalkRequestEntity talkEntity = new TalkRequestEntity();
		talkEntity.setDriverId(currentTrip.getCreatorUserId());
		talkEntity.setPassengerId(passengerUserId);
		talkEntity.setTripId(currentTrip.getId());

		SendMessage.queryTalk(_activity, true, talkEntity,
				passengerUserId, new OnGettingTalk() {
					@Override
					public void onTalkGot(Guid talkId) {
						LoadingView.dismiss();

						// The completion callback is optional; the avatar tap passes null, so only
						// the message screen opens.
						if (onNewTalkCompleted != null)
							onNewTalkCompleted.newTalkCompleted(talkId, true);

						Intent intent = new Intent(_activity,
								MessageListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("talkId", talkId);
						bundle.putString("talkName", passengerName);
						intent.putExtras(bundle);
						_activity.startActivityForResult(intent, 0);

					}

					@Override
					public void onGettingTalkFailed() {
						LoadingView.dismiss();
						Toast.makeText(_activity, R.string.create_talk_failed,
								Toast.LENGTH_SHORT).show();

					}
				});
	}

}
