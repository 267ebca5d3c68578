/*
 * Lets the user search for a place by keyword within a chosen city and returns the picked place to
 * the caller as an Address. Each edit of the search box starts a new asynchronous POI search using
 * the current text and the city label, and the search reports back through onPoiSearched, which
 * fills the list adapter. Tapping the city row opens CitySelectActivity, whose "city" result
 * replaces the city label and so scopes later searches. Tapping a result builds the Address, sets
 * it as the activity result under "addressData" with RESULT_OK, and finishes.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.solrorix.tupinche.adapter.AddAddressAdapter;
import com.solrorix.tupinche.myself.datamodel.Address;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AddAddressActivity extends BaseActivity implements
        PoiSearch.OnPoiSearchListener, View.OnClickListener {

    private ImageView leftBtn;
    private ListView list;
    private ProgressBar loading;
    private LinearLayout layout;
    private AutoCompleteTextView searchText;
    private EditText editText;
    private TextView city;
    private AddAddressAdapter addAddressAdapter = null;
    /**
     * Holds the last result that passed the query match in onPoiSearched; it is only written
     * there.
     */
    private PoiResult poiResult;
    private Activity mActivity;
    private PoiSearch poiSearch;
    /**
     * The most recent query sent. onPoiSearched compares each response against it, so only the
     * latest search can update the list.
     */
    private PoiSearch.Query query;
    /**
     * Reset to 0 on every search, so only the first page of results is ever requested.
     */
    private int currentPage = 0;
    /**
     * Request code for the city picker; onActivityResult acts only on results that carry it.
     */
    private final static int TO_ACTIVITY = 1758;
    /**
     * Filled only when a list item is tapped, just before the activity finishes with it as its
     * result.
     */
    public Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        mActivity = this;
        setTitleBar();
        // The stored role is compared as a string against the driver role's value, so drivers and
        // all other roles log different analytics events for this page.
        if (LoginConfiguration.getUserRole(this).equals(DirectoryUser.UserRole.DRIVER.value()+"")) {
            MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page22));
        } else {
            MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page13));
        }
        mAbTitleBar
                .setTitleBarBackgroundDrawable(getResources().getDrawable(
                        R.drawable.actionbar_itask_bg));
        list = (ListView) findViewById(R.id.address_list);
        editText = (EditText) findViewById(R.id.search_view);
        addAddressAdapter = new AddAddressAdapter(mActivity);
        list.setAdapter(addAddressAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // Each adapter item is a PoiItem; its title and coordinates become the address
                // text and latitude and longitude.
                PoiItem item = (PoiItem) adapterView.getAdapter()
                        .getItem(i);
                address = new Address();
                address.setAddress(item.getTitle());
                address.setLatitude(item.getLatLonPoint().getLatitude());
                address.setLongitude(item.getLatLonPoint().getLongitude());
                Address.OtherJson json = new Address.OtherJson();
                String city = item.getCityName();
                // When the POI has no city name, the city label's current text plus a fixed suffix
                // is used, so the city field is set either way.
                if (!TextUtils.isEmpty(city)){
                	json.setCity(city);
                }else{
                	json.setCity(AddAddressActivity.this.city.getText().toString() + "市");
                }
                // The province is copied as returned, with no empty check, unlike the city.
                String province = item.getProvinceName();
                json.setProvince(province);
                address.setOtherJson(json);
                // The Address goes back as a Parcelable under "addressData"; setResult must come
                // before finish() for the caller to receive it.
                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("addressData", address);
                mIntent.putExtras(mBundle);
                setResult(Activity.RESULT_OK, mIntent);
                finish();
            }
        });
        // Read by doSearchQuery as the search city and by the item-click fallback;
        // onActivityResult overwrites it.
        city = (TextView) findViewById(R.id.city);
        layout = (LinearLayout) findViewById(R.id.layout);
        // The whole city row opens the picker, and its "city" result comes back through
        // onActivityResult.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity,
                        CitySelectActivity.class);
                startActivityForResult(intent, TO_ACTIVITY);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Only non-empty text searches; clearing the box leaves the previous results
                // showing.
                if (cs.length() > 0) {
                    doSearchQuery();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    public void setTitleBar() {
        leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.activity_title);
        title.setText(R.string.add_used_address);
        loading = (ProgressBar) findViewById(R.id.data_loading);
    }

    @Override
    public void onClick(View v) {
        if (v == leftBtn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // The spinner stays visible until onPoiSearched runs, which hides it for every result
        // code.
        loading.setVisibility(View.VISIBLE);
        currentPage = 0;
        // The query is the box text with an empty category, limited to the city label's text; a
        // new Query and PoiSearch are built on each call, which replaces the previous query.
        query = new PoiSearch.Query(editText.getText().toString(), "",
                city.getText().toString());
        // Ten items per page, and page 0 only, because currentPage was just reset.
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        loading.setVisibility(View.GONE);
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Typing fires one search per change, and replies can come back out of order; a
                // reply whose query does not equal the latest one is dropped, so an older search
                // cannot overwrite newer results.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有搜索关键字相关的城市信息
                    // POI items take priority; city suggestions are shown only when no items came
                    // back, and a toast when neither did.
                    if (poiItems != null && poiItems.size() > 0) {
                        addAddressAdapter.setData(poiItems);
                    } else if (suggestionCities != null
                            && suggestionCities.size() > 0) {
                        showSuggestCity(suggestionCities);
                    } else {
                        Toast.makeText(mActivity, "未找到结果", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(mActivity, "未找到结果", Toast.LENGTH_SHORT).show();
            }
        } else if (rCode == 27) {
            Toast.makeText(mActivity, getResources().getString
                            (R.string.network_disable),
                    Toast.LENGTH_SHORT).show();
        } else if (rCode == 32) {
            Toast.makeText(this, R.string.error_key,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * poi没有搜索到数据，返回一些推荐城市的信息
     */
    private void showSuggestCity(List<SuggestionCity> cities) {
        // One line per suggested city, with its name, city code and adcode, all joined into a
        // single short toast.
        String infomation = "推荐城市\n";
        for (int i = 0; i < cities.size(); i++) {
            infomation += "城市名称:" + cities.get(i).getCityName() + "城市区号:"
                    + cities.get(i).getCityCode() + "城市编码:"
                    + cities.get(i).getAdCode() + "\n";
        }
        Toast.makeText(mActivity, infomation, Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the city-picker request is applied; data is then expected to
        // carry the "city" extra, which CitySelectActivity always sets.
        if (requestCode == TO_ACTIVITY && resultCode == Activity.RESULT_OK) {
            city.setText(data.getStringExtra("city"));
        }
    }
}
