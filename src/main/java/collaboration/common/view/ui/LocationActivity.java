/*
 * Runs in one of two modes chosen by whether the starting intent has a "Lat" extra. With it, the
 * given place is shown as text and nothing else happens. Without it, the activity asks for
 * location permission if needed, takes the first good AMap fix, searches the places of that fix's
 * city code and lists them nearest first. The fix and any tapped row both go through show, which
 * fills lat, lon and address, and the send button returns those three fields, the only state the
 * callbacks share.
 */
package collaboration.common.view.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import collaboration.common.R;
import collaboration.infrastructure.ui.BaseActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A place on the map. Started with "Lat", "Lon" and "Address" it shows that place. Started without
 * them it finds the device's location, lists the known places of its city nearest first, and on
 * "send" returns the chosen place as "Lat", "Lon" (double) and "Address" (RESULT_OK).
 * A plain stand-in for the map: no map is drawn (a map renderer is a host service), the place is shown as text.
 */
public class LocationActivity extends BaseActivity implements AMapLocationListener, PoiSearch.OnPoiSearchListener {
    /**
     * False when the caller passed a place to show; decides the whole setup in onCreate.
     */
    private boolean picking;
    private double lat;
    private double lon;
    /**
     * Null until show first runs; the send button uses it to tell that a place exists.
     */
    private String address;
    private TextView addressView;
    private TextView coordinatesView;
    private LocationManagerProxy locationManager;
    /**
     * Kept in the same order as placeAdapter's rows, so a row position indexes its PoiItem.
     */
    private final ArrayList<PoiItem> places = new ArrayList<PoiItem>();
    private ArrayAdapter<String> placeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_location);
        Intent intent = getIntent();
        picking = !intent.hasExtra("Lat");
        mAbTitleBar.setTitleText(picking ? R.string.location_pick_title : R.string.location_title);
        mAbTitleBar.setLogo(R.drawable.btn_talk_back_arrow_nomal);
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressView = (TextView) findViewById(R.id.location_address);
        coordinatesView = (TextView) findViewById(R.id.location_coordinates);
        ListView placeList = (ListView) findViewById(R.id.location_places);
        if (!picking) {
            placeList.setVisibility(View.GONE);
            // This branch runs only when "Lat" is present; a missing "Lon" reads as 0.
            show(intent.getDoubleExtra("Lat", 0), intent.getDoubleExtra("Lon", 0), intent.getStringExtra("Address"));
            return;
        }
        placeAdapter = new ArrayAdapter<String>(this, R.layout.location_place_item, R.id.text, new ArrayList<String>());
        placeList.setAdapter(placeAdapter);
        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiItem place = places.get(position);
                show(place.getLatLonPoint().getLatitude(), place.getLatLonPoint().getLongitude(), place.getTitle());
            }
        });
        TextView send = (TextView) getLayoutInflater().inflate(R.layout.location_send_button, (ViewGroup) null);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No fix and no chosen row yet.
                if (address == null) {
                    Toast.makeText(LocationActivity.this, R.string.location_locating, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("Lat", lat);
                data.putExtra("Lon", lon);
                data.putExtra("Address", address);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        mAbTitleBar.addRightView(send);
        addressView.setText(R.string.location_locating);
        locationManager = LocationManagerProxy.getInstance(this);
        // Location updates start at once if fine location is already granted; otherwise they start
        // from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationData("lbs", 60000, 15, this);
        } else {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
        }
    }

    /**
     * The device's location is asked for once the user allows it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked; the request code is not, as this
        // activity makes one request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationData("lbs", 60000, 15, this);
        }
    }

    private void show(double lat, double lon, String address) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        addressView.setText(address);
        // Coordinates are shown to five decimals, filled into the location_coordinates pattern by
        // MessageFormat.
        coordinatesView.setText(MessageFormat.format(getString(R.string.location_coordinates),
                String.format("%.5f", lat), String.format("%.5f", lon)));
    }

    /**
     * The first fix is the place until one from the list is chosen; the city's places are looked up.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // Null fixes and fixes carrying a non-zero AMap error code are skipped, so updates keep
        // coming until a good one arrives.
        if (location == null || (location.getAMapException() != null && location.getAMapException().getErrorCode() != 0)) {
            return;
        }
        // Stopping here makes the first good fix the only one, so it never overwrites a place the
        // user chose afterwards.
        locationManager.removeUpdates(this);
        // The fix's coordinates to four decimals go into the location_my_place text, which becomes
        // the address returned on send.
        show(location.getLatitude(), location.getLongitude(), MessageFormat.format(getString(R.string.location_my_place),
                String.format("%.4f", location.getLatitude()), String.format("%.4f", location.getLongitude())));
        String cityCode = location.getExtras() == null ? null : location.getExtras().getString("citycode");
        if (cityCode != null) {
            // The query has an empty keyword and category and is limited by the city code; its
            // result comes to onPoiSearched.
            PoiSearch search = new PoiSearch(this, new PoiSearch.Query("", "", cityCode));
            search.setOnPoiSearchListener(this);
            search.searchPOIAsyn();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Failed searches and results arriving after finish are ignored, leaving the list as it
        // was.
        if (rCode != 0 || result == null || isFinishing()) {
            return;
        }
        // Distances are measured from the place shown now, which is the fix, since the list is
        // empty until these results fill it.
        final double[] from = { lat, lon };
        places.clear();
        places.addAll(result.getPois());
        Collections.sort(places, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                // Ascending distance, so the nearest place comes first.
                return Float.compare(distance(from, a), distance(from, b));
            }
        });
        placeAdapter.clear();
        for (PoiItem place : places) {
            // Distance is rounded to whole meters for the row text.
            placeAdapter.add(MessageFormat.format(getString(R.string.location_place_item), place.getTitle(),
                    place.getSnippet(), Math.round(distance(from, place))));
        }
    }

    private static float distance(double[] from, PoiItem place) {
        float[] result = new float[1];
        // Location.distanceBetween writes the distance in meters into result[0].
        Location.distanceBetween(from[0], from[1], place.getLatLonPoint().getLatitude(), place.getLatLonPoint().getLongitude(), result);
        return result[0];
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Null in view mode, where updates never start; otherwise this stops updates if the
            // activity closes before a fix.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }
}
