/*
 * Binds a list of trips to rows that show the trip status, start time, route, cost, negotiable
 * marker, distance, a city summary and the avatar of a displayed user. setData and resetData
 * replace the list and trigger a rebind. getView reuses rows through a Holder kept in the view tag
 * and fills each field from the Trip at that position. Avatars load straight from the image base
 * URL in LoginConfiguration. When that URL is not stored yet, getImageToken requests it, saves it
 * for later rows and then loads the avatar.
 */
package com.solrorix.tupinche.adapter;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.utils.TimeUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JourneyAdapter extends BaseAdapter {
    /**
     * Public, so callers can read the trip behind a row; in this class its contents change only
     * through setData and resetData.
     */
    public ArrayList<Trip> _trips = new ArrayList<Trip>();
    private LayoutInflater _inflater;
    private Context _context;
    /**
     * Fixed at construction; when true, the request indicator stays hidden in every row.
     */
    private boolean _isHistoryActivity;


    public JourneyAdapter(Context context, boolean isHistoryActivity) {
        this._inflater = LayoutInflater.from(context);
        this._context = context;
        this._isHistoryActivity = isHistoryActivity;
    }

    /**
     * The trips are copied into _trips after it is cleared, so later changes to the caller's list
     * do not show until setData is called again.
     */
    public void setData(ArrayList<Trip> trips) {
        _trips.clear();
        _trips.addAll(trips);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list, so the view shows no rows.
     */
    public void resetData() {
        _trips.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _trips.size();
    }

    @Override
    public Object getItem(int position) {
        return _trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A new row looks up its child views once and stores them in a Holder tag. A recycled row
        // reads that Holder back and still shows the previous trip until the steps below overwrite
        // its fields.
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = this._inflater.inflate(R.layout.journey_list_item, null);
            holder.carState = (ImageView) convertView.findViewById(R.id.journey_car_state);
            holder.journeyDispose = (TextView) convertView.findViewById(R.id.journey_dispose);
            holder.userAvater = (CircularImage) convertView.findViewById(R.id.user_avater);
            holder.hour = (TextView) convertView.findViewById(R.id.journey_date_hour);
            holder.amorpm = (TextView) convertView.findViewById(R.id.journey_date_amorpm);
            holder.day = (TextView) convertView.findViewById(R.id.journey_date_day);
            holder.inceptionPoint = (TextView) convertView.findViewById(R.id.inception_point);
            holder.fianlPoint = (TextView) convertView.findViewById(R.id.fianl_point);
            holder.needPoint = (TextView) convertView.findViewById(R.id.need_point);
            holder.backon = (ImageView) convertView.findViewById(R.id.wave);
            holder.journeyDistance = (TextView) convertView.findViewById(R.id.distance);
            holder.city = (TextView) convertView.findViewById(R.id.city);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Trip trip = _trips.get(position);

        // The indicator shows only outside history mode, and only when at least one user has
        // requested the trip.
        if (_isHistoryActivity) {
            holder.backon.setVisibility(View.INVISIBLE);
        } else {
            if (trip.getRequestUserCount() > 0) {
                holder.backon.setVisibility(View.VISIBLE);
            } else {
                holder.backon.setVisibility(View.INVISIBLE);
            }
        }
        // A null or empty image id hides the avatar view.
        if (Guid.isNullOrEmpty(trip.getDisplayUserImageId())) {
            holder.userAvater.setVisibility(View.INVISIBLE);
        } else {
            holder.userAvater.setVisibility(View.VISIBLE);
            // Without a stored image base URL the avatar cannot be addressed yet. getImageToken
            // fetches the URL and loads the avatar when the response arrives, if the row still
            // shows this image by then.
            holder.userAvater.setTag(trip.getDisplayUserImageId());
            if (!TextUtils.isEmpty(LoginConfiguration.getQiniuBaseUrl(_context))) {
                String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), trip.getDisplayUserImageId());
                BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.userAvater);
            } else {
                getImageToken(holder.userAvater, trip.getDisplayUserImageId());
            }
        }

        // Each status picks the state icon and a color that setTextColor applies to the hour,
        // am/pm and day labels and to the icon background. Empty and Arrived are green; InTheCar,
        // Full and Success are orange; Cancel, Expired and Dismissed are light gray.
        switch (trip.getStatus()) {
            case Empty:
                holder.carState.setImageResource(R.drawable.empty_bg);
                setTextColor(_context.getResources().getColor(R.color.green), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case InTheCar:
            case Full:
                holder.carState.setImageResource(R.drawable.full_up_bg);
                setTextColor(_context.getResources().getColor(R.color.orange), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case Cancel:
                holder.carState.setImageResource(R.drawable.icon_cancel);
                setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case Expired:
                holder.carState.setImageResource(R.drawable.icon_overdue);
                setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case Arrived:
                holder.carState.setImageResource(R.drawable.icon_arrive);
                setTextColor(_context.getResources().getColor(R.color.green), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case Dismissed:
                holder.carState.setImageResource(R.drawable.icon_overdue);
                setTextColor(_context.getResources().getColor(R.color.light_gray), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
            case Success:
                holder.carState.setImageResource(R.drawable.full_up_bg);
                setTextColor(_context.getResources().getColor(R.color.orange), holder.hour, holder.amorpm, holder.day, holder.carState);
                break;
        }

        if (!TextUtils.isEmpty(trip.getStartPlace())) {
            holder.inceptionPoint.setText(trip.getStartPlace());
        }
        if (!TextUtils.isEmpty(trip.getEndPlace())) {
            holder.inceptionPoint.setText(trip.getEndPlace());
        }

        // The start time text must be non-null. A space followed by at least "HH:mm" gives the
        // hour and am/pm; without it both labels are cleared. For example, "<date> 14:30:00"
        // gives "14:30" and "pm", since 14 >= 12.
        String[] timeParts = trip.getStartTimeText().split(" ");
        // hasTime also guards the substring calls below, which would throw if fewer than five
        // characters followed the space.
        boolean hasTime = timeParts.length > 1 && timeParts[1].length() >= 5;
        holder.hour.setText(hasTime ? timeParts[1].substring(0, 5) : "");
        if (!hasTime) {
            holder.amorpm.setText("");
        } else if (Integer.parseInt(timeParts[1].substring(0, 2)) >= 12) {
            holder.amorpm.setText("pm");
        } else {
            holder.amorpm.setText("am");
        }
        // The day label is set only when the start time parses to a Date; otherwise it is left as
        // it was.
        String startTime = trip.getStartTimeText();
        if (!TextUtils.isEmpty(startTime)) {
            Date date = DateTimeUtility.covertStringToDate(startTime);
            if (date != null) {
                holder.day.setText(TimeUtility.generateDateTimeString1(date));
            }
        }

        // Both route labels are set from the trip on every bind, whatever the checks above did.
        holder.inceptionPoint.setText(trip.getStartPlace());
        holder.fianlPoint.setText(trip.getEndPlace());
        // The cost becomes text by string concatenation, so it shows in Java's default form for
        // its type.
        holder.needPoint.setText("" + trip.getCost());
        // Only the value 1 shows the negotiable marker; any other value hides it.
        if (trip.getNegotiable() == 1) {
            holder.journeyDispose.setVisibility(View.VISIBLE);
        } else {
            holder.journeyDispose.setVisibility(View.INVISIBLE);
        }


        // When otherJson is null, the distance and city fields stay cleared, so a reused row
        // does not keep its earlier text.
        holder.journeyDistance.setText("");
        holder.city.setText("");
        if (trip.getOtherJson() != null) {
            // A negative distance leaves the label empty and 0 shows "< 1  km". Any other value,
            // for example 12, shows as "12  km", with two spaces before the unit.
            int distance = trip.getOtherJson().getDistance();
            if (TextUtils.isEmpty(distance + "") || distance < 0) {
                holder.journeyDistance.setText("");
            } else {
                if (distance == 0) {
                    holder.journeyDistance.setText("< 1  km");
                } else {
                    holder.journeyDistance.setText(distance + "  km");
                }
            }
            Log.e("--distance2--", "----" + distance);

            String startProvince = trip.getOtherJson().getStartProvince();
            String startCity = trip.getOtherJson().getStartCity();
            String endProvince = trip.getOtherJson().getEndProvince();
            String endCity = trip.getOtherJson().getEndCity();
            Log.e("--1--", "----" + startProvince + "--" + startCity + "--" + endProvince + "--" + endCity);

            // Here both provinces are present and neither is the literal text "null". Both cities
            // are required, and a province is dropped from its side when it equals that side's
            // city. For example, start A/A with end B/C gives "A - B C", and start A/D with end
            // B/B gives "A D - B".
            if (!TextUtils.isEmpty(startProvince) && !TextUtils.isEmpty(endProvince)) {
                if (!startProvince.equals("null") && !endProvince.equals("null")) {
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
                    } else {
                        holder.city.setText("");
                    }
                } else if (startProvince.equals("null") && endProvince.equals("null")) {
                    if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                        holder.city.setText(startCity + " - " + endCity);
                    } else {
                        holder.city.setText("");
                    }
                } else if (startProvince.equals("null") && !endProvince.equals("null")) {
                    if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                        if (!endProvince.equals(endCity)) {
                            holder.city.setText(startCity + " - " + endProvince + " " + endCity);
                        } else if (endProvince.equals(endCity)) {
                            holder.city.setText(startCity + " - " + endCity);
                        }
                    } else {
                        holder.city.setText("");
                    }
                } else if (!startProvince.equals("null") && endProvince.equals("null")) {
                    if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                        if (!startProvince.equals(startCity)) {
                            holder.city.setText(startProvince + " " + startCity + " - " + endCity);
                        } else if (startProvince.equals(startCity)) {
                            holder.city.setText(startCity + " - " + endCity);
                        }
                    } else {
                        holder.city.setText("");
                    }
                }
            } else {
                // At least one province is empty here. With both empty, only the cities are shown,
                // and only if both are non-empty.
                if (TextUtils.isEmpty(startProvince) && TextUtils.isEmpty(endProvince)) {
                    if (!TextUtils.isEmpty(startCity) && !TextUtils.isEmpty(endCity)) {
                        holder.city.setText(startCity + " - " + endCity);
                    } else {
                        holder.city.setText("");
                    }
                } else {
                    // Only the start province is empty here, so endProvince is non-empty; it is
                    // added unless it equals the end city.
                    if (TextUtils.isEmpty(startProvince)) {
                        if (endProvince.equals(endCity)) {
                            holder.city.setText(startCity + " - " + endCity);
                        } else {
                            holder.city.setText(startCity + " - " + endProvince + " " + endCity);
                        }
                    }
                    // Only the end province is empty: the mirror case, which adds the start
                    // province unless it equals the start city.
                    if (TextUtils.isEmpty(endProvince)) {
                        if (startProvince.equals(startCity)) {
                            holder.city.setText(startCity + " - " + endCity);
                        } else {
                            holder.city.setText(startProvince + " " + startCity + " - " + endCity);
                        }
                    }
                }

            }
        }
        return convertView;
    }

    /**
     * The icon gets the color as its background, while the three labels get it as their text
     * color.
     */
    private void setTextColor(int color, TextView hour, TextView amorpm, TextView day, ImageView carState) {
        hour.setTextColor(color);
        amorpm.setTextColor(color);
        day.setTextColor(color);
        carState.setBackgroundColor(color);
    }

    /**
     * Puts a JSON Content-Type header on the shared ride sharing engine, then asks it
     * asynchronously for the image settings. Each row bound while the base URL is still unset
     * sends its own request.
     */
    public void getImageToken(final ImageView userAvater, final Guid imageId) {

        GetImageToken getImageToken = new GetImageToken();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);

        MainApplication.getRideSharingEngineInstance().invokeAsync(getImageToken, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                GetImageToken item1 = (GetImageToken) item;
                GetImageToken.GetImageTokenResult result = item1.getOutput();
                // Result codes 0 and 1 both count as success. The bucket, token and base URL are
                // then saved in LoginConfiguration, so later binds take the direct load path in
                // getView. Any other code is ignored.
                if (result.code == 1 || result.code == 0) {
                    LoginConfiguration.setBucket(_context, result.bucket);
                    LoginConfiguration.setImageToken(_context, result.qiniuToken);
                    LoginConfiguration.setQiniuBaseUrl(_context, result.qiniuBaseUrl);
                    String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), imageId);
                    // The tag set in getView is compared with Guid equals. On a mismatch the row
                    // has been rebound to another trip, which loads its own avatar.
                    if (imageId.equals(userAvater.getTag()))
                        BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // On failure, any LoadingView is dismissed and a network toast is shown, and the
                // avatar stays as the row left it.
                LoadingView.dismiss();
                Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Child views of one row, looked up once per inflated view and reused on every bind.
     */
    class Holder {
        ImageView carState;
        TextView journeyDispose;
        CircularImage userAvater;
        TextView hour;
        TextView amorpm;
        TextView day;
        TextView inceptionPoint;
        TextView fianlPoint;
        TextView needPoint;
        ImageView backon;
        TextView journeyDistance;
        TextView city;
    }
}
