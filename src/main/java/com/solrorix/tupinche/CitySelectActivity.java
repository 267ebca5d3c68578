/*
 * Lets the user pick a city, either from a grouped expandable list or by typing to search. It
 * returns the chosen name under "city" with RESULT_OK, which AddAddressActivity reads in
 * onActivityResult. Non-empty search text hides the grouped list and shows a flat list of every
 * child name that contains the text. Empty text shows the grouped list again. Both lists return
 * the picked name the same way and finish.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrorix.tupinche.adapter.CityExpandableListAdapter;

import java.util.ArrayList;

public class CitySelectActivity extends ExpandableListActivity implements View.OnClickListener {
    private ImageView leftBtn;
    private ListView list;
    private EditText searchView;
    private ExpandableListView expandableList;
    private CityExpandableListAdapter adapter;
    /**
     * Rebuilt on every text change from the current search matches.
     */
    private ArrayAdapter<String> cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        setTitleBar();
        initView();
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Only visibility depends on emptiness. The matches are rebuilt either way, and
                // empty text matches every city, though that flat list is hidden.
                if (cs.length() <= 0) {
                    list.setVisibility(View.GONE);
                    expandableList.setVisibility(View.VISIBLE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    expandableList.setVisibility(View.GONE);
                }
                ArrayList<String> searchData = new ArrayList<String>();
                // Every group's children are scanned, so a city name that appears under two groups
                // is listed twice.
                String[][] arr = adapter.getChildren();
                for (int i = 0; i< arr.length;i++) {
                    for (int j = 0; j < arr[i].length; j++) {
                        if (arr[i][j].contains(searchView.getText().toString())) {
                            searchData.add(arr[i][j]);
                        }
                    }
                }
                // Each row uses brand_item with its text in item_title, and the click handler
                // reads from the same searchData. The row position therefore maps straight to the
                // matched name.
                cityAdapter = new ArrayAdapter<String>(CitySelectActivity.this, R.layout.brand_item, R.id.item_title, searchData);
                list.setAdapter(cityAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent();
                        intent.putExtra("city", searchData.get(i));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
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
        leftBtn.setOnClickListener(this);
        TextView mTitle = (TextView) findViewById(R.id.activity_title);
        mTitle.setText(R.string.select_city);
    }

    private void initView() {
        list = (ListView) findViewById(R.id.city_list);
        searchView = (EditText) findViewById(R.id.search_view);
        // ExpandableListActivity requires its list to have android.R.id.list; setListAdapter below
        // binds the adapter to it.
        expandableList = (ExpandableListView) findViewById(android.R.id.list);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent();
                // Reads the adapter's children array directly by group and child position, which
                // is the same data the search scans through getChildren().
                intent.putExtra("city", adapter.children[groupPosition][childPosition]);
                setResult(Activity.RESULT_OK, intent);
                finish();
                // Returning true marks the click as handled.
                return true;
            }
        });
        adapter = new CityExpandableListAdapter(this);
        setListAdapter(adapter);
        registerForContextMenu(getExpandableListView());
    }

    @Override
    public void onClick(View view) {
        if (view == leftBtn) {
            finish();
        }
    }
}
