// Stand-in for the AMap search SDK's PoiItemDetail (com.amap.api.services.poisearch): a place with
// its details; the app only names the type.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {
    public PoiItemDetail(String title, String snippet, LatLonPoint point, String cityName, String provinceName) {
        super(title, snippet, point, cityName, provinceName);
    }
}
