/*
 * Lets the user pick a car brand from a list loaded from the server, and returns the choice under
 * "brandTitle" with RESULT_OK. The full list is kept in adapterData once the request succeeds.
 * Typing in the search box shows the entries that contain the typed text, and clearing it restores
 * the full list. An index bar jumps the list to the section the adapter reports for a tapped
 * letter. The bar is hidden when the server returns no brands.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListView;

import com.solrorix.tupinche.adapter.BrandAdapter;
import com.solrorix.tupinche.myself.invokeitem.GetBrands;

import java.util.ArrayList;

public class BrandListActivity extends BaseActivity implements View.OnClickListener {
    private Activity mActivity;
    private ImageView leftBtn;
    private EditText searchView;
    private PinnedHeaderListView list;
    /**
     * Starts empty and is replaced only when a response has at least one brand, so a search typed
     * before the data arrives matches nothing.
     */
    private ArrayList<String> adapterData = new ArrayList<String>();
    private BrandAdapter mAdapter;
    private BladeView mBladeView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_list);
        mActivity = this;
        setTitleBar();
        initView();
        getBrands();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Filtering is a case-sensitive substring match over the full list; for example
                // "Au" keeps any entry containing "Au". An empty box puts the full list back.
                if (cs.length() <= 0) {
                    mAdapter.setData(adapterData);
                } else {
                    ArrayList<String> searchData = new ArrayList<String>();
                    for (String data : adapterData) {
                        if (data.contains(searchView.getText().toString())) {
                            searchData.add(data);
                        }
                    }
                    mAdapter.setData(searchData);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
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
        TextView mTitle = (TextView) findViewById(R.id.activity_title);
        mTitle.setText(R.string.brand_title);
        mBladeView = (BladeView) findViewById(R.id.contacts_index_list);
        // The adapter is created in initView, which runs after this method, hence the null check.
        // getSelection returns a negative value when there is no match, and the list does not move
        // then.
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (mAdapter != null) {
                    int position = mAdapter.getSelection(s);
                    if (position >= 0) {
                        list.setSelection(position);
                    }
                }
            }
        });
    }

    private void initView() {
        searchView = (EditText) findViewById(R.id.search_view);
        list = (PinnedHeaderListView) findViewById(R.id.brand_list);
        mAdapter = new BrandAdapter(mActivity);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // The tapped adapter item is returned as a String, so BrandAdapter items are
                // expected to be Strings.
                intent.putExtra("brandTitle", (String) adapterView.getAdapter().getItem(i));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == leftBtn) {
            finish();
        }
    }

    private void getBrands() {
        GetBrands getBrands = new GetBrands();
        MainApplication.getRideSharingEngineInstance().invokeAsync(getBrands, 0, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                GetBrands.BrandsResponse response = ((GetBrands) item).getOutput();
                // Data and the index bar change only for a non-empty response; on an empty one the
                // bar is hidden and the current list stays.
                if (response != null && response.getBrandsDate() != null && response.getBrandsDate().size() > 0) {
                    adapterData = response.getBrandsDate();
                    if (mBladeView != null) {
                        mBladeView.setVisibility(View.VISIBLE);
                    }
                    mAdapter.setData(adapterData);
                } else {
                    if (mBladeView != null) {
                        mBladeView.setVisibility(View.GONE);
                    }
                }
                LoadingView.dismiss();
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // A failure flagged as cache shows the loading view rather than an error. Only a
                // non-cache failure dismisses it and shows the network-disabled toast.
                if (isCache) {
                    LoadingView.show(mActivity, mActivity, R.string.loading_view_normal_msg);
                } else {
                    LoadingView.dismiss();
                    Toast.makeText(mActivity,
                            getResources().getString(R.string.network_disable),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
