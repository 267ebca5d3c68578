/*
 * Lets a driver edit their vehicle details (brand, model, plate number, driving licence, vehicle
 * licence) and a grid of vehicle photos, then submits them as one driver record. When the
 * launching intent carries a "MyselfUI" extra, the existing record is fetched and used to fill the
 * form. Tapping a grid cell records the target slot and offers camera or gallery. Either route
 * goes through the CropImage activity, and the cropped file is uploaded under a new Guid, fetching
 * and caching an upload token first if none is stored. The finish button checks that every field
 * and at least one image are present before sending the update.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.PhotoUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DriverUser;
import collaboration.infrastructure.invokeitems.GetDriverDetail;
import collaboration.infrastructure.invokeitems.UpdateDriverDetail;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.ImageGridAdapter;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;
import com.solrorix.tupinche.common.qiniu.storage.UpCompletionHandler;
import com.solrorix.tupinche.common.qiniu.storage.UploadManager;
import com.solrorix.tupinche.cropimage.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EditDriverInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Always the same object as this; kept so anonymous callbacks can pass the activity without
	 * qualifying it.
	 */
	private Activity mActivity;

	private ImageView leftBtn;
	protected TextView rightBtn;
	/**
	 * The camera-or-gallery dialog shown by chooseImage; each choice dismisses it.
	 */
	private Dialog dlg;

	protected EditText drivingicence;
	protected EditText travelicence;

	/**
	 * Request codes that tell onActivityResult which launched activity is answering.
	 */
	private final int ACTIVITY_RESULT_CAMARA_WITH_DATA = 1006;
	private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;

	private final int REQUEST_CODE_CROP_IMAGE = 1116;

	/**
	 * File the camera writes to, or the gallery file picked; it is kept across recreation so the
	 * result handlers still have it.
	 */
	private Uri srcPicFileUri;
	/**
	 * Only read by the ACTIVITY_RESULT_CROPIMAGE_WITH_DATA branch of onActivityResult.
	 */
	private Uri cropPicFileUri;
	/**
	 * Grid position last tapped; uploadImage writes the new image id into this slot.
	 */
	private int elementIndex;
	/**
	 * Upload failures for the current grid tap; reset to 0 on each tap so every selection gets one
	 * token-refresh retry.
	 */
	private int failedCount;

	/**
	 * Type codes accepted by getOutputMediaFile; any other value yields null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Collects every cropped file path in the order handled; entries are only ever added.
	 */
	private ArrayList<String> imageListFilePath = new ArrayList<String>();
	protected TextView brand;
	protected ImageView selectBrand;
	protected RelativeLayout selectBrandLine;
	protected EditText motorcycleType;
	protected EditText licenselateNumber;
	protected Button finish;

	/**
	 * Uploaded image ids in grid order; the grid adapter displays this list, and it is copied into
	 * the submitted record.
	 */
	protected ArrayList<Guid> imageIds = new ArrayList<Guid>();
	private GridView imageGrid;
	private ImageGridAdapter imageGridAdapter;

	private static final int WATCH_RESULT = 10001;
	/**
	 * Request code for BrandListActivity, whose result carries the chosen brand in the
	 * "brandTitle" extra.
	 */
	private static final int SELECT_BRAND_RESULT = 1059;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the camera and crop file locations stored by onSaveInstanceState, before the
		// views are built.
		if (savedInstanceState != null) {

			String strSrcPicFile = savedInstanceState.getString("srcPicFileUri");
			if (!TextUtils.isEmpty(strSrcPicFile)) {
				srcPicFileUri = Uri.parse(strSrcPicFile);
			}

			String strCropPicFile = savedInstanceState
					.getString("cropPicFileUri");

			if (!TextUtils.isEmpty(strCropPicFile)) {
				cropPicFileUri = Uri.parse(strCropPicFile);
			}

		}

		setContentView(R.layout.activity_edit_driver_info);
		mActivity = this;
		setTitleBar();
		initView();
		MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page32));
		// The existing record is only loaded when the caller passes "MyselfUI"; otherwise the form
		// starts empty.
		if (getIntent().hasExtra("MyselfUI")) {
			getDriverDetail();
		}
		setListener();
	}

	/**
	 * Stores the paths of both file Uris so that a recreated activity can rebuild them in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存srcPicFileUri临时文件(为拍照时)
		if (srcPicFileUri != null) {
			outState.putString("srcPicFileUri", srcPicFileUri.getPath());
		}

		if (cropPicFileUri != null) {
			outState.putString("cropPicFileUri", cropPicFileUri.getPath());
		}

		super.onSaveInstanceState(outState);
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.activity_title))
				.setText(R.string.my_car);
	}

	private void initView() {
		brand = (TextView) this.findViewById(R.id.brand);
		selectBrand = (ImageView) this.findViewById(R.id.brand_to_select);
		selectBrandLine = (RelativeLayout) this.findViewById(R.id.brand_to_select_line);
		selectBrandLine.setOnClickListener(this);
		motorcycleType = (EditText) this.findViewById(R.id.motorcycle_type);
		licenselateNumber = (EditText) this.findViewById(R.id.license_plate_number);
		drivingicence = (EditText) this.findViewById(R.id.driving_licence);
		travelicence = (EditText) this.findViewById(R.id.travel_licence);
		imageGrid = (GridView) this.findViewById(R.id.images);
		finish = (Button) this.findViewById(R.id.finish);
		finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Validation and submission run only when the runtime class is exactly this one, so a
		// subclass's finish click does nothing here. Fields are checked in on-screen order, and
		// only the first empty one is reported.
		if (view == finish && getClass() == EditDriverInfoActivity.class) {
			if(TextUtils.isEmpty(brand.getText().toString())){
				Toast.makeText(mActivity, R.string.prompt_input_brand, Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(motorcycleType.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_input_type, Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(licenselateNumber.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_input_plate_number, Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(drivingicence.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_input_driver_license, Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(travelicence.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_input_vehicle_license, Toast.LENGTH_SHORT).show();
			}else if (imageIds == null || imageIds.size() == 0){
				Toast.makeText(mActivity, R.string.prompt_select_vehicle_iamge, Toast.LENGTH_SHORT).show();
			}else{
				MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button32));
				updateUserInfo();
			}

		} else if (view == leftBtn) {
			finish();
		} else if (view == selectBrandLine) {
			Intent intent = new Intent(mActivity, BrandListActivity.class);
			mActivity.startActivityForResult(intent, SELECT_BRAND_RESULT);
		}

	}

	private void setListener() {
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each tap resets the retry budget and remembers which cell the coming upload
				// should fill.
				failedCount = 0;
				elementIndex = position;
				chooseImage();
			}
		});

		// The adapter is created here, so initDriverInfo and uploadImage, which call setData, rely
		// on setListener having run.
		imageGridAdapter = new ImageGridAdapter(this,
				DensityUtils.dp2px(50));
		imageGrid.setAdapter(imageGridAdapter);
	}

	// 选择图片
	private void chooseImage() {
		// Row 0 starts the camera and row 1 the gallery picker; both answers arrive in
		// onActivityResult.
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					doTakePhoto();
					dlg.dismiss();
					break;
				case 1:
					PhotoUtility.pickImage1(
							mActivity,
							getResources().getString(
									R.string.user_detail_pick_image));
					dlg.dismiss();
					break;
				}
			}
		};

		dlg = DialogUtility.showChooseDialog(mActivity, new String[] {
				getResources().getString(R.string.take_photo),
				getResources().getString(R.string.pick_image) }, listener);
	}

	/**
	 * Loads the current user's record and hands it to initDriverInfo to fill the form.
	 */
	private void getDriverDetail() {
		GetDriverDetail getDriverDetail = new GetDriverDetail(
				LoginConfiguration.getCurrentUserId(mActivity));
		MainApplication
				.getRideSharingEngineInstance()
				.invokeAsync(getDriverDetail, 0, true,
						new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								LoadingView.dismiss();
								DriverUser result = ((GetDriverDetail) item)
										.getOutput();
								initDriverInfo(result);

							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								// A failure on the cached read shows the loading view; a failure
								// on the network call dismisses it and reports no network.
								if (isCache) {
									LoadingView.show(mActivity, mActivity,
											R.string.loading_view_normal_msg);
								} else {
									LoadingView.dismiss();
									Toast.makeText(
											mActivity,
											getResources().getString(
													R.string.network_disable),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
	}

	/**
	 * Copies only non-null fields, so values already typed into a field stay whenever the server
	 * leaves that field null.
	 */
	private void initDriverInfo(DriverUser result) {

		if (result.brandName != null) {
			brand.setText(result.brandName);
		}
		if (result.carModel != null) {
			motorcycleType.setText(result.carModel);
		}
		if (result.plateNumber != null) {
			licenselateNumber.setText(result.plateNumber);
		}
		if (result.driveLicence != null) {
			drivingicence.setText(result.driveLicence);
		}
		if (result.vehicleLicence != null) {
			travelicence.setText(result.vehicleLicence);
		}
		// An empty or missing image list leaves imageIds untouched; otherwise the list is
		// replaced, and null entries are dropped.
		if (result.images != null && result.images.size() > 0) {
			imageIds.clear();
			for (int i = 0; i < result.images.size(); i++) {
				if (result.images.get(i) != null) {
					imageIds.add(result.images.get(i));
				}
			}
			imageGridAdapter.setData(imageIds);
		}

	}

	/**
	 * Sends the record built by initDriverUser and shows the loading view until the callback
	 * dismisses it.
	 */
	public void updateUserInfo() {
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		UpdateDriverDetail updateDriverDetail = new UpdateDriverDetail(
				initDriverUser());
		// The JSON content-type header is set on the shared engine instance, not on this request
		// alone.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication
				.getRideSharingEngineInstance()
				.invokeAsync(updateDriverDetail, 3,
						true, new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								LoadingView.dismiss();
								UpdateDriverDetail.UpdateDriverDetailResult result = ((UpdateDriverDetail) item)
										.getOutput();
								// Codes 0 and 1 mark the user as having driver info and return
								// RESULT_OK to the caller. Any other code shows that the update
								// failed.
								switch (result.code) {
								case 0:
								case 1:
									Toast.makeText(
											mActivity,
											getResources()
													.getString(
															R.string.update_personal_info_succeed),
											Toast.LENGTH_LONG).show();
									LoginConfiguration.setIsHasDriverInfo(
											mActivity, true);
									EditDriverInfoActivity.this.setResult(
											Activity.RESULT_OK);
									EditDriverInfoActivity.this.finish();
									break;
								default:
									Toast.makeText(mActivity,
											R.string.update_personal_info_failed,
											Toast.LENGTH_SHORT).show();
									break;
								}
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								LoadingView.dismiss();
								Toast.makeText(mActivity,
										R.string.network_disable,
										Toast.LENGTH_SHORT).show();
							}
						});
	}

	/**
	 * Builds the outgoing record from trimmed field text, the current user id and every id in
	 * imageIds, in grid order.
	 */
	public DriverUser initDriverUser() {
		DriverUser mDriverUser = new DriverUser();
		mDriverUser.id = LoginConfiguration.getCurrentUserId(mActivity);
		mDriverUser.carModel = motorcycleType.getText().toString().trim();
		mDriverUser.brandName = brand.getText().toString().trim();
		mDriverUser.plateNumber = licenselateNumber.getText().toString().trim();
		mDriverUser.driveLicence = drivingicence.getText().toString().trim();
		mDriverUser.vehicleLicence = travelicence.getText().toString().trim();
		if (imageIds != null && imageIds.size() > 0) {
			for (int i = 0; i < imageIds.size(); i++) {
				mDriverUser.images.add(imageIds.get(i));
			}
		}
		// createdTime is the device clock formatted by Date.toString, in the pattern "EEE MMM dd
		// HH:mm:ss zzz yyyy".
		mDriverUser.createdTime = new Date().toString();

		return mDriverUser;
	}

	/**
	 * Asks a camera app to save a full-size photo at a new file Uri and returns through
	 * ACTIVITY_RESULT_CAMARA_WITH_DATA.
	 */
	public void doTakePhoto() {
		try {
			// Null means the picture directory could not be created, so the camera is not
			// launched.
			srcPicFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (srcPicFileUri == null) {
				Toast.makeText(mActivity,
						R.string.image_process_gettakenimage_failed,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intentTakePhoto = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, srcPicFileUri); // set the image file name
			startActivityForResult(intentTakePhoto,
					ACTIVITY_RESULT_CAMARA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Create a File for saving an image */
	public static File getOutputMediaFile(int type) {

		File mediaFile = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If the directory is missing and cannot be created, null is returned, and doTakePhoto
			// reports the failure.
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Names are "IMG_" or "VID_" plus the yyyyMMdd_HHmmss time, so two calls in the same
		// second get the same name. Only the File object is made here; nothing is written to disk.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Opens CropImage on the given file path with a 2:2 (square) aspect, and its answer comes back
	 * under REQUEST_CODE_CROP_IMAGE.
	 */
	public void cropImageUriByTakePhoto(String path) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", path);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Wraps getOutputMediaFile's result as a file Uri, passing its null through.
	 */
	public static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			// Camera result: the photo is at srcPicFileUri, because the capture intent was given
			// that output location.
			if (requestCode == ACTIVITY_RESULT_CAMARA_WITH_DATA) {
				try {
					if (srcPicFileUri != null) {

						File file = new File(srcPicFileUri.getPath());

						if (file != null && file.exists()) {
							ImageUtils.scanPhotos(file, mActivity);
						}

					}

					// Any exception from scanning or launching the crop is caught and only
					// printed.
					cropImageUriByTakePhoto(srcPicFileUri.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {

				// A gallery pick resolves to a local path, becomes the new source file and then
				// goes to cropping like a camera photo.
				if (intent != null) {
					String path = PhotoUtility.onImagePicked(intent, mActivity);
					if (TextUtils.isEmpty(path)) {
						Toast.makeText(mActivity,
								R.string.user_detail_input_image_fail,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						try {
							srcPicFileUri = Uri.fromFile(new File(path));
							cropImageUriByTakePhoto(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

			} else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
				// Uses cropPicFileUri and then follows the same scan, record and upload steps as
				// the CropImage branch below.
				String path = PhotoUtility.onPhotoTaken(mActivity,
						cropPicFileUri);

				if (TextUtils.isEmpty(path)) {
					Toast.makeText(mActivity,
							R.string.image_process_gettakenimage_failed,
							Toast.LENGTH_SHORT).show();
				} else {
					File file = new File(path);

					if (file != null && file.exists()) {
						ImageUtils.scanPhotos(file, this);
					}
					// The path is recorded before the upload, so it stays in the list even if the
					// upload fails.
					imageListFilePath.add(path);
					// A stored non-empty token is used directly; otherwise getImageToken fetches
					// one and then calls uploadImage with this path.
					if (LoginConfiguration.getImageToken(mActivity) != null
							&& LoginConfiguration.getImageToken(mActivity)
									.length() > 0) {
						LoadingView.show(mActivity, mActivity,
								R.string.text_submitting_info);
						uploadImage(LoginConfiguration.getImageToken(mActivity),
								path);
					} else {
						getImageToken(path);
					}

				}

			} else if (requestCode == SELECT_BRAND_RESULT) {
				// Sets the brand shown on the form from the list screen's answer.
				brand.setText(intent.getStringExtra("brandTitle"));
			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {

				// CropImage returns the cropped file's path in the same "image-path" extra used to
				// send it.
				String path = intent.getStringExtra("image-path");
				if (TextUtils.isEmpty(path)) {
					Toast.makeText(mActivity,
							R.string.image_process_gettakenimage_failed,
							Toast.LENGTH_SHORT).show();
				} else {
					File file = new File(path);

					if (file != null && file.exists()) {
						ImageUtils.scanPhotos(file, this);
					}
					imageListFilePath.add(path);
					if (LoginConfiguration.getImageToken(mActivity) != null
							&& LoginConfiguration.getImageToken(mActivity)
									.length() > 0) {
						LoadingView.show(mActivity, mActivity,
								R.string.text_submitting_info);
						uploadImage(LoginConfiguration.getImageToken(mActivity),
								path);
					} else {
						getImageToken(path);
					}

				}

			}
		}
	}

	/**
	 * Fetches upload credentials, caches them in LoginConfiguration and then uploads the given
	 * file. The loading view shown here stays up until uploadImage's completion handler or a
	 * failure branch dismisses it.
	 */
	public void getImageToken(final String tempFilePath) {
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		GetImageToken getImageToken = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getImageToken, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						GetImageToken.GetImageTokenResult result = ((GetImageToken) item)
								.getOutput();
						// Codes 0 and 1 count as success, as in updateUserInfo; any other code
						// ends the attempt with an upload error.
						switch (result.code) {
						case 0:
						case 1:
							LoginConfiguration.setBucket(mActivity,
									result.bucket);
							LoginConfiguration.setImageToken(mActivity,
									result.qiniuToken);
							LoginConfiguration.setQiniuBaseUrl(mActivity,
									result.qiniuBaseUrl);
							// Uses the freshly returned token rather than re-reading the cache.
							uploadImage(result.qiniuToken, tempFilePath);
							break;
						default:
							LoadingView.dismiss();
							Toast.makeText(mActivity, R.string.upload_failed,
									Toast.LENGTH_SHORT).show();
							break;
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();
						Toast.makeText(mActivity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Uploads the file under a new random Guid key and, on success, stores that Guid in the grid
	 * slot the user tapped.
	 */
	public void uploadImage(String token, final String tempFilePath) {
		UploadManager uploadManager = new UploadManager();
		final Guid imageId = Guid.newGuid();
		uploadManager.put(tempFilePath, imageId.toString(), token,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						LoadingView.dismiss();
						if (info.isOK()) {
							// Replaces the tapped slot when it already exists, else appends. With
							// 2 ids, tapping position 1 gives 2 >= 2, so index 1 is replaced;
							// tapping position 2 gives 2 < 3, so the id is appended at index 2. A
							// tap far past the end still appends at the end.
							if (imageIds.size() >= elementIndex + 1) {
								imageIds.set(elementIndex, imageId);
							} else {
								imageIds.add(imageId);
							}
							imageGridAdapter.setData(imageIds);
						} else {

							// retry once with a fresh token
							if (failedCount < 1) {
								// After one retry, the next failure only shows a toast. The retry
								// calls getImageToken, which replaces the cached token and shows
								// the loading view again.
								failedCount++;
								getImageToken(tempFilePath);

							} else {
								Toast.makeText(mActivity,
										R.string.upload_failed,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, null);
	}
}
