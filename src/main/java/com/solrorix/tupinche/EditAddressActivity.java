/*
 * Screen for creating or editing a saved address. When opened with an "addressData" parcelable, it
 * fills in the type, address text, coordinates and city and switches to edit mode; otherwise it
 * starts blank. Tapping the address row opens AddAddressActivity for a result, and
 * onActivityResult copies the chosen place's text, coordinates and city into the fields. Save
 * builds an Address through initAddress, sends an UpdataAddress or AddAddress request on the
 * shared ride-sharing engine, and on result code 0 or 1 returns RESULT_OK and finishes.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.myself.datamodel.Address;
import com.solrorix.tupinche.myself.invokeitem.AddAddress;
import com.solrorix.tupinche.myself.invokeitem.UpdataAddress;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code used by startActivityForResult in onClick and checked in onActivityResult, so
     * both paths must use this same value.
     */
    private final int ACTIVITY_RESULT_ADDRESS_WITH_DATA = 1355;
    private Activity mActivity;
    private ImageView leftBtn;
    private RelativeLayout layout; /// 添加常用地址页面
    private TextView addressText; // 显示常用地址内容
    private EditText type;
    private Button save;
    /**
     * The address passed in for editing, or null when creating; initAddress copies its id and
     * userId into the saved address so the update targets the same record.
     */
    private Address _address;
    /**
     * Set only in onCreate when addressData is present; on save it chooses updateUserInfo over
     * addAddressInfo.
     */
    private boolean isEditAddress = false;
    /**
     * Boxed values that stay null for a new address until a place is picked; initAddress passes
     * them through unchanged.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Starts empty so a save before any place is picked sends an empty city rather than null.
     */
    private String currentCity = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        mActivity = this;
        
        setTitleBar();
        initView();

        // The stored role is a string, so the enum's value is turned into a string before
        // comparing; drivers and other users log different analytics events for this page.
        if (LoginConfiguration.getUserRole(this).equals("" + DirectoryUser.UserRole.DRIVER.value())) {	        
	          MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page21));
        } else {
        	  MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page9));
        }

        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.getParcelable("addressData") != null){
        	this.isEditAddress = true;
        	this._address = bundle.getParcelable("addressData");
        	if(this._address.getType() != null){
        		type.setText(this._address.getType());
        	}
        	if(this._address.getAddress() != null){
        		addressText.setText(this._address.getAddress());
        	}
        	// An edit keeps the place's coordinates and city unless another place is picked.
        	latitude = this._address.getLatitude();
        	longitude = this._address.getLongitude();
        	currentCity = this._address.getOtherJson().getCity();
        }
    }
 
    public void setTitleBar() {
    	leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
    	leftBtn.setVisibility(View.VISIBLE);
    	leftBtn.setOnClickListener(this);
      ((TextView) findViewById(R.id.activity_title)).setText(R.string.edit_address);
    }
    
    private void initView(){
    	type = (EditText)findViewById(R.id.type);
    	layout = (RelativeLayout)findViewById(R.id.address_layout);
    	layout.setOnClickListener(this);
    	addressText = (TextView)findViewById(R.id.address_name);
    	save = (Button)findViewById(R.id.save);
    	save.setOnClickListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      // A cancelled pick, or any other request code, leaves the previous text, coordinates and
      // city as they were; data is read only on RESULT_OK.
      if(requestCode == ACTIVITY_RESULT_ADDRESS_WITH_DATA && resultCode == Activity.RESULT_OK){
    	  Address address = data.getParcelableExtra("addressData");
    	  addressText.setText(address.getAddress());
    	  latitude = address.getLatitude();
    	  longitude = address.getLongitude();
    	  currentCity = address.getOtherJson().getCity();
      }    	
    }

	@Override
	public void onClick(View view) {
       switch (view.getId()) {
        case R.id.imageLeftBtn:
        	this.finish();
          break;
        case R.id.address_layout:
        	Intent intent = new  Intent(mActivity, AddAddressActivity.class);
        	// The chosen place comes back through onActivityResult under this request code.
        	startActivityForResult(intent, ACTIVITY_RESULT_ADDRESS_WITH_DATA);
            break;
        case R.id.save:
          // initAddress shows its own prompt and returns null when a field is empty, so in that
          // case no event is logged and no request is sent.
          Address address = initAddress();
          if(address != null){
        	  if (LoginConfiguration.getUserRole(this).equals("" + DirectoryUser.UserRole.DRIVER.value())) {
        	    MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button26));
        	  } else {
        	      MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button14));
        	  }

        	  if(isEditAddress){
        		  updateUserInfo(address);
        	  } else {
        		  addAddressInfo(address);
        	  }
          }
          break;
        default:
          break;
        }
	  }
    
	private void addAddressInfo(Address address){
		// The loading view is shown before the request and dismissed in both the success and the
		// failure callback.
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		AddAddress item = new AddAddress(LoginConfiguration.getCurrentUserId(mActivity), address);
		
		HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
		
		// Headers are set on the shared engine instance just before each call, so this request is
		// sent as JSON.
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {
			@Override
	        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
			 LoadingView.dismiss();
			 AddAddress.AddAddressResult result = ((AddAddress) item).getOutput();
			 	 // Only codes 0 and 1 count as success; any other code just dismisses the loading
			 	 // view and leaves the screen open with no message.
			 	 if(result.code == 1 || result.code == 0){
			 		 Toast toast = Toast.makeText(mActivity, getResources().getString(R.string.update_address_info_succeed) , Toast.LENGTH_LONG);	
			 				 toast.show();
			 	     setResult (Activity.RESULT_OK);
			 		 EditAddressActivity.this.finish();		 	    	 
			 	}
			}
			
			@Override
			 public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
			 	Toast toast = Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT);	
			 	toast.show();
			}
		}); 
	}
	
	/**
	 * Same flow as addAddressInfo, but it sends an UpdataAddress built from the address that
	 * already carries the original id and userId.
	 */
	private void updateUserInfo(Address address){
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		UpdataAddress item = new UpdataAddress(LoginConfiguration.getCurrentUserId(mActivity), address);
		
		HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
		
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3, true, new HttpEngineCallback() {
			@Override
	        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
			 LoadingView.dismiss();
			 UpdataAddress.UpdataAddressResult result = ((UpdataAddress) item).getOutput();
			 	 if(result.code == 1 || result.code == 0){
			 		 Toast toast = Toast.makeText(mActivity, getResources().getString(R.string.update_address_info_succeed) , Toast.LENGTH_LONG);	
			 				 toast.show();
			 	     setResult (Activity.RESULT_OK);
			 		 EditAddressActivity.this.finish();		 	    	 
			 	}
			}
			
			@Override
			 public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
			 	Toast toast = Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT);	
			 	toast.show();
			}
		}); 
	}
	
	private Address initAddress(){
		Address address = new Address();
		// Fields are checked in order, type first; with both fields empty, only the type prompt
		// appears.
		if(this.type.getText().toString() == null || this.type.getText().toString().length() == 0){
			Toast toast = Toast.makeText(mActivity, R.string.prompt_input_address_type , Toast.LENGTH_SHORT);	
	 		toast.show();
	 		return null;
	 	} 
		
		// The address text is filled only from the passed-in address or a picked place, because
		// the row opens the picker rather than taking typed input.
		if(this.addressText.getText().toString() == null || this.addressText.getText().toString().length() == 0){
			Toast toast = Toast.makeText(mActivity, R.string.prompt_input_address , Toast.LENGTH_SHORT);	
	 		toast.show();
	 		return null;
	 	} 
		address.setType(this.type.getText().toString());
		address.setLatitude(this.latitude);
		address.setLongitude(this.longitude);
		address.setAddress(this.addressText.getText().toString());
		// When creating, _address is null, so id and userId are left unset on the new address.
		if(this._address != null && this._address.getId() != null){
			address.setId(this._address.getId());
		}
		if(this._address != null && this._address.getUserId() != null){
			address.setUserId(this._address.getUserId());
		}
		
		// A fresh OtherJson is built holding only the city, so nothing else from the original
		// address's OtherJson is carried into the saved one.
		Address.OtherJson otherJson = new Address.OtherJson();
		otherJson.setCity(this.currentCity);
		address.setOtherJson(otherJson);
		
		return address;
	}
}
