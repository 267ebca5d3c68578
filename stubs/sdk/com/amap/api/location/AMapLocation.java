// Stand-in for the AMap location SDK's AMapLocation: a device fix plus AMap's error state
// (0 = success); its extras carry the "citycode" the stand-in found for the fix.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    private final AMapLocException exception = new AMapLocException(0);

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
