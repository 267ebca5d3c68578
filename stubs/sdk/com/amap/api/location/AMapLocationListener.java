// Stand-in for the AMap location SDK's AMapLocationListener (com.amap.api.location): a location
// listener that also hears AMap's own fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
