// Stand-in for the AMap search SDK's PoiSearch (com.amap.api.services.poisearch): AMap's POI
// server. It searches the small list of places below by keyword (in the name or the address) and
// city (name such as "杭州", citycode or adcode; empty means every city), and answers on the main
// thread with the query it was given. When the city has no match, the other cities that have one
// come back as suggestions. Codes: 0 = success.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    // Per city: name, province, citycode, adcode, then name, address and "latitude,longitude" of each place.
    private static final String[][] PLACES = {
            {"北京市", "北京市", "010", "110100",
                    "北京南站", "丰台区永外大街车站路12号", "39.8652,116.3786",
                    "北京西站", "丰台区莲花池东路118号", "39.8949,116.3219",
                    "北京站", "东城区毛家湾胡同甲13号", "39.9029,116.4270",
                    "首都国际机场T3航站楼", "顺义区首都机场路", "40.0536,116.6103",
                    "中关村", "海淀区中关村大街", "39.9837,116.3163",
                    "国贸大厦", "朝阳区建国门外大街1号", "39.9087,116.4606",
                    "望京SOHO", "朝阳区阜通东大街6号", "39.9963,116.4810"},
            {"上海市", "上海市", "021", "310100",
                    "上海虹桥站", "闵行区申贵路1500号", "31.1946,121.3203",
                    "上海站", "静安区秣陵路303号", "31.2497,121.4556",
                    "浦东国际机场", "浦东新区启航路900号", "31.1443,121.8083",
                    "人民广场", "黄浦区人民大道", "31.2317,121.4726",
                    "陆家嘴", "浦东新区陆家嘴环路", "31.2397,121.4998",
                    "徐家汇", "徐汇区虹桥路1号", "31.1951,121.4375",
                    "张江高科技园区", "浦东新区张江路", "31.2037,121.5904"},
            {"杭州市", "浙江省", "0571", "330100",
                    "杭州东站", "上城区天城路1号", "30.2909,120.2126",
                    "杭州站", "上城区环城东路1号", "30.2439,120.1823",
                    "萧山国际机场", "萧山区空港大道", "30.2295,120.4344",
                    "西湖风景区", "西湖区龙井路1号", "30.2460,120.1500",
                    "武林广场", "拱墅区武林广场1号", "30.2741,120.1635",
                    "黄龙体育中心", "西湖区黄龙路1号", "30.2690,120.1380",
                    "西溪湿地", "西湖区天目山路518号", "30.2707,120.0634"},
            {"广州市", "广东省", "020", "440100",
                    "广州南站", "番禺区石壁街道", "22.9887,113.2693",
                    "广州火车站", "越秀区环市西路159号", "23.1497,113.2576",
                    "白云国际机场", "白云区机场路", "23.3924,113.2988",
                    "天河城", "天河区天河路208号", "23.1327,113.3228",
                    "珠江新城", "天河区花城大道", "23.1190,113.3245",
                    "北京路步行街", "越秀区北京路", "23.1249,113.2689"},
            {"深圳市", "广东省", "0755", "440300",
                    "深圳北站", "龙华区致远中路28号", "22.6094,114.0292",
                    "深圳站", "罗湖区建设路1003号", "22.5320,114.1170",
                    "宝安国际机场", "宝安区机场道", "22.6393,113.8107",
                    "深圳湾公园", "南山区滨海大道", "22.5000,113.9500",
                    "华强北", "福田区华强北路", "22.5461,114.0873",
                    "科技园", "南山区科技南路", "22.5405,113.9532"},
            {"南京市", "江苏省", "025", "320100",
                    "南京南站", "雨花台区玉兰路98号", "31.9686,118.7981",
                    "南京站", "玄武区龙蟠路111号", "32.0876,118.7974",
                    "禄口国际机场", "江宁区禄口街道", "31.7420,118.8620",
                    "新街口", "秦淮区中山路", "32.0416,118.7841",
                    "夫子庙", "秦淮区贡院街", "32.0205,118.7888",
                    "中山陵", "玄武区石象路7号", "32.0590,118.8480"}};

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike AMap's, this search asks no server: the answer comes from the fixed list above, and
     * its code is 0 every time, even when nothing matched.
     */
    public void searchPOIAsyn() {
        final OnPoiSearchListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (target != null) {
                    target.onPoiSearched(search(), 0);
                }
            }
        });
    }

    private PoiResult search() {
        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        List<SuggestionCity> elsewhere = new ArrayList<SuggestionCity>();
        for (String[] city : PLACES) {
            boolean inCity = query.city.length() == 0 || city[0].startsWith(query.city)
                    || city[2].equals(query.city) || city[3].equals(query.city);
            boolean matched = false;
            for (int i = 4; i < city.length; i += 3) {
                if (city[i].contains(query.keyword) || city[i + 1].contains(query.keyword)) {
                    matched = true;
                    if (inCity) {
                        String[] at = city[i + 2].split(",");
                        found.add(new PoiItem(city[i], city[i + 1], new LatLonPoint(
                                Double.parseDouble(at[0]), Double.parseDouble(at[1])), city[0], city[1]));
                    }
                }
            }
            if (matched && !inCity) {
                elsewhere.add(new SuggestionCity(city[0], city[2], city[3]));
            }
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        ArrayList<PoiItem> page = new ArrayList<PoiItem>(
                found.subList(from, Math.min(found.size(), from + query.pageSize)));
        return new PoiResult(query, page, found.isEmpty() ? elsewhere : new ArrayList<SuggestionCity>());
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        /** The category is not used by the stand-in's list. */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }
}
