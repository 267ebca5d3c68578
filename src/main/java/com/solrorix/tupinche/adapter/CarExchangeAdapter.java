/*
 * Backs a plain list of redeemable rewards, showing each item's redeem name and point cost in a
 * two-text row inflated from exchange_list_item.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;

import java.util.ArrayList;

public class CarExchangeAdapter extends BaseAdapter{

	public ArrayList<CarExchangdate> carExchangdates=new ArrayList<CarExchangdate>();
	
	private LayoutInflater _inflater;
	private Context _context;
	public CarExchangeAdapter(Context context) {
	        _inflater = LayoutInflater.from(context);
	        _context=context;
	 }
	 
	 /**
	  * Replaces the contents of the adapter's own list rather than keeping the caller's list.
	  * Later edits to the passed list therefore do not reach the view until setData is called
	  * again.
	  */
	 public void setData(ArrayList<CarExchangdate> carExchangdate){
		  carExchangdates.clear();
		  carExchangdates.addAll(carExchangdate);
		  notifyDataSetChanged();
	 }
	  
	  /**
	   * Caches the two row TextViews in the view's tag so that a recycled row skips findViewById.
	   */
	  class Holder{
		  TextView text1,text2;
	  }
	
	@Override
	public int getCount() {
		return carExchangdates.size();
	}

	@Override
	public Object getItem(int position) {
		return carExchangdates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
        if (convertView == null ) { 		
            holder = new Holder();
            convertView = _inflater.inflate(R.layout.exchange_list_item, null, false);
            holder.text1 = (TextView)convertView.findViewById(R.id.exchange_list_item_text1);   
            holder.text2=(TextView)convertView.findViewById(R.id.exchange_list_item_text2);
            convertView.setTag(holder);
        }else{
        	holder=(Holder) convertView.getTag();
        }
        
        CarExchangdate carExchangdate=carExchangdates.get(position);
        String datetext=carExchangdate.getRedeemName();
        int pointtext=carExchangdate.getRedeemPoints();
        holder.text1.setText(datetext);
        // The points value is an int, so it is turned into text by concatenation; passing the int
        // straight to setText would make it be read as a string resource id.
        holder.text2.setText(pointtext+"");
        
		return convertView;
	}

}
