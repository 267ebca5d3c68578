/*
 * Backs the page list of a popup. Each row is a centred TextView built in code, and the current
 * page is drawn white on green. The current page is fixed when the adapter is built, so moving the
 * highlight needs a new adapter.
 */
package com.solrorix.tupinche.talktime.ui.adapter;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per page label in the history's jump-to-page popup; the current page (1-based) is
 * highlighted.
 */
public class PopupWindowAdapter extends BaseAdapter {
    private Context _context;
    private List<String> _pages;
    private int _currentPage;

    public PopupWindowAdapter(Context context, List<String> pages, int currentPage) {
        _context = context;
        _pages = pages;
        _currentPage = currentPage;
    }

    @Override
    public int getCount() {
        return _pages.size();
    }

    @Override
    public String getItem(int position) {
        return _pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is a TextView. A recycled row may have been the
        // highlighted one, so text colour and background are set again on every call.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(_context);
        row.setGravity(Gravity.CENTER);
        row.setMinHeight(DensityUtils.dp2px(40));
        row.setText(getItem(position));
        // Positions start at 0 and pages at 1, so position 2 is page 3. A currentPage of 0, or one
        // past the last label, highlights no row.
        boolean current = position + 1 == _currentPage;
        row.setTextColor(current ? Color.WHITE : Color.DKGRAY);
        row.setBackgroundColor(current ? Color.rgb(0x3f, 0x9f, 0x3f) : Color.WHITE);
        return row;
    }
}
