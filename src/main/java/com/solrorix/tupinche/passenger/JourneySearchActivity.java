/*
 * Collects a start address, an end address and a day for a passenger trip search, then passes them
 * as a Trip to JourneySearchResultActivity. Taps on the address icons or texts open picker screens
 * with startActivityForResult, and the date row opens DateTimePickerActivity. onActivityResult
 * stores the returned Address objects in startAddress and finalAddress and writes the picked day
 * into the date TextView; this is the state the submit branch of onClick reads. Submit checks that
 * both addresses are set and that the day is not before today, then builds a Trip from the
 * coordinates, the day text and a same-city flag.
 */
package com.solrorix.tupinche.passenger;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;

import com.solrorix.tupinche.AddAddressActivity;
import com.solrorix.tupinche.CommonUsedAddressActivity;
import com.solrorix.tupinche.DateTimePickerActivity;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.myself.datamodel.Address;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JourneySearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageView rightBtn;
    private ImageView leftBtn;
    private ImageView secondLeftBtn;
    private ImageView startPlaceImage;
    private ImageView finalPlaceImage;
    private TextView startPlace;
    private TextView finalPlace;
    private RelativeLayout dateLayout;
    private TextView date;
    private Address startAddress;
    private Address finalAddress;
    private Button _submit;
    private Activity _activity;
    /**
     * Request codes let onActivityResult tell which picker returned; both address codes can open
     * the same picker screens, so only the code separates start from end.
     */
    private static final int PICK_DATETIME_INTENT = 1639;
    private static final int PICK_START_ADDRESS_INTENT = 1644;
    private static final int PICK_FINAL_ADDRESS_INTENT = 1645;
    /**
     * sDateFormat seeds the picker with the current time to the minute. mDateFormat parses a day
     * with a " 00:00:00" suffix, so the selected day and today are both compared at midnight.
     */
    private SimpleDateFormat sDateFormat;
    private SimpleDateFormat mDateFormat;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_search);
        _activity = this;

        setTitleBar();
        initView();

        // Records an analytics event for this page once per creation.
        MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Page7));
    }

    public void setTitleBar() {
        leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
        // In the shared title bar only the second left image is shown and wired, and it acts as
        // the back button in onClick.
        leftBtn.setVisibility(View.GONE);

        secondLeftBtn = (ImageView) findViewById(R.id.imageSecondLeftBtn);
        secondLeftBtn.setVisibility(View.VISIBLE);
        secondLeftBtn.setOnClickListener(this);

        rightBtn = (ImageView) findViewById(R.id.imageRightBtn);
        rightBtn.setVisibility(View.GONE);

        TextView titleName = (TextView) findViewById(R.id.activity_title);
        titleName.setText(R.string.text_search);
    }

    private void initView() {
        startPlaceImage = (ImageView) findViewById(R.id.iv_start_add);
        finalPlaceImage = (ImageView) findViewById(R.id.iv_final_add);
        startPlaceImage.setOnClickListener(this); 
        finalPlaceImage.setOnClickListener(this); 

        startPlace =  (TextView) findViewById(R.id.star_point);
        startPlace.setOnClickListener(this);
        finalPlace = (TextView) findViewById(R.id.final_point);
        finalPlace.setOnClickListener(this);
        
        
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd");
        date = (TextView) findViewById(R.id.tv_option_date);
        // The field starts at today in yyyy-MM-dd form, so submit passes the date checks without
        // the picker ever being opened.
        date.setText(simpleDateformat.format(new Date()));
        dateLayout = (RelativeLayout) findViewById(R.id.layout_option_date);
        dateLayout.setOnClickListener(this);

        _submit = (Button) findViewById(R.id.submit_journey);  
        _submit.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by comparing the clicked view with the stored fields, so each
        // wired view needs its own branch here.
        if(view == secondLeftBtn) {
            MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button12));
            finish();
            
        }else if(view==startPlaceImage){
        	//跳到常用地址页面，不用输入，让用户在常用地址中选择地址。
        	Intent intent=new Intent(_activity, CommonUsedAddressActivity.class);
        	// Both pickers get "isPickAddress" set to true, and onActivityResult reads the chosen
        	// address from the "addressData" extra.
        	intent.putExtra("isPickAddress", true);
        	startActivityForResult(intent, PICK_START_ADDRESS_INTENT);
        }else if(view==finalPlaceImage){
        	Intent intent=new Intent(_activity, CommonUsedAddressActivity.class);
        	intent.putExtra("isPickAddress", true);
        	startActivityForResult(intent, PICK_FINAL_ADDRESS_INTENT);
        }else if(view==startPlace){
        	//跳到添加地址页面，让用户输入地址
        	Intent intent=new Intent(_activity, AddAddressActivity.class);
        	intent.putExtra("isPickAddress", true);
        	
        	// The icon opens the common-address list and the text opens the add-address screen,
        	// but both return under the same request code, so the last pick wins.
        	startActivityForResult(intent, PICK_START_ADDRESS_INTENT);
        }else if(view==finalPlace){
        	Intent intent=new Intent(_activity, AddAddressActivity.class);
        	intent.putExtra("isPickAddress", true);
        	
        	startActivityForResult(intent, PICK_FINAL_ADDRESS_INTENT);
        }
        else if (view == dateLayout) {
        	
            // The picker is seeded with the current date and time, not with the day already shown
            // in the field.
            String aDateTime=sDateFormat.format(new Date());
             
            Intent intent = new Intent(_activity, DateTimePickerActivity.class);
            intent.putExtra("time",false);
            intent.putExtra("date",aDateTime);
            this.startActivityForResult(intent, PICK_DATETIME_INTENT);
        }
        else if (view == dateLayout ) {
            String aDateTime=sDateFormat.format(new Date());
            Intent intent = new Intent(_activity, DateTimePickerActivity.class);
            intent.putExtra("time",false);
            intent.putExtra("date",aDateTime);
            this.startActivityForResult(intent, PICK_DATETIME_INTENT);
        }
        else if (view == _submit) {
            Date selectDate=null;
            Date currentDate=null;
            try {
				// The shown day gets " 00:00:00" appended so mDateFormat can parse it, and today
				// is formatted as yyyy-MM-dd and re-parsed to drop its time of day. If the text
				// cannot be parsed, selectDate stays null and the prompt_select_date toast below
				// is shown.
				selectDate = mDateFormat.parse(date.getText().toString()+" 00:00:00");
	            // This local format shadows the sDateFormat field and only drops the time of day
	            // from the current date.
	            SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	            currentDate=mDateFormat.parse(sDateFormat.format(new Date())+" 00:00:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
          
          // The checks run in order and only the first one that fails shows its toast, so a
          // missing start address hides every later problem.
          if(startAddress==null){  //判断各个字段是否是null，再做处理。
        	  Toast.makeText(_activity, this.getResources().getString(R.string.prompt_input_start_place), Toast.LENGTH_SHORT).show();
          } else if(finalAddress==null){
        	  Toast.makeText(_activity, this.getResources().getString(R.string.prompt_input_end_place), Toast.LENGTH_SHORT).show();
          }else if(selectDate==null){
        	  Toast.makeText(_activity, this.getResources().getString(R.string.prompt_select_date), Toast.LENGTH_SHORT).show();
          }else if(DateTimeUtility.getDateDiffInMilliSeconds(selectDate, currentDate)<0){
        	 Toast.makeText(this, this.getResources().getString(R.string.prompt_later_than_todaytime),Toast.LENGTH_SHORT).show();
          }else{
               MobclickAgent.onEvent(_activity, getString(R.string.Key_UMEvent_Button11));
        	   Intent intent = new Intent(_activity, JourneySearchResultActivity.class);
               Bundle bundle = new Bundle();
               Trip currentTrip = new Trip();
               // Only the coordinates, the day text and the same-city flag carry input from this
               // screen. The other fields are filled with empty values.
               currentTrip.setStatus(Trip.TripStatus.Empty);
               currentTrip.setStartPlace("");
               currentTrip.setEndPlace("");
               currentTrip.setCost(0);
               currentTrip.setCreatedTime(null);
               currentTrip.setStartLatitude(startAddress.getLatitude());
               currentTrip.setStartLongitude(startAddress.getLongitude());
               currentTrip.setEndLatitude(finalAddress.getLatitude());
               currentTrip.setEndLongitude(finalAddress.getLongitude());
               // The start time text is only the yyyy-MM-dd day. JourneySearchResultActivity
               // parses and steps it in that same form.
               String startTime=date.getText().toString();
               
               currentTrip.setStartTimeText(startTime);
               
               String startCity=startAddress.getOtherJson().getCity();
               String endCity=finalAddress.getOtherJson().getCity();
               Log.e("--city--","--"+startCity+"--"+endCity);
               // The city strings are compared exactly. For example, two addresses whose getCity
               // returns the same string give setIsOneCity(1), and any difference gives 0.
               if(startCity.equals(endCity)){	//判断是否是市区拼车
            	   currentTrip.setIsOneCity(1);
               }else{
            	   currentTrip.setIsOneCity(0);
               }
               
               // The "trip" key is where JourneySearchResultActivity.onCreate reads the Trip.
               bundle.putParcelable("trip",currentTrip);
               intent.putExtras(bundle);
               
               this.startActivity(intent);
          }
        }
    }

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		
		 // Cancelled or failed pickers leave the addresses and the day unchanged.
		 if(resultCode==RESULT_OK){
			 if (requestCode == PICK_DATETIME_INTENT) {
				 int isTime=data.getIntExtra("isTime", 0);
				// Only isTime values 1 and 2 update the day. Any other value, including the
				// default 0, is ignored.
				if(isTime==1||isTime==2){
					String[] day = data.getStringExtra("Day").split("-");
					// "Day" is split on "-" and the month and day are zero-padded. For example,
					// month 3 and day 5 become "03" and "05", which keeps the text in the
					// yyyy-MM-dd form parsed at submit.
					date.setText(String.format("%s-%02d-%02d", day[0], Integer.parseInt(day[1]), Integer.parseInt(day[2])));
				}
			   } 		
			 else if(requestCode==PICK_START_ADDRESS_INTENT){
				// The null checks keep a result without an address from clearing a previous pick.
				if(data != null && data.hasExtra("addressData") && data.getParcelableExtra("addressData")!=null){
				   startAddress=data.getParcelableExtra("addressData");
				   // The label is the city, a space, then the address.
				   startPlace.setText(startAddress.getOtherJson().getCity()+" "+startAddress.getAddress());
				 }
			 }else if(requestCode==PICK_FINAL_ADDRESS_INTENT){
				 if(data != null && data.hasExtra("addressData") && data.getParcelableExtra("addressData")!=null){
					 finalAddress=data.getParcelableExtra("addressData");
					 finalPlace.setText(finalAddress.getOtherJson().getCity()+" "+finalAddress.getAddress());
				 }
			}
		 }
	
	}
}
