/*
 * Backs a ListView with a list of Address objects. setData replaces the contents and notifies the
 * view. getView binds each entry's type and its city-prefixed address into an address_list_item
 * row, using a Holder tag so recycled rows keep their looked-up TextViews.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.myself.datamodel.Address;

import java.util.ArrayList;

public class CommonAddressAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	public ArrayList<Address> _address = new ArrayList<Address>();
	private Context _context;
	
	public CommonAddressAdapter(Context context) {
		this._inflater = LayoutInflater.from(context);
		this._context = context;
	}
	
	/**
	 * Copies the elements into the adapter's own list. Later changes to the caller's list do not
	 * show until setData is called again.
	 */
	public void setData(ArrayList<Address> address) {
		_address.clear();
		_address.addAll(address);

		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live internal list. Editing it changes what getCount and getView see, but no
	 * notifyDataSetChanged call is made.
	 */
	public ArrayList<Address> getData() {
		return _address;
	}

	@Override
	public int getCount() {
		return _address.size();
	}

	@Override
	public Object getItem(int position) {
		return _address.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Holder holder = null;
		// A row is inflated only when there is none to recycle, and its two TextViews are cached
		// in a Holder tag so reused rows skip findViewById.
		if (convertView == null) {
			holder = new Holder();
			convertView = _inflater.inflate(R.layout.address_list_item, null);
			holder.addressType = (TextView) convertView.findViewById(R.id.address_type);
			holder.myAddress = (TextView) convertView.findViewById(R.id.my_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Address address = _address.get(position);
		// A field shows its value when non-empty. For an empty type or address, the field is
		// cleared so a recycled row does not keep the text from its previous position.
		if(!TextUtils.isEmpty(address.getType())){
			holder.addressType.setText(address.getType());
		} else {
			holder.addressType.setText("");
		}
		if(!TextUtils.isEmpty(address.getAddress())){
			// Puts the city from getOtherJson() in front, so city "A" with address "B" displays as
			// "A B".
			holder.myAddress.setText(((address.getOtherJson()).getCity()) + " " +address.getAddress());
		} else {
			holder.myAddress.setText("");
		}
		return convertView;
	}

	class Holder {
		TextView addressType;
		TextView myAddress;
	}
}
