/*
 * Feeds a grid of checkboxes whose button images come from a list of drawable resource ids, one
 * cell per id.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.solrorix.tupinche.R;

import java.util.ArrayList;
import java.util.List;

public class ActionAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater _inflater;

    private List<Integer> _drawables;

    /**
     * Copies the given ids into its own list, so later changes to the caller's list do not affect
     * the grid.
     */
    public ActionAdapter(Context context, List<Integer> data) {
        _drawables = new ArrayList<Integer>();
        mContext = context;
        _inflater = LayoutInflater.from(context);
        _drawables.clear();
        _drawables.addAll(data);
    }

    @Override
    public int getCount() {
        return _drawables.size();
    }

    @Override
    public Object getItem(int position) {
        return _drawables.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so item ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CheckBox checkBox;

        // A new cell is inflated only when there is no recycled view; the checkbox is kept as the
        // view's tag so a reused cell skips the lookup.
        if (convertView == null) {
            view = _inflater.inflate(R.layout.action_grid_item, null);
            checkBox = (CheckBox) view.findViewById(R.id.action_checkbox);
            view.setTag(checkBox);

        } else {
            view = convertView;
            checkBox = (CheckBox) view.getTag();
        }

        checkBox.setButtonDrawable(_drawables.get(position).intValue());
        return view;
    }
}
