// Stand-in for the AMap location SDK's LocationManagerProxy (com.amap.api.location): AMap's
// location service. Fixes come from the device's own LocationManager ("lbs" is its network
// provider); each is handed on as an AMapLocation whose extras hold the "citycode" of the nearest
// known city, as AMap's server would name it. removeUpdates stops the callbacks.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    // The cities the stand-in can name: citycode, and latitude and longitude of the centre.
    private static final String[] CITY_CODES = {"010", "021", "0571", "020", "0755", "025"};
    private static final double[][] CITY_CENTRES = {
            {39.9042, 116.4074}, {31.2304, 121.4737}, {30.2741, 120.1551},
            {23.1291, 113.2644}, {22.5431, 114.0579}, {32.0603, 118.7969}};
    private final LocationManager manager;
    private final Map<AMapLocationListener, Relay> relays = new HashMap<AMapLocationListener, Relay>();
    private boolean gpsEnable;

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        final Relay relay = new Relay(listener);
        relays.put(listener, relay);
        request("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider, minTime, minDistance, relay);
        if (gpsEnable) {
            request(LocationManager.GPS_PROVIDER, minTime, minDistance, relay);
        }
    }

    private void request(String provider, long minTime, float minDistance, final Relay relay) {
        try {
            manager.requestLocationUpdates(provider, minTime, minDistance, relay, Looper.getMainLooper());
            // A fix the device already has is delivered at once, as AMap does.
            final Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        relay.onLocationChanged(last);
                    }
                });
            }
        } catch (SecurityException e) {
            // Without the location permission the device gives no fix, and nor does AMap.
        } catch (IllegalArgumentException e) {
            // The device has no such provider.
        }
    }

    /** Takes effect on the requests made after it. */
    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public void removeUpdates(AMapLocationListener listener) {
        Relay relay = relays.remove(listener);
        if (relay != null) {
            relay.stopped = true;
            manager.removeUpdates(relay);
        }
    }

    private static class Relay implements LocationListener {
        final AMapLocationListener listener;
        boolean stopped;

        Relay(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (stopped) {
                return;
            }
            AMapLocation fix = new AMapLocation(location);
            Bundle extras = location.getExtras() == null ? new Bundle() : new Bundle(location.getExtras());
            double best = 1.0; // degrees: farther than that from every known city names none
            for (int i = 0; i < CITY_CODES.length; i++) {
                double d = Math.hypot(CITY_CENTRES[i][0] - location.getLatitude(),
                        CITY_CENTRES[i][1] - location.getLongitude());
                if (d < best) {
                    best = d;
                    extras.putString("citycode", CITY_CODES[i]);
                }
            }
            fix.setExtras(extras);
            listener.onLocationChanged(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
