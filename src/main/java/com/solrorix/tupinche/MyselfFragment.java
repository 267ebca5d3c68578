/*
 * Shows and edits the signed-in user's profile page: nickname, account name, points, avatar and
 * most-used address, plus driver ratings and car photo when the role is driver. On view creation
 * it starts parallel async requests for user info, driver detail (drivers only) and saved
 * addresses, each filling its own views in the callback. Changing the avatar goes from a camera or
 * gallery pick, through the crop screen, then to an image token fetch, an upload keyed by a new
 * Guid and finally updateUserInfo, which saves the name and new imageId together. The fields user,
 * name, imageId, failedCount and the two picture URIs carry state between these callbacks.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.PhotoUtility;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.DriverUser;
import collaboration.infrastructure.invokeitems.GetDriverDetail;
import collaboration.infrastructure.invokeitems.GetUserInfo;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;
import com.solrorix.tupinche.common.qiniu.storage.UpCompletionHandler;
import com.solrorix.tupinche.common.qiniu.storage.UploadManager;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.cropimage.CropImage;
import com.solrorix.tupinche.myself.datamodel.Address;
import com.solrorix.tupinche.myself.invokeitem.GetUseAddress;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MyselfFragment extends Fragment implements View.OnClickListener{

	private View view;
	/**
	 * Set in onAttach, which runs before onCreateView, so every use in this class sees the host
	 * activity.
	 */
	private Activity _hostActivity;
	private ImageView _imageSecondRightBtn;
	private ImageView _modification_ok;
	private TextView myCurrentpoint;
	private EditText nameEditText;
	private TextView phoneNumber;
	private TextView commonAddress;
	private RatingBar serviceRating,carRating;
	/**
	 * Null until getUserInfo succeeds; updateUserInfo refuses to submit while it is null.
	 */
	private DirectoryUser user;
	/**
	 * Restored from the saved state in onViewCreated alongside srcPicFileUri.
	 */
	private Uri cropPicFileUri;
	/**
	 * Where the camera writes the full photo, or the gallery file that was picked; it is saved
	 * across recreation because the camera activity can outlive this fragment's instance.
	 */
	private Uri srcPicFileUri;
	/**
	 * Request codes that onActivityResult dispatches on; they must stay distinct from each other
	 * and from PhotoUtility.REQUEST_PICK_IMAGE.
	 */
	private final int  ACTIVITY_RESULT_CAMARA_WITH_DATA = 1006;
	private final int  ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;
	private final int  ACTIVITY_RESULT_MYCAR_WITH_DATA = 2130;
	private final int  ACTIVITY_RESULT_ADDRESS = 2140;
	private final int REQUEST_CODE_CROP_IMAGE = 1116;
	private CircularImage avatar;
	private ImageView carImage;
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Kept so the item listener can dismiss the choose dialog it belongs to.
	 */
	private Dialog dlg;
	/**
	 * Counts failed avatar uploads since the last dialog pick; uploadAvater retries only while it
	 * is below 1.
	 */
	private int failedCount;
	/**
	 * Key of the last avatar upload that succeeded, copied onto the user by updateUserInfo.
	 */
	private Guid imageId;
	private LinearLayout editNameLayout;
	private ImageView editNameImage;
	/**
	 * The nickname as last loaded from the server, used to revert the field when a save cannot be
	 * made or fails.
	 */
	private String name;
	private RelativeLayout currentIntegral,commonLAddressLayout,carLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_myself, null);
		// Roles are compared as strings, so the enum value is turned into text first; passengers
		// get the points row and lose the rating and car rows, while other roles keep the layout's
		// default visibility.
		if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.PASSENGER.value())){
			view.findViewById(R.id.rl_car_rating).setVisibility(View.GONE);
			view.findViewById(R.id.rl_service).setVisibility(View.GONE);
			view.findViewById(R.id.rl_current_integral).setVisibility(View.VISIBLE);
			view.findViewById(R.id.car_layout).setVisibility(View.GONE);
			view.findViewById(R.id.rl_car_rating).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.activity_title)).setText(R.string.me);
		myCurrentpoint=(TextView) view.findViewById(R.id.current_integral);
		editNameImage=(ImageView) view.findViewById(R.id.edit_imageview);
		editNameImage.setOnClickListener(this);
		_imageSecondRightBtn = (ImageView) view.findViewById(R.id.imageSecondRightBtn);
		_imageSecondRightBtn.setVisibility(View.VISIBLE);
		_imageSecondRightBtn.setOnClickListener(this);
		_modification_ok=(ImageView) view.findViewById(R.id.modification_ok);
		_modification_ok.setOnClickListener(this);
		nameEditText=(EditText) view.findViewById(R.id.edit_nickname);
		phoneNumber=(TextView) view.findViewById(R.id.phone_number);
		carImage=(ImageView) view.findViewById(R.id.car_image);
		commonAddress=(TextView) view.findViewById(R.id.common_address);
		serviceRating=(RatingBar) view.findViewById(R.id.service_rating);
		carRating=(RatingBar) view.findViewById(R.id.car_rating);
		editNameLayout=(LinearLayout) view.findViewById(R.id.ll_edit_name);
		currentIntegral=(RelativeLayout) view.findViewById(R.id.rl_current_integral);
		currentIntegral.setOnClickListener(this);
		commonLAddressLayout=(RelativeLayout) view.findViewById(R.id.common_address_layout);
		commonLAddressLayout.setOnClickListener(this);
		carLayout=(RelativeLayout) view.findViewById(R.id.car_layout);
		carLayout.setOnClickListener(this);
		avatar=(CircularImage) view.findViewById(R.id.avater);
		avatar.setOnClickListener(this);
		// Records a page-view analytics event that differs by role.
		if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
			MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Page30));
		}else{
			MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Page17));
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the photo paths before any loading starts, so a camera or crop result delivered
		// after recreation can still find its files.
		if (savedInstanceState != null) {
			String strSrcPicFile = savedInstanceState.getString("srcPicFileUri");
			if(!TextUtils.isEmpty(strSrcPicFile)) {
				srcPicFileUri = Uri.parse(strSrcPicFile);
			}

			String strCropPicFile = savedInstanceState.getString("cropPicFileUri");
			if(!TextUtils.isEmpty(strCropPicFile)) {
				cropPicFileUri = Uri.parse(strCropPicFile);
			}
		}

		// The three requests run at the same time; only getUserInfo shows the loading view, but
		// any failure that is not from cache dismisses it.
		getUserInfo();
		if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
			getDriverImage();
		}
		getUseAddress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the path is stored; Uri.parse gives back a URI without scheme, but every reader
		// calls getPath on it, which yields the same path.
		if(srcPicFileUri != null) {
			outState.putString("srcPicFileUri",srcPicFileUri.getPath());
		}

		if(cropPicFileUri != null) {
			outState.putString("cropPicFileUri",cropPicFileUri.getPath());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_hostActivity = activity;
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
	private void getUserInfo(){
		LoadingView.show(_hostActivity, _hostActivity);
		GetUserInfo getUserInfo=new GetUserInfo(LoginConfiguration.getCurrentUserId(_hostActivity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(getUserInfo, 0, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				// Keeps the user for later saves and remembers the loaded name so an edit can be
				// undone.
				user=((GetUserInfo) item).getOutput();
				name = user.name;
				nameEditText.setText(user.name);
				phoneNumber.setText(LoginConfiguration.getAccountName(_hostActivity));
				myCurrentpoint.setText(user.point+"");
				// With a cached base URL the avatar URL is built from it and the imageId right
				// away; without one, getImageToken(null) fetches and stores the URL and then shows
				// the avatar itself.
				if (!user.imageId.isEmpty()) {
					if(LoginConfiguration.getQiniuBaseUrl(_hostActivity)!=null&&LoginConfiguration.getQiniuBaseUrl(_hostActivity).length()>0)
					{
						// UrlUtility.format fills {0} with the base URL and {1} with the imageId.
						String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_hostActivity), user.imageId);
						BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
					}
					else {
						getImageToken(null);
					}
				}
				LoadingView.dismiss();
			}
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if (!isCache)
				{
					LoadingView.dismiss();
					Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void getDriverImage() {
		GetDriverDetail getDriverDetail=new GetDriverDetail(LoginConfiguration.getCurrentUserId(_hostActivity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(getDriverDetail, 0, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				DriverUser result=((GetDriverDetail)item).getOutput();
				serviceRating.setRating(result.averageDriverGrade);
				carRating.setRating(result.averageVehicleGrade);
				// Only the first car image is shown; with no images the default car drawable is
				// used.
				if (!result.images.isEmpty() && result.images.size() > 0) {
					// With no base URL stored, the token call fetches it and calls back into this
					// method; that call is made only when the returned URL is non-empty, so the
					// two cannot loop on an empty URL.
					if (TextUtils.isEmpty(LoginConfiguration.getQiniuBaseUrl(_hostActivity))) {
						getImageToken(null);
						return;
					}
					String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_hostActivity), result.images.get(0));
					BOImageLoader.getInstance().DisplayImage(portraitUrl, carImage);
				}
				else {
					carImage.setImageResource(R.drawable.car_image_bg);
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if (!isCache) {
					LoadingView.dismiss();
					Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void getUseAddress(){
		GetUseAddress getUseAddress=new GetUseAddress(LoginConfiguration.getCurrentUserId(_hostActivity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(getUseAddress, 0, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						GetUseAddress.AddressesResponse result=((GetUseAddress)item).getOutput();
						// Shows the first saved address as its city, a space, then the address
						// text; an empty or missing list clears the field.
						if (result!=null&&result.getAddresses()!=null&&result.getAddresses().size()>0) {
							commonAddress.setText(((Address) result.getAddresses().get(0)).getOtherJson().getCity()+" "+((Address) result.getAddresses().get(0)).getAddress());
						}
						else{
							commonAddress.setText("");
						}
					}
					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						if (!isCache)
						{
							LoadingView.dismiss();
							Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
						}
					}

				});
	}
	/**
	 * Sends the edited name, plus the newly uploaded imageId when there is one, as a full user
	 * update; it is reached both from the confirm button and after a successful avatar upload.
	 */
	private void updateUserInfo()
	{
		// User info has not loaded, so there is nothing to update; the field is put back to the
		// last loaded name.
		if(user == null) {
			nameEditText.setText(name);
			return;
		}
		LoadingView.show(_hostActivity, _hostActivity, R.string.text_submitting_info);
		user.name=nameEditText.getText().toString();
		// An imageId left unset keeps the user's current avatar on the server.
		if(!Guid.isNullOrEmpty(imageId))
			user.imageId=imageId;
		UpdateUserDetail updateUserDetail = new UpdateUserDetail(user);
		HashMap<String, String> headers = new HashMap<String, String>();
		// The JSON content type is set on the engine before this request is sent.
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(updateUserDetail, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				UpdateUserDetail.UpdateUserDetailResult result = ((UpdateUserDetail)item).getOutput();
				// Result codes 1 and 0 are both treated as success; any other code shows the
				// failure toast but leaves the edited text in place.
				if(result.code == 1 || result.code == 0) {
					Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.modify_succeed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(_hostActivity, R.string.update_personal_info_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
					LoadingView.dismiss();
					Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
					// A network failure reverts the field to the last loaded name.
					nameEditText.setText(name);
				
			}
		});
	}
	@Override
	public void onClick(View v) {
		// Views are told apart by identity against the fields set in onCreateView.
		if(v==editNameImage){
			if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button31));
			}else{
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button22));
			}
			// Makes the nickname field editable and puts the cursor after the last character, then
			// swaps the edit icon for the confirm button.
			nameEditText.setFocusable(true);
			nameEditText.setFocusableInTouchMode(true);
			nameEditText.requestFocus();
			nameEditText.setSelection(nameEditText.getText().toString().length());
			editNameLayout.setBackgroundResource(R.drawable.name_edit_bg);
			editNameImage.setVisibility(View.INVISIBLE);
			_modification_ok.setVisibility(View.VISIBLE);
		}else if(v==currentIntegral){
			Intent intent=new Intent();
			intent.setClass(_hostActivity, ExchangeRecordActivity.class);
			_hostActivity.startActivity(intent);
		}else if(v==commonLAddressLayout){
			Intent intent = new Intent(_hostActivity, CommonUsedAddressActivity.class);
			startActivityForResult(intent, ACTIVITY_RESULT_ADDRESS);
		}else if(v==carLayout){
			Intent intent=new Intent(_hostActivity,MyCarActivity.class);
			startActivityForResult(intent, ACTIVITY_RESULT_MYCAR_WITH_DATA);
		}
		else if(v==_modification_ok){
			if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button31));
			}else{
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button22));
			}
			// Locks the field and restores the edit icon before sending, so the view is back in
			// display mode whatever the result.
			editNameLayout.setBackground(null);
			nameEditText.setFocusable(false);
			editNameImage.setVisibility(View.VISIBLE);
			_modification_ok.setVisibility(View.GONE);
			updateUserInfo();
		}else if(v==avatar){
			if(LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button31));
			}else{
				MobclickAgent.onEvent(_hostActivity, getString(R.string.Key_UMEvent_Button22));
			}
			// Position 0 takes a photo and 1 picks from the gallery, matching the order of
			// dlgText; failedCount is reset so every new pick gets its own retry.
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dlg.dismiss();
					failedCount = 0;
					switch (position) {
						case 0: {
							doTakePhoto();
							break;
						}
						case 1: {
							PhotoUtility.pickImage(MyselfFragment.this, getResources().getString(R.string.user_detail_pick_image));
							break;
						}
						default:
							break;
					}
				}
			};
			String[] dlgText = {getResources().getString(R.string.user_detail_take_photo),
					getResources().getString(R.string.user_detail_pick_image)};
			dlg = DialogUtility.showChooseDialog(_hostActivity, dlgText, listener);
		}else if(v==_imageSecondRightBtn){
			Intent intent = new Intent(_hostActivity,SettingActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Gives the camera a file to write the full-size photo to; the result arrives in
	 * onActivityResult under the camera request code.
	 */
	public void doTakePhoto(){
		try {
			srcPicFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			// Null means the storage directory could not be created, so the camera is not started.
			if (srcPicFileUri == null) {
				Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intentCamara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intentCamara.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, srcPicFileUri);
			startActivityForResult(intentCamara, ACTIVITY_RESULT_CAMARA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a file under a folder in the public Pictures directory, creating the folder when
	 * needed; null if it cannot be created or the type is not MEDIA_TYPE_IMAGE.
	 */
	public static File getOutputMediaFile(int type){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MyCameraApp");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the current profile unchanged.
		if(resultCode == Activity.RESULT_OK ) {
			if (requestCode == ACTIVITY_RESULT_CAMARA_WITH_DATA) {
				try {
					if(srcPicFileUri != null) {
						File srcFile = new File(srcPicFileUri.getPath());
						if (srcFile != null && srcFile.exists()) {
							// Lets the media scanner add the new photo so it shows up in
							// galleries.
							ImageUtils.scanPhotos(srcFile, _hostActivity);
						}
					}
					// Any exception here, including a missing source URI, is caught and only
					// printed.
					cropImageUriByTakePhoto(srcPicFileUri.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}else if(requestCode==ACTIVITY_RESULT_MYCAR_WITH_DATA){
				// After the car screen returns, the ratings and car photo are reloaded from the
				// server.
				getDriverImage();
			}
			else if(requestCode==ACTIVITY_RESULT_ADDRESS){
				getUseAddress();
			}
			else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {
				if (data != null) {
					// PhotoUtility resolves the picked item to a file path; an empty path means it
					// could not be read.
					String filePath = PhotoUtility.onImagePicked(data, _hostActivity);
					if (TextUtils.isEmpty(filePath)) {
						Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
					} else {
						try {
							// Remembered as the source so it survives recreation like a camera
							// photo.
							srcPicFileUri = Uri.fromFile(new File(filePath));
							cropImageUriByTakePhoto(filePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
				try {
					File cropFile = new File(cropPicFileUri.getPath());
					if(cropFile.exists()) {
						Bitmap cropBmp = ImageUtility.getImageWithFilePathAndSize(cropPicFileUri.getPath(),
								DensityUtils.getScreenWidth(_hostActivity),
								DensityUtils.dp2px(300));
						if (cropBmp != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							cropBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							getImageToken(cropBmp);
						}
						else{
							Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
						}
						cropFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
				}
			}
			else if(requestCode==REQUEST_CODE_CROP_IMAGE){

				try {
					// The crop screen returns the path of its output under the same "image-path"
					// key that cropImageUriByTakePhoto sends.
					File cropFile = new File(data.getStringExtra("image-path"));
					if (cropFile.exists()) {
						// Decodes the crop bounded by the screen width and the pixel size of
						// 300dp, then passes the bitmap on to fetch a token and upload.
						Bitmap cropBmp = ImageUtility.getImageWithFilePathAndSize(data.getStringExtra("image-path"),
								DensityUtils.getScreenWidth(_hostActivity),
								DensityUtils.dp2px(300));
						if(cropBmp != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							cropBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							getImageToken(cropBmp);
						}
						else{
							Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
						}
						// The cropped file is deleted whether or not decoding worked; the upload
						// works from the bitmap held in memory.
						cropFile.delete();
					}
				}catch (Exception e){
					e.printStackTrace();
					Toast.makeText(_hostActivity, R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT).show();
				}
				
			}
		}
	}
	
	/**
	 * With a bitmap, the token is used to upload it. With null, the call refreshes the stored
	 * bucket, token and base URL, then shows the user's current avatar and, for drivers, reloads
	 * the car photo. Codes 1 and 0 both count
	 * as success. The stored base URL lets getUserInfo skip this call next time.
	 */
	public void getImageToken(final Bitmap bm)
	{
		LoadingView.show(_hostActivity, _hostActivity, R.string.text_submitting_info);
		GetImageToken getImageToken = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(getImageToken, 3, true, new HttpEngineCallback(){

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				GetImageToken.GetImageTokenResult result = ((GetImageToken)item).getOutput();
				if(result.code == 1 || result.code == 0) {
					LoginConfiguration.setBucket(_hostActivity, result.bucket);
					LoginConfiguration.setImageToken(_hostActivity, result.qiniuToken);
					LoginConfiguration.setQiniuBaseUrl(_hostActivity, result.qiniuBaseUrl);
					if(bm!=null){
						uploadAvater(result.qiniuToken,bm);
					}else{
						LoadingView.dismiss();
						if(user!=null&&!user.imageId.isEmpty()){
							String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_hostActivity), user.imageId);
							BOImageLoader.getInstance().DisplayImage(portraitUrl, avatar);
						}
						if(!TextUtils.isEmpty(result.qiniuBaseUrl)&&LoginConfiguration.getUserRole(_hostActivity).equals(""+DirectoryUser.UserRole.DRIVER.value())){
							getDriverImage();
						}
					}
				} else {
					LoadingView.dismiss();
					Toast.makeText(_hostActivity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				Toast.makeText(_hostActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The upload key is a fresh Guid, and imageId keeps it once the upload succeeds so
	 * updateUserInfo can put it on the user. failedCount allows one retry: the first failure
	 * fetches a new token and calls back here, which makes a new Guid. The second failure only
	 * shows a toast. The dialog resets failedCount to 0 before each pick.
	 */
	public void uploadAvater(final String token,final Bitmap bm)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is sent as PNG bytes keyed by the new Guid string.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		UploadManager uploadManager = new UploadManager();

		final Guid newImageId = Guid.newGuid();
		uploadManager.put(baos.toByteArray(), newImageId.toString(), token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// Runs for success and failure alike, so the loading view from getImageToken is
				// always dismissed here.
				LoadingView.dismiss();
				if(info.isOK()) {
					imageId = newImageId;
					// The avatar is shown locally at once instead of waiting for a reload from the
					// server.
					setAvatarBitmap(bm);
					updateUserInfo();
				} else if(failedCount < 1) {
					failedCount++;
					getImageToken(bm);
				} else {
					Toast.makeText(_hostActivity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}, null);
	}
	
	/**
	 * Shrinks the bitmap so its width fits the pixel size of 120dp, keeping the aspect ratio, then
	 * rounds it to a circle.
	 */
	public void setAvatarBitmap(final Bitmap bitmap) {
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		int SeventyDp = DensityUtils.dp2px(120);
		if(imageWidth > SeventyDp || imageHeight > SeventyDp) {
			// The ratio comes from the width only; for example, a 600 by 400 image with a 240
			// pixel limit gives ratio 2.5 and a 240 by 160 result.
			float ratio = (float) imageWidth / SeventyDp;
			imageWidth = (int) (imageWidth / ratio);
			imageHeight = (int) (imageHeight / ratio);
		}

		Bitmap bitmap1 = bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
		// A corner radius of half the view's width makes the image look circular.
		avatar.setImageBitmap(ImageUtility.getRoundedCornerBitmap(bitmap1,avatar.getWidth()/2));
	}



	/**
	 * Opens the in-app crop screen on the given file with a 2:2, meaning square, aspect ratio; its
	 * result comes back under REQUEST_CODE_CROP_IMAGE.
	 */
	public void cropImageUriByTakePhoto(String filePath) {
		Intent intent = new Intent(_hostActivity, CropImage.class);
		intent.putExtra("image-path", filePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);//start the activity to get result
	}

	/**
	 * Wraps getOutputMediaFile in a file URI, passing its null through.
	 */
	public static Uri getOutputMediaFileUri(int type){
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
}
