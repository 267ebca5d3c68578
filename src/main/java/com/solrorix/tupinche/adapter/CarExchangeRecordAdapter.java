/*
 * Shows a history of point changes, one row per record. Each row holds a category label with a
 * description, a signed point amount, a formatted date and a shortened time, plus card number and
 * card code rows for one record type. setData fills the adapter's own list, and getView binds each
 * record into a recycled exchange_record_list_item row whose views are cached in Holder.
 */
package com.solrorix.tupinche.adapter;

import android.common.DateTimeUtility;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.exchange.datamodel.CarExchangRecorddate;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;

import java.util.ArrayList;
import java.util.Date;

public class CarExchangeRecordAdapter extends BaseAdapter{

	public ArrayList<CarExchangRecorddate> carExchangRecorddates=new ArrayList<CarExchangRecorddate>();
	
	private LayoutInflater _inflater;
	private Context _context;
	
	public CarExchangeRecordAdapter(Context context) {
	        _inflater = LayoutInflater.from(context);
	        _context=context;
	 }
	 
	 /**
	  * Copies the given records into the adapter's list in place of the old ones, then asks the
	  * list to redraw.
	  */
	 public void setData(ArrayList<CarExchangRecorddate> carExchangRecorddate){
		 carExchangRecorddates.clear();
		 carExchangRecorddates.addAll(carExchangRecorddate);
		  notifyDataSetChanged();
	 }
	  
	  /**
	   * Holds every view that getView writes to, including the two layouts that wrap the card
	   * number and card code rows.
	   */
	  class Holder{
		  TextView styletext,timetext1,timetext2,datetext,carnumtext2,carpswdtext2;
		  RelativeLayout cardnumLayout,cardCodeLayout;
	  }
	
	@Override
	public int getCount() {
		return carExchangRecorddates.size();
	}

	@Override
	public Object getItem(int position) {
		return carExchangRecorddates.get(position);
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
            convertView = _inflater.inflate(R.layout.exchange_record_list_item, null, false);
            holder.styletext= (TextView)convertView.findViewById(R.id.exchange_record_list_item_styletext);   
            holder.timetext1 = (TextView)convertView.findViewById(R.id.exchange_record_list_item_timetext1);
            holder.timetext2 = (TextView)convertView.findViewById(R.id.exchange_record_list_item_timetext2);
            holder.datetext=(TextView)convertView.findViewById(R.id.exchange_record_list_item_datetext);
            holder.carnumtext2=(TextView)convertView.findViewById(R.id.exchange_record_list_item_carnumtext2);
            holder.cardnumLayout=(RelativeLayout)convertView.findViewById(R.id.rl_cardnum);
            holder.carpswdtext2=(TextView)convertView.findViewById(R.id.exchange_record_list_item_cardpswdtext2);
            holder.cardCodeLayout=(RelativeLayout)convertView.findViewById(R.id.rl_cardpswd);
            convertView.setTag(holder);
        }else{
        	holder=(Holder) convertView.getTag();
        }
        
        CarExchangRecorddate carExchangRecorddate=carExchangRecorddates.get(position);
        String styletext=carExchangRecorddate.getDescription();
        String timetext=carExchangRecorddate.getCreatedTimeText();
        int numbertext=carExchangRecorddate.getPointChange();
        String numbertext1;
        // A positive change gets an explicit plus sign, so 5 becomes "+5". Zero and negative
        // values keep String.valueOf's form, so -3 stays "-3" and 0 stays "0".
        if (numbertext>0){
        	numbertext1="+"+String.valueOf(numbertext);
        }else {
        	numbertext1=String.valueOf(numbertext);
		}
        
        String cardnumber=carExchangRecorddate.getCardNumber();
        String cardcode=carExchangRecorddate.getCardCode();
        
        // time part of "date time"; empty when the text has no time part
        String[] times=TextUtils.isEmpty(timetext) ? new String[0] : timetext.split(" ");
        // Guards the index: text with no space splits into a single element and empty text gives
        // none, so in both cases time2 falls back to the empty string.
        String time2=times.length > 1 ? times[1] : "";
        
        // Each branch sets the card rows' visibility explicitly because rows are recycled;
        // otherwise a row last used for type 4 would keep showing its card number and code. Types
        // 1, 2 and 5 are drawn green, types 3 and 4 are drawn orange, and only type 4 reveals the
        // card rows. Type 0 and unknown types blank both texts.
        switch (carExchangRecorddate.getType()) {
		case 0:
			holder.styletext.setText("");
			holder.datetext.setText("");
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		case 1: 
			holder.datetext.setTextColor(_context.getResources().getColor(R.color.green));
			holder.styletext.setText("红包——"+styletext);
			holder.datetext.setText(numbertext1);
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		case 2:
			holder.datetext.setTextColor(_context.getResources().getColor(R.color.green));
			holder.styletext.setText("收入——"+styletext);
			holder.datetext.setText(numbertext1);
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		case 3:
			holder.datetext.setTextColor(_context.getResources().getColor(R.color.orange));
			holder.styletext.setText("消费——"+styletext);
			holder.datetext.setText(numbertext1);		
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		case 4:
			holder.datetext.setTextColor(_context.getResources().getColor(R.color.orange));
			holder.styletext.setText("消费——"+styletext);
			holder.datetext.setText(numbertext1);		
			holder.carnumtext2.setText(""+cardnumber);
			holder.cardnumLayout.setVisibility(View.VISIBLE);			
			holder.carpswdtext2.setText(cardcode);
			holder.cardCodeLayout.setVisibility(View.VISIBLE);
			break;
		case 5:
			holder.datetext.setTextColor(_context.getResources().getColor(R.color.green));
			holder.styletext.setText("补贴——"+styletext);
			holder.datetext.setText(numbertext1);
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		default:
			holder.styletext.setText("");
			holder.datetext.setText("");
			holder.cardnumLayout.setVisibility(View.GONE);
			holder.cardCodeLayout.setVisibility(View.GONE);
			break;
		}          
        // The full text is parsed by DateTimeUtility. An empty text or a failed parse leaves the
        // date field blank, so no stale value from a recycled row remains.
        if (!TextUtils.isEmpty(timetext)){
        	Date date = DateTimeUtility.covertStringToDate(timetext);
            if (date!=null){
                holder.timetext1.setText(TimeUtility.generateDateTimeString1(date));
            }else {
				holder.timetext1.setText("");
			}
        }else {
			holder.timetext1.setText("");
		}
          
        // Cuts everything from the last colon on, so a time part of "13:45:30" shows as "13:45". A
        // time part without a colon is shown unchanged.
        holder.timetext2.setText(time2.contains(":") ? time2.substring(0, time2.lastIndexOf(":")) : time2);
		return convertView;
	}

}
