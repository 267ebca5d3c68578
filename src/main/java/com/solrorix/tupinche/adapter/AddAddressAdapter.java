/*
 * Holds the POI search results and shows each one as a row of the address_list_item layout, with
 * the title in one TextView and the snippet in the other. setData replaces the whole list and
 * refreshes the list view. getView reuses recycled rows through the Holder stored in their tag.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.solrorix.tupinche.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Places found by the POI search. Each row shows the place's name, then its address.
 */
public class AddAddressAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private ArrayList<PoiItem> _items = new ArrayList<PoiItem>();

	public AddAddressAdapter(Context context) {
		this._inflater = LayoutInflater.from(context);
	}

	public void setData(List<PoiItem> items) {
		_items.clear();
		// Items go into the adapter's own list, so later changes to the caller's list do not show
		// until setData is called again.
		_items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.address_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.address_type);
			holder.snippet = (TextView) convertView.findViewById(R.id.my_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		PoiItem item = _items.get(position);
		holder.title.setText(item.getTitle());
		holder.snippet.setText(item.getSnippet());
		return convertView;
	}

	class Holder {
		TextView title;
		TextView snippet;
	}
}
