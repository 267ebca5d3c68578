/*
 * Shows a driver's trip to a passenger and lets the passenger greet the driver or request or
 * cancel a seat. onCreate renders the Trip parcel from the intent, then loadDriverTripDetail
 * fetches a fresh copy and chains setDriverInfo, getCreatorUserInfo and getDriverImage. One
 * loading view is opened at the start of that chain and closed along it. Booking runs from the
 * button through a confirmation dialog to getUserDetail, which checks the point balance before
 * carPool posts the request. The label of the booking button is itself the state that decides
 * whether a click books or cancels, and currentTrip, user and isHistoryActivity are shared by the
 * callbacks.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.DriverUser;
import collaboration.infrastructure.invokeitems.GetDriverDetail;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.GetUserInfo;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.DriverJourneyActivity;
import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.adapter.ActionAdapter;
import com.solrorix.tupinche.adapter.DriverImageGridAdapter;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.journey.datamodel.Person;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.invokeitem.GetDriverTripDetail;
import com.solrorix.tupinche.journey.invokeitem.PostCarPool;
import com.solrorix.tupinche.journey.invokeitem.PostCarPoolCancel;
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

//乘客行程详情
public class PassengerJourneyDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Circular avatar of the trip creator, loaded from a URL built from the image host base URL
     * and user.imageId.
     */
    private CircularImage userAvater;
    /**
     * Trip status image; setTextViewColor also paints its background, so its color follows the
     * status.
     */
    private ImageView carState;
    private TextView journeyDispose;
    private TextView inceptionPoint;
    private TextView fianlPoint;
    /**
     * Shows the trip cost in points, the same value getUserDetail compares against the passenger's
     * balance before booking.
     */
    private TextView needPoint;
    /**
     * Tapping this row opens DriverJourneyActivity for the trip creator.
     */
    private RelativeLayout rlDriverRoute;
    //date time
    private TextView hour;
    private TextView amorpm;
    private TextView day;
    //state
    private ImageView ivPassengerState;
    private TextView tvPassengerState;
    //sayHello
    private Button greet;
    /**
     * Its label text doubles as booking state: when it equals text_car_pooling_cancel a click
     * cancels, otherwise it opens the booking dialog. setDriverInfo, carPool and carPoolCancel
     * keep the label in step with the server.
     */
    private Button carPooling;
    private ImageView leftBtn;
    private ImageView secondLeftBtn;
    private ImageView rightBtn;
    private myselfGridView actionGridView;
    private ActionAdapter actionAdapter;
    /**
     * Resource ids of amenity icons, cleared and rebuilt on each setDriverInfo call.
     */
    private List<Integer> drawables = new ArrayList<Integer>();
    /**
     * Starts as the parcel from the intent and is replaced by the server copy in
     * loadDriverTripDetail; most methods dereference it without a null check, so the intent is
     * expected to carry "trip".
     */
    private Trip currentTrip;
    private TextView creatorName;
    private RatingBar serviceRating;
    private RatingBar carRating;
    private GridView gvCarImage;
    private DriverImageGridAdapter driverImageAdapter;

    private TextView distance;
    private TextView city;
    /**
     * Holds this activity so the anonymous callbacks can use it as a Context.
     */
    private Activity _activity;

    /**
     * Creator profile; null until GetUserInfo succeeds, so greeting does nothing before then, and
     * getImageToken reads its imageId.
     */
    private DirectoryUser user;

    //是否为历史行程
    private boolean isHistoryActivity;

    /**
     * Last booking dialog shown, kept so MyURLSpan can dismiss it when its link is tapped.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views are bound in setTitleBar and initView before initViewData
        // writes to them, and the network load runs last so the intent copy of the trip is shown
        // first and then refreshed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passenger_journey_details);
        this._activity = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without a bundle or a "trip" parcel, currentTrip stays null and initViewData will
            // throw on its first access.
            currentTrip = (Trip) bundle.getParcelable("trip");
        }

        // Only the presence of the extra is tested; its value is ignored, so even an extra set to
        // false marks the view as history.
        isHistoryActivity = getIntent().hasExtra("isHistoryActivity");
        setTitleBar();
        initView();
        MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page11));

        initViewData();
        loadDriverTripDetail();
    }

    /**
     * The second left button acts as back; the left and right buttons are hidden and the title is
     * set to the journey detail string.
     */
    public void setTitleBar() {
        leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
        leftBtn.setVisibility(View.GONE);

        secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
        secondLeftBtn.setVisibility(View.VISIBLE);
        secondLeftBtn.setOnClickListener(this);

        rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
        rightBtn.setVisibility(View.GONE);

        TextView topTitle = (TextView) findViewById(R.id.activity_title);
        topTitle.setText(R.string.journey_detail);

    }

    /**
     * Binds the views and registers this activity as click listener for the route row, greet and
     * booking buttons; onClick matches the clicked view by identity against these fields.
     */
    private void initView() {
        carState = (ImageView) findViewById(R.id.journey_car_state);
        this.journeyDispose = (TextView) findViewById(R.id.pj_dispose);
        this.userAvater = (CircularImage) findViewById(R.id.driver_avater);

        this.hour = (TextView) findViewById(R.id.pj_date_hour);
        this.amorpm = (TextView) findViewById(R.id.pj_date_amorpm);
        this.day = (TextView) findViewById(R.id.pj_date_day);

        this.inceptionPoint = (TextView) findViewById(R.id.pj_inception_point);
        this.fianlPoint = (TextView) findViewById(R.id.pj_fianl_point);
        this.needPoint = (TextView) findViewById(R.id.pj_need_point);

        this.actionGridView = (myselfGridView) findViewById(R.id.action_more);

        creatorName = (TextView) findViewById(R.id.creator_name);
        serviceRating = (RatingBar) findViewById(R.id.service_rating);
        carRating = (RatingBar) findViewById(R.id.car_rating);
        gvCarImage = (GridView) findViewById(R.id.gv_car_image);

        rlDriverRoute = (RelativeLayout) findViewById(R.id.rl_driver_route);
        rlDriverRoute.setOnClickListener(this);
        greet = (Button) findViewById(R.id.btn_greet);
        greet.setOnClickListener(this);
        carPooling = (Button) findViewById(R.id.btn_car_pooling);
        carPooling.setOnClickListener(this);

        ivPassengerState = (ImageView) findViewById(R.id.pj_confirm_imageview);
        tvPassengerState = (TextView) findViewById(R.id.pj_status);

        city = (TextView) findViewById(R.id.city);
        distance = (TextView) findViewById(R.id.distance);
    }


    /**
     * Renders the trip from the intent copy: status image and color, booking button visibility,
     * distance and city label (non-history only), start time, places, cost and the negotiable
     * label.
     */
    private void initViewData() {

        // History trips use the history image and gray text and never show the booking button
        // here, whatever the status.
        if (isHistoryActivity) {
            carState.setImageResource(R.drawable.icon_history_bg);
            //需要将文字颜色变为淡灰色
            setTextViewColor(this.getResources().getColor(R.color.light_gray));
            carPooling.setVisibility(View.GONE);
        } else {
            // Empty is the one listed status that leaves the booking button as laid out; Full,
            // InTheCar and Success share the full image in orange, Cancel, Expired and Dismissed
            // are gray, Arrived is green. An unlisted status leaves the layout defaults.
            switch (currentTrip.getStatus()) {
                case Empty:
                    carState.setImageResource(R.drawable.empty_bg);
                    setTextViewColor(this.getResources().getColor(R.color.green));
                    break;
                case Full:
                    carState.setImageResource(R.drawable.full_up_bg);
                    setTextViewColor(this.getResources().getColor(R.color.orange));
                    carPooling.setVisibility(View.GONE);
                    break;
                case InTheCar:
                    carState.setImageResource(R.drawable.full_up_bg);
                    setTextViewColor(this.getResources().getColor(R.color.orange));
                    carPooling.setVisibility(View.GONE);
                    break;
                case Cancel:
                    carState.setImageResource(R.drawable.icon_cancel);
                    setTextViewColor(this.getResources().getColor(R.color.light_gray));
                    carPooling.setVisibility(View.GONE);
                    break;
                case Expired:
                    carState.setImageResource(R.drawable.icon_overdue);
                    setTextViewColor(this.getResources().getColor(R.color.light_gray));
                    carPooling.setVisibility(View.GONE);
                    break;
                case Arrived:
                    carState.setImageResource(R.drawable.icon_arrive);
                    setTextViewColor(this.getResources().getColor(R.color.green));
                    carPooling.setVisibility(View.GONE);
                    break;
                case Dismissed:
                    carState.setImageResource(R.drawable.icon_overdue);
                    setTextViewColor(this.getResources().getColor(R.color.light_gray));
                    carPooling.setVisibility(View.GONE);
                    break;
                case Success:
                    carState.setImageResource(R.drawable.full_up_bg);
                    setTextViewColor(this.getResources().getColor(R.color.orange));
                    carPooling.setVisibility(View.GONE);
                    break;
            }
            // Distance and the city label are filled only when the trip carries otherJson;
            // otherwise they keep their layout text.
            if (currentTrip.getOtherJson() != null) {
                int kilometre = currentTrip.getOtherJson().getDistance();
                if (TextUtils.isEmpty(kilometre + "") || kilometre < 0) {
                    distance.setText("");
                } else if (kilometre == 0) {
                    distance.setText("< 1  km");
                } else {
                    distance.setText(kilometre + "  km");
                }

                Log.e("--distance4--", "----" + kilometre);

                String startProvince = currentTrip.getOtherJson().getStartProvince();
                String startCity = currentTrip.getOtherJson().getStartCity();
                String endProvince = currentTrip.getOtherJson().getEndProvince();
                String endCity = currentTrip.getOtherJson().getEndCity();
                Log.e("--4--", "----" + startProvince + "--" + startCity + "--" + endProvince + "--" + endCity);


                // Builds "start - end", dropping a province when it equals its city. Example:
                // start province "A", start city "A", end province "B", end city "C" gives "A - B
                // C"; if both provinces differ from their cities the result is "P1 C1 - P2 C2".
                if (!TextUtils.isEmpty(startProvince) && !TextUtils.isEmpty(endProvince)) {
                    // A province holding the literal text "null" is treated like a missing one,
                    // and the branches below drop it from the label.
                    if (!startProvince.equals("null") && !endProvince.equals("null")) {
                        if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                            if (startProvince.equals(startCity) && !endProvince.equals(endCity)) {
                                city.setText(startCity + " - " + endProvince + " " + endCity);
                            } else if (!startProvince.equals(startCity) && endProvince.equals(endCity)) {
                                city.setText(startProvince + " " + startCity + " - " + endCity);
                            } else if (startProvince.equals(startCity) && endProvince.equals(endCity)) {
                                city.setText(startCity + " - " + endCity);
                            } else {
                                city.setText(startProvince + " " + startCity + " - " + endProvince + " " + endCity);
                            }
                        } else {
                            city.setText("");
                        }
                    } else if (startProvince.equals("null") && endProvince.equals("null")) {
                        if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                            city.setText(startCity + " - " + endCity);
                        } else {
                            city.setText("");
                        }
                    } else if (startProvince.equals("null") && !endProvince.equals("null")) {
                        if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                            if (!endProvince.equals(endCity)) {
                                city.setText(startCity + " - " + endProvince + " " + endCity);
                            } else if (endProvince.equals(endCity)) {
                                city.setText(startCity + " - " + endCity);
                            }
                        } else {
                            city.setText("");
                        }
                    } else if (!startProvince.equals("null") && endProvince.equals("null")) {
                        if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                            if (!startProvince.equals(startCity)) {
                                city.setText(startProvince + " " + startCity + " - " + endCity);
                            } else if (startProvince.equals(startCity)) {
                                city.setText(startCity + " - " + endCity);
                            }
                        } else {
                            city.setText("");
                        }
                    }
                } else if (TextUtils.isEmpty(startProvince) && TextUtils.isEmpty(endProvince)) {//空 空
                    if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                        city.setText(startCity + " - " + endCity);
                    } else {
                        city.setText("");
                    }
                } else {//空 有 或 有 空
                    if (TextUtils.isEmpty(startProvince)) {
                        if (endProvince.equals(endCity)) {
                            city.setText(startCity + " - " + endCity);
                        } else {
                            city.setText(startCity + " - " + endProvince + " " + endCity);
                        }
                    }
                    if (TextUtils.isEmpty(endProvince)) {
                        if (startProvince.equals(startCity)) {
                            city.setText(startCity + " - " + endCity);
                        } else {
                            city.setText(startProvince + " " + startCity + " - " + endCity);
                        }
                    }
                }

            }
        }


        if (!TextUtils.isEmpty(currentTrip.getStartPlace())) {
            inceptionPoint.setText(currentTrip.getStartPlace());
        }
        if (!TextUtils.isEmpty(currentTrip.getEndPlace())) {
            inceptionPoint.setText(currentTrip.getEndPlace());
        }
        // Expects getStartTimeText as "<date> <HH:mm...>" with a single space. For "x 14:30:00"
        // the label is "14:30" and the hour is 14, giving "pm". Text with no space, or a time
        // shorter than five characters, leaves the hour and am/pm labels unset.
        String[] timeParts = currentTrip.getStartTimeText().split(" ");
        // Both the space-split part and its five-character length are checked before substring, so
        // the substring calls cannot go out of range.
        if (timeParts.length > 1 && timeParts[1].length() >= 5) {
            hour.setText(timeParts[1].substring(0, 5));
            int hourTemp = Integer.parseInt(timeParts[1].substring(0, 2));
            if (hourTemp >= 12) {
                amorpm.setText("pm");
            } else {
                amorpm.setText("am");
            }
        }

        // The day label comes from the full start text parsed by DateTimeUtility; if parsing
        // yields null the label keeps its previous text.
        String startTime = currentTrip.getStartTimeText();
        if (!TextUtils.isEmpty(startTime)) {
            Date startDate = DateTimeUtility.covertStringToDate(startTime);
            if (startDate != null) {
                day.setText(TimeUtility.generateDateTimeString(startDate));
            }
        }

        // These sets run unconditionally, after the guarded ones above, so they decide the final
        // place texts and the cost is shown as its plain string form.
        inceptionPoint.setText(currentTrip.getStartPlace());
        fianlPoint.setText(currentTrip.getEndPlace());
        needPoint.setText(currentTrip.getCost() + "");

        // A negotiable value of exactly 1 shows the label; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if (currentTrip.getNegotiable() == 1) {
            journeyDispose.setVisibility(View.VISIBLE);
        } else {
            journeyDispose.setVisibility(View.INVISIBLE);
        }

        // The car image adapter starts empty; getDriverImage fills it with setData once the driver
        // detail arrives.
        driverImageAdapter = new DriverImageGridAdapter(_activity);
        gvCarImage.setAdapter(driverImageAdapter);
    }

    /**
     * Applies one status color to the three time labels and the status image background.
     */
    private void setTextViewColor(int color) {
        this.hour.setTextColor(color);
        this.amorpm.setTextColor(color);
        this.day.setTextColor(color);
        this.carState.setBackgroundColor(color);
    }

    //获取行程详情
    private void loadDriverTripDetail() {
        LoadingView.show(this, this);
        final GetDriverTripDetail driverTripDetail = new GetDriverTripDetail(LoginConfiguration.getCurrentUserId(_activity), currentTrip.getId());
        MainApplication.getRideSharingEngineInstance().invokeAsync(driverTripDetail, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean b) {
                // From here on, booking, cancelling, chatting and the route link all use the
                // server copy of the trip, not the intent parcel.
                currentTrip = ((GetDriverTripDetail) httpInvokeItem).getOutput();
                setDriverInfo();
                // Continues the chain: creator profile, then driver ratings and car images.
                getCreatorUserInfo();
                LoadingView.dismiss();
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean b) {
                if (!b) {
                    LoadingView.dismiss();
                    Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows amenity icons in a fixed order, e.g. noSmoke 1 and withWifi 1 give no-smoking then
     * wifi, and hides the grid when none apply. Then it sets the booking button from the current
     * user's request on this trip.
     */
    private void setDriverInfo() {
        drawables.clear();
        //add images 内容
        if (currentTrip.getNoSmoke() == 1) {
            drawables.add(R.drawable.nosmoking_selected);
        }
        if (currentTrip.getNoPet() == 1) {
            drawables.add(R.drawable.nodog_selected);
        }
        if (currentTrip.getNoSnack() == 1) {
            drawables.add(R.drawable.nofood_selected);
        }
        if (currentTrip.getNoLoudly() == 1) {
            drawables.add(R.drawable.nospeak_selected);
        }
        if (currentTrip.getWithWifi() == 1) {
            drawables.add(R.drawable.wifi_selected);
        }
        if (currentTrip.getWithUsb() == 1) {
            drawables.add(R.drawable.battery_selected);
        }
        if (currentTrip.getWithMusic() == 1) {
            drawables.add(R.drawable.music_selected);
        }
        // The adapter is built even when the list is empty but attached only when there is at
        // least one icon.
        actionAdapter = new ActionAdapter(_activity, drawables);
        if (drawables.size() > 0) {
            actionGridView.setVisibility(View.VISIBLE);
            actionGridView.setAdapter(actionAdapter);
        } else {
            actionGridView.setVisibility(View.GONE);
        }

        // The first requester whose id matches the current user decides the button and returns.
        // For a non-history view that match makes the button visible again, even if initViewData
        // hid it for the trip status.
        if (currentTrip.getTripRequesters() != null && currentTrip.getTripRequesters().size() > 0) {
            for (Person person : currentTrip.getTripRequesters()) {
                if (person.getId().equals(LoginConfiguration.getCurrentUserId(_activity))) {
                    if (isHistoryActivity) {
                        carPooling.setVisibility(View.GONE);
                    } else {
                        carPooling.setVisibility(View.VISIBLE);
                    }

                    // Canceled hides the button; Applyed and Accepted show the cancel label, so
                    // the next click cancels; Rejected, Default and any other status show the
                    // request label.
                    switch (person.getTripRequestStatus()) {
                        case Canceled:
                            carPooling.setVisibility(View.GONE);
                            return;
                        case Rejected:
                            carPooling.setText(getResources().getText(R.string.text_car_pooling));
                            return;
                        case Default:
                            carPooling.setText(getResources().getText(R.string.text_car_pooling));
                            return;
                        case Applyed:
                            carPooling.setText(getResources().getText(R.string.text_car_pooling_cancel));
                            return;
                        case Accepted:
                            carPooling.setText(getResources().getText(R.string.text_car_pooling_cancel));
                            return;
                        default:
                            carPooling.setText(getResources().getText(R.string.text_car_pooling));
                            return;
                    }
                }
            }
            // Requesters exist but none is the current user: the method returns and leaves the
            // button label unchanged.
            return;
        }
        // With no requesters at all, the button offers a new request.
        carPooling.setText(getResources().getText(R.string.text_car_pooling));
    }

    /**
     * Fetches the creator profile, shows the name, loads the avatar from the stored base URL or
     * fetches it first via getImageToken, and then starts getDriverImage in either case.
     */
    private void getCreatorUserInfo() {
        GetUserInfo getUserInfo = new GetUserInfo(currentTrip.getCreatorUserId());
        MainApplication.getRideSharingEngineInstance().invokeAsync(getUserInfo, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean b) {
                user = ((GetUserInfo) httpInvokeItem).getOutput();
                creatorName.setText(user.name);

                // Calls isEmpty directly, so it expects imageId to be non-null; an empty id skips
                // the avatar and keeps the default image.
                if (!user.imageId.isEmpty()) {
                    if (LoginConfiguration.getQiniuBaseUrl(_activity) != null && LoginConfiguration.getQiniuBaseUrl(_activity).length() > 0) {
                        final String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), user.imageId);
                        BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                    } else {
                        // With no base URL stored yet, getImageToken fetches and saves it, then
                        // loads the avatar itself.
                        getImageToken();
                    }
                }
                getDriverImage();
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean b) {
                if (!b) {
                    LoadingView.dismiss();
                    Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches the creator's driver record for the two ratings and the car images; if the image
     * list is null or empty the adapter keeps its current data.
     */
    private void getDriverImage() {
        GetDriverDetail getDriverDetail = new GetDriverDetail(currentTrip.getCreatorUserId());
        MainApplication.getRideSharingEngineInstance().invokeAsync(getDriverDetail, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean b) {
                // Closes the loading view opened in loadDriverTripDetail, ending the success path
                // of the chain.
                LoadingView.dismiss();
                DriverUser driverUser = ((GetDriverDetail) httpInvokeItem).getOutput();
                serviceRating.setRating(driverUser.averageDriverGrade);
                carRating.setRating(driverUser.averageVehicleGrade);

                if (driverUser.images != null && driverUser.images.size() > 0) {
                    ArrayList<Guid> arrayList = new ArrayList<>();
                    // Null entries are skipped, so the adapter receives only non-null image ids in
                    // their original order.
                    for (int i = 0; i < driverUser.images.size(); i++) {
                        if (driverUser.images.get(i) != null) {
                            arrayList.add(driverUser.images.get(i));
                        }
                    }
                    driverImageAdapter.setData(arrayList);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean b) {
                if (!b) {
                    LoadingView.dismiss();
                    Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    //获取七牛token
    public void getImageToken() {
        LoadingView.show(_activity, _activity, R.string.text_submitting_info);

        GetImageToken getImageToken = new GetImageToken();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);
        MainApplication.getRideSharingEngineInstance().invokeAsync(getImageToken, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                final GetImageToken.GetImageTokenResult result = ((GetImageToken) httpInvokeItem).getOutput();
                // Only codes 0 and 1 are handled; any other code leaves the settings unchanged and
                // shows no message.
                if (result.code == 1 || result.code == 0) {
                    LoginConfiguration.setBucket(_activity, result.bucket);
                    LoginConfiguration.setImageToken(_activity, result.qiniuToken);
                    LoginConfiguration.setQiniuBaseUrl(_activity, result.qiniuBaseUrl);

                    // Reads user, which getCreatorUserInfo set before calling this method.
                    if (!user.imageId.isEmpty()) {
                        final String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), user.imageId);
                        BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                    }
                }

            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                LoadingView.dismiss();
                Toast.makeText(_activity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dispatches by comparing the clicked view with the stored fields; each branch except back
     * also logs an analytics event.
     */
    @Override
    public void onClick(View v) {
        if (v == secondLeftBtn) {
            finish();
        } else if (v == greet) {
            MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button17));
            // Greeting is ignored until the creator profile has loaded.
            if (user != null) {
                createTalk(user, null);
            }
        } else if (v == carPooling) {
            MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button18));

            // The label decides the action: it equals the cancel string after a successful booking
            // or when setDriverInfo found an Applyed or Accepted request.
            if (carPooling.getText().toString().equals(this.getResources().getString(R.string.text_car_pooling_cancel))) {
                carPoolCancel();
            } else {
                //预约
                showDlgWithLinkText();
            }
        } else if (v == rlDriverRoute) {
            // Passes the creator id under "userId" so the next screen shows that driver's
            // journeys.
            Intent intent = new Intent(this, DriverJourneyActivity.class);
            intent.putExtra("userId", currentTrip.getCreatorUserId());
            startActivity(intent);
        }
    }

    /**
     * Refreshes the current user's points, caches them as a string, and books only when points are
     * at least the trip cost; e.g. 5 points against a cost of 8 shows the not-enough toast and
     * sends nothing. On the booking path the loading view stays open until carPool finishes.
     */
    private void getUserDetail() {
        LoadingView.show(_activity, _activity, R.string.text_submitting_info);

        final GetUserDetail userDetail = new GetUserDetail(LoginConfiguration.getCurrentUserId(_activity));

        MainApplication.getRideSharingEngineInstance().invokeAsync(userDetail, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                DirectoryUser output = ((GetUserDetail) httpInvokeItem).getOutput();
                LoginConfiguration.setUserPoint(_activity, output.point + "");

                if (output.point >= currentTrip.getCost()) {
                    carPool();
                } else {
                    LoadingView.dismiss();
                    Toast.makeText(_activity, getResources().getString(R.string.prompt_point_not_enough), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                LoadingView.dismiss();
                Toast.makeText(_activity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Posts the seat request for currentTrip with a JSON content type. Codes 0 or 1 flip the
     * button to the cancel label; -3 and -4 show their own messages; any other code shows a
     * generic failure, and the label is left as it was.
     */
    private void carPool() {
        PostCarPool postCarPool = new PostCarPool(LoginConfiguration.getCurrentUserId(_activity), currentTrip);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);

        MainApplication.getRideSharingEngineInstance().invokeAsync(postCarPool, 3, true, new HttpEngineCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                HttpInvokeItem.HttpInvokeItemStandardOutput result = ((PostCarPool) httpInvokeItem).getOutput();

                LoadingView.dismiss();
                if (result.code == 1 || result.code == 0) {
                    Toast.makeText(_activity, R.string.text_post_car_pooling_succeed, Toast.LENGTH_SHORT).show();
                    carPooling.setText(getResources().getString(R.string.text_car_pooling_cancel));
                } else if (result.code == -3) {
                    Toast.makeText(_activity, R.string.text_post_over_limit, Toast.LENGTH_SHORT).show();
                } else if (result.code == -4) {
                    Toast.makeText(_activity, R.string.text_post_forbidden, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(_activity, R.string.text_post_car_pooling_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                LoadingView.dismiss();
                Toast.makeText(_activity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the cancellation for currentTrip; codes 0 or 1 switch the label back to the request
     * text, so the next click books again, and any other code keeps the cancel label.
     */
    private void carPoolCancel() {
        LoadingView.show(_activity, _activity, R.string.text_submitting_info);
        PostCarPoolCancel post = new PostCarPoolCancel(LoginConfiguration.getCurrentUserId(_activity), currentTrip);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);

        MainApplication.getRideSharingEngineInstance().invokeAsync(post, 3, true, new HttpEngineCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                HttpInvokeItem.HttpInvokeItemStandardOutput result = ((PostCarPoolCancel) httpInvokeItem).getOutput();
                LoadingView.dismiss();
                if (result.code == 1 || result.code == 0) {
                    Toast.makeText(_activity, R.string.text_post_car_pooling_cancel_succeed, Toast.LENGTH_SHORT).show();
                    carPooling.setText(getResources().getString(R.string.text_car_pooling));
                } else {
                    Toast.makeText(_activity, R.string.text_post_car_pooling_cancel_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean fromCache) {
                LoadingView.dismiss();
                Toast.makeText(_activity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a talk request with the creator as driver, the current user as passenger and this
     * trip id, and asks SendMessage for the talk. On success it calls the optional callback, which
     * onClick passes as null, and opens MessageListActivity with the talk id and the creator's
     * name.
     */
    private void createTalk(final DirectoryUser user, final OnNewTalkCompleted onNewTalkCompleted) {
        LoadingView.show(_activity, _activity, R.string.start_chat);
        TalkRequestEntity tre = new TalkRequestEntity();
        tre.setDriverId(currentTrip.getCreatorUserId());
        tre.setPassengerId(LoginConfiguration.getCurrentUserId(_activity));
        tre.setTripId(currentTrip.getId());
        tre.setCreatorName(user.name);

        SendMessage.queryTalk(_activity, false, tre, user.id, new OnGettingTalk() {
            @Override
            public void onTalkGot(Guid talkId) {
                LoadingView.dismiss();
                if (onNewTalkCompleted != null)
                    onNewTalkCompleted.newTalkCompleted(talkId, true);
                Intent intent = new Intent(_activity, MessageListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("talkId", talkId);
                bundle.putString("talkName", user.name);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onGettingTalkFailed() {
                LoadingView.dismiss();
                Toast.makeText(_activity, getResources().getString(R.string.create_talk_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Shows the insurance notice with a clickable reference link before booking; the cancel button
     * just closes it, and the positive button starts getUserDetail.
     */
    private void showDlgWithLinkText() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_with_link_text, null);
        TextView linkTextView = (TextView) contentView.findViewById(R.id.link_text_view);
        TextView contentTextView = (TextView) contentView.findViewById(R.id.content_text_view);
        contentTextView.setText(getString(R.string.accident_insurance_tips));
        linkTextView.setText(Html.fromHtml("<a href=\"http://www.chinalife.com.cn/publish/zhuzhan/1005/2011/20111117105250580974283/20111117105250580974283_.html\">参考链接</a> "));
        // Without LinkMovementMethod the anchor from Html.fromHtml would be drawn but taps on it
        // would not open the link.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Keeps the dialog reference so MyURLSpan can dismiss it.
        mAlertDialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.accident_insurance_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUserDetail();
                    }
                })
                .show();
    }

    /**
     * A URLSpan that opens its URL as usual, then dismisses the stored booking dialog and clears
     * the reference so it is not dismissed twice.
     */
    private class MyURLSpan extends URLSpan {
        @Override
        public void onClick(View widget) {
            super.onClick(widget);
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }

        public MyURLSpan(String url) {
            super(url);
        }
    }

}
