// Stand-in for the AMap search SDK's PoiItem (com.amap.api.services.core): one place found by a
// POI search: its name (title), address (snippet), coordinate, city and province.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final LatLonPoint point;
    private final String cityName;
    private final String provinceName;

    public PoiItem(String title, String snippet, LatLonPoint point, String cityName, String provinceName) {
        this.title = title;
        this.snippet = snippet;
        this.point = point;
        this.cityName = cityName;
        this.provinceName = provinceName;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getCityName() {
        return cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }
}
