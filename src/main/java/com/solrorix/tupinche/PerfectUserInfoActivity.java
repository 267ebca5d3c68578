/*
 * Lets a newly signed-in user complete a profile with a nickname, a gender, a driver-or-passenger
 * role and an avatar, then submits it to the server. Picking an avatar runs a chain of activity
 * results: a camera capture or gallery pick, then a square crop, then a decode. The decoded image
 * is uploaded to object storage with an upload token cached in LoginConfiguration, and the token
 * is fetched first when none is cached. A successful upload sets imageId and uploadAvaterSuccess,
 * and submit requires both. Submit builds a DirectoryUser from the form and sends it through the
 * shared ride-sharing HTTP engine; on success the chosen role decides whether the driver-details
 * screen or the main screen opens next.
 */
package com.solrorix.tupinche;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.PhotoUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.DirectoryUser.GenderType;
import collaboration.infrastructure.directory.models.DirectoryUser.UserRole;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail.UpdateUserDetailResult;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.invokeitems.GetImageToken.GetImageTokenResult;
import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;
import com.solrorix.tupinche.common.qiniu.storage.UpCompletionHandler;
import com.solrorix.tupinche.common.qiniu.storage.UploadManager;
import com.solrorix.tupinche.cropimage.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Form state lives in the views and the fields below. The chosen photo's file Uris survive
 * recreation through the saved-instance bundle, but imageId and uploadAvaterSuccess are not put
 * there.
 */
@SuppressLint("NewApi")
public class PerfectUserInfoActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Alias for this, used as the Context inside the anonymous callbacks, where this would mean
	 * the callback object.
	 */
	private Activity mActivity;

	private ImageView avatar;
	private EditText nickName;
	private CheckBox manCheckbox, womenCheckbox, motormasterCheckbox,
			passengerheckbox;
	private Button submit, uploadAvaterText;

	private ImageView leftBtn;
	/**
	 * Request codes that onActivityResult matches to tell the results apart; the gallery-pick
	 * result uses PhotoUtility.REQUEST_PICK_IMAGE instead.
	 */
	private final int ACTIVITY_RESULT_CAMARA_WITH_DATA = 1006;
	private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;
	private final int REQUEST_CODE_CROP_IMAGE = 1116;

	/**
	 * The only type getOutputMediaFile turns into a file; any other type yields null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Cropped image location; saved and restored across recreation together with the source Uri.
	 */
	private Uri cropPicFileUri;
	/**
	 * Camera output file or picked gallery file, set before the crop screen is launched and passed
	 * to it by path.
	 */
	private Uri srcPicFileUri;

	/**
	 * Stays null until an upload succeeds; it is sent as the profile's image reference.
	 */
	private Guid imageId;

	/**
	 * The photo-source chooser, kept so its item listener can dismiss it.
	 */
	private Dialog dlg;

	/**
	 * Upload retries used so far for the current photo. It is reset to 0 whenever a source is
	 * chosen, so each new photo gets one retry.
	 */
	private int failedCount;
	/**
	 * Set only by a successful upload; submit refuses to send the profile while it is false.
	 */
	private boolean uploadAvaterSuccess = false;

	/**
	 * Restores the photo Uris before the views are built, because a camera or crop result can
	 * arrive after the activity was recreated. onSaveInstanceState stores plain paths, so
	 * Uri.parse gives scheme-less Uris whose getPath still returns the same path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			String srcPicFile = savedInstanceState.getString("srcPicFileUri");
			if (!TextUtils.isEmpty(srcPicFile)) {
				srcPicFileUri = Uri.parse(srcPicFile);
			}
			String cropPicFile = savedInstanceState.getString("cropPicFileUri");
			if (!TextUtils.isEmpty(cropPicFile)) {
				cropPicFileUri = Uri.parse(cropPicFile);
			}
		}

		setContentView(R.layout.activity_perfect_userdetail);

		mActivity = this;
		setTitleBar();
		initView();

		// Records a page-view analytics event each time the screen is created, including after
		// recreation.
		MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page2));

	}

	/**
	 * Saves only the two file paths, which a pending camera or crop result needs if the activity
	 * is recreated while that screen is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// put current file path
		if (srcPicFileUri != null)
			outState.putString("srcPicFileUri", srcPicFileUri.getPath());

		if (cropPicFileUri != null)
			outState.putString("cropPicFileUri", cropPicFileUri.getPath());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the back arrow, which onClick handles by finishing the screen, and sets the title.
	 */
	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView text = (TextView) findViewById(R.id.activity_title);
		text.setText(R.string.perfect_info_title);
	}

	/**
	 * Looks up the form views and wires the clicks; tapping either the avatar image or the upload
	 * button opens the same photo-source chooser.
	 */
	private void initView() {
		avatar = (ImageView) findViewById(R.id.avater);
		avatar.setOnClickListener(this);

		uploadAvaterText = (Button) findViewById(R.id.text_upload_avater);
		uploadAvaterText.setOnClickListener(this);
		nickName = (EditText) findViewById(R.id.input_nickname);
		manCheckbox = (CheckBox) findViewById(R.id.man_checkbox);
		womenCheckbox = (CheckBox) findViewById(R.id.women_checkbox);
		motormasterCheckbox = (CheckBox) findViewById(R.id.motormaster_checkbox);
		passengerheckbox = (CheckBox) findViewById(R.id.passenger_checkbox);

		// A user already stored as a driver gets that role fixed: the driver box is checked and
		// both role boxes are disabled. This runs before changeListener installs the pairing
		// listeners, so checking the box here does not uncheck the passenger box. The role is
		// compared as the decimal string of the enum value, the same form in which updateUserInfo
		// saves it.
		if (LoginConfiguration.getUserRole(mActivity).equals(
				"" + DirectoryUser.UserRole.DRIVER.value())) {
			motormasterCheckbox.setChecked(true);
			motormasterCheckbox.setEnabled(false);
			passengerheckbox.setEnabled(false);
		}

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

		changeListener();
	}

	/**
	 * Makes each pair act like radio buttons: checking one box unchecks its partner, and
	 * unchecking one checks its partner. The chain stops because setChecked fires a listener only
	 * on a real change; checking man unchecks women, whose listener re-checks man, which is
	 * already checked and fires nothing. Before either box is touched both can be unchecked, and
	 * onClick rejects that case.
	 */
	private void changeListener() {
		manCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							womenCheckbox.setChecked(false);
						} else {
							womenCheckbox.setChecked(true);
						}
					}
				});

		womenCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							manCheckbox.setChecked(false);
						} else {
							manCheckbox.setChecked(true);
						}
					}
				});

		motormasterCheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passengerheckbox.setChecked(false);
						} else {
							passengerheckbox.setChecked(true);
						}
					}
				});

		passengerheckbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							motormasterCheckbox.setChecked(false);
						} else {
							motormasterCheckbox.setChecked(true);

						}

					}
				});
	}

	/**
	 * Shows the progress overlay, sends the profile and reacts asynchronously; both callbacks
	 * dismiss the overlay.
	 */
	private void updateUserInfo() {
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		final DirectoryUser user = initDirectoryUser();
		UpdateUserDetail item = new UpdateUserDetail(user);
		// set Content-Type
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The Content-Type header is set on the shared engine instance before the call, not on the
		// request item.
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3,
				true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(final HttpInvokeItem invokeItem,
							boolean isLocalCache) {
						LoadingView.dismiss();
						UpdateUserDetail resultObject = (UpdateUserDetail) invokeItem;
						UpdateUserDetailResult result = resultObject
								.getOutput();
						// Codes 0 and 1 both count as success. Any other code leaves the screen
						// open and shows that the update failed.
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(
									mActivity,
									getResources().getString(
											R.string.update_personal_info_succeed),
									Toast.LENGTH_SHORT).show();
							// The stored role changes only after the server accepts the update, so
							// initView on a later visit sees the new role.
							LoginConfiguration.setUserRole(mActivity, ""
									+ user.role);
							// The driver checkbox, the same source user.role was built from, picks
							// the next screen. finish() removes this form from the back stack.
							if (motormasterCheckbox.isChecked()) {
								Intent intent = new Intent(mActivity,
										PerfectDriverInfoActivity.class);
								mActivity.startActivity(intent);
								finish();
							} else {
								Intent intent = new Intent(mActivity,
										MainActivity.class);
								mActivity.startActivity(intent);
								finish();
							}

						} else {
							Toast.makeText(mActivity,
									R.string.update_personal_info_failed,
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void handleFailure(HttpInvokeItem invokeItem,
							boolean isLocalCache) {
						LoadingView.dismiss();
						// A transport failure leaves the form filled in, so the user can submit
						// again.
						Toast.makeText(mActivity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Copies the form into a new DirectoryUser. Each pair is read from one box: an unchecked man
	 * box means female and an unchecked driver box means passenger. That reading is correct
	 * because onClick first checks that one box of each pair is on.
	 */
	private DirectoryUser initDirectoryUser() {
		DirectoryUser user = new DirectoryUser();
		// imageId is the key of the last successful upload.
		user.id = LoginConfiguration.getCurrentUserId(mActivity);
		// The name is trimmed; onClick has already rejected a blank one.
		user.name = nickName.getText().toString().trim();
		user.imageId = imageId;
		if (manCheckbox.isChecked()) {
			user.gender = GenderType.MALE.value();
		} else {
			user.gender = GenderType.FEMALE.value();
		}
		if (motormasterCheckbox.isChecked()) {
			user.role = UserRole.DRIVER.value();
		} else {
			user.role = UserRole.PASSENGER.value();
		}
		return user;
	}

	/**
	 * Dispatches the clickable views by identity. The checks are separate ifs rather than
	 * else-ifs, but each view matches only one of them.
	 */
	@Override
	public void onClick(View view) {
		if (view == avatar || view == uploadAvaterText) {
			MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Button4));
			OnItemClickListener lstn = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int index, long id) {
					// Index 0 is the first list item, take photo, and index 1 is pick image,
					// matching the order of listItems below; any other index does nothing.
					dlg.dismiss();
					// photo source: camera or gallery
					failedCount = 0;
					switch (index) {
					case 0:
						doTakePhoto();
						break;
					case 1:
						PhotoUtility.pickImage1(mActivity,
								getResources()
										.getString(
												R.string.user_detail_pick_image));
						break;
					}
				}
			};

			String[] listItems = new String[] {
					getResources()
							.getString(R.string.user_detail_take_photo),
					getResources().getString(
							R.string.user_detail_pick_image) };

			dlg = DialogUtility.showChooseDialog(mActivity, listItems, lstn);

		}
		// Validation runs in form order and stops at the first problem with a single toast: blank
		// name, then no gender, then no role, then no uploaded avatar. Only when all pass is the
		// analytics event logged and the profile sent.
		if (view == submit) {
			if (nickName.getText().toString() == null
					|| nickName.getText().toString().trim().length() == 0) {
				Toast.makeText(
						mActivity,
						getResources().getString(R.string.text_name_not_null),
						Toast.LENGTH_SHORT).show();
			} else if ((!manCheckbox.isChecked())
					&& (!womenCheckbox.isChecked())) {
				Toast.makeText(
						mActivity,
						getResources().getString(
								R.string.text_gender_not_select),
						Toast.LENGTH_SHORT).show();
			} else if ((!motormasterCheckbox.isChecked())
					&& (!passengerheckbox.isChecked())) {
				Toast.makeText(
						mActivity,
						getResources().getString(
								R.string.text_identity_not_select),
						Toast.LENGTH_SHORT).show();
			} else if (!uploadAvaterSuccess) {
				Toast.makeText(
						mActivity,
						getResources().getString(
								R.string.text_avater_not_upload),
						Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Key_UMEvent_Button5));
				updateUserInfo();
			}

		}
		if (view == leftBtn) {
			finish();
		}
	}

	/**
	 * Reserves a timestamped file and asks a camera app to write the full-size photo there; the
	 * result arrives in onActivityResult under ACTIVITY_RESULT_CAMARA_WITH_DATA. If no file can be
	 * made, a toast is shown and no camera opens. If no camera app is found, the exception is only
	 * printed.
	 */
	public void doTakePhoto() {
		try {
			srcPicFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (srcPicFileUri == null) {
				Toast.makeText(mActivity,
						R.string.user_detail_input_image_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, srcPicFileUri);
			startActivityForResult(intent, ACTIVITY_RESULT_CAMARA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Create a file for saving an image */
	public static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// When the directory cannot be created, the caller gets null, which doTakePhoto turns
			// into a toast.
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Names have one-second resolution, so two captures within the same second map to the same
		// file name.
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		}

		return mediaFile;
	}

	/**
	 * Each step of the avatar flow returns here. Any result other than RESULT_OK, such as a
	 * cancelled camera or crop, is dropped without a message.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Camera result: the image is in the file at srcPicFileUri, not in data. That file is
			// passed to ImageUtils.scanPhotos when it exists, then sent to the crop screen. A null
			// srcPicFileUri makes getPath throw inside the try, where the exception is only
			// printed.
			if (requestCode == ACTIVITY_RESULT_CAMARA_WITH_DATA) {
				try {
					if (srcPicFileUri != null) {
						File f = new File(srcPicFileUri.getPath());
						if (f != null && f.exists()) {
							ImageUtils.scanPhotos(f, mActivity);
						}
					}
					cropImageUriByTakePhoto(srcPicFileUri.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == PhotoUtility.REQUEST_PICK_IMAGE) {
				// result of PhotoUtility.pickImage1
				if (data != null) {
					// Resolves the picked content to a file path. An empty result means there is
					// no usable file, so the crop is skipped.
					String filePath = PhotoUtility.onImagePicked(data,
							mActivity);
					if (TextUtils.isEmpty(filePath)) {
						Toast.makeText(
								mActivity,
								R.string.user_detail_input_image_fail,
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							// Kept in srcPicFileUri so it survives recreation the same way a
							// camera photo does.
							srcPicFileUri = Uri.fromFile(new File(filePath));
							cropImageUriByTakePhoto(filePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
				try {
					// Runs the same decode-and-upload steps as the crop branch below, but reads
					// the file from cropPicFileUri.
					File f = new File(cropPicFileUri.getPath());
					if (f.exists()) {
						Bitmap bmp = ImageUtility
								.getImageWithFilePathAndSize(cropPicFileUri
										.getPath(), DensityUtils
										.getScreenWidth(mActivity),
										DensityUtils.dp2px(300));
						if (bmp != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bmp.compress(CompressFormat.JPEG, 100, stream);

							if (LoginConfiguration.getImageToken(mActivity) == null
									|| LoginConfiguration
											.getImageToken(mActivity).length() <= 0) {
								LoadingView.show(mActivity, mActivity,
										R.string.register_upload_avater);
								getImageToken(bmp);
							} else {
								uploadAvater(LoginConfiguration
										.getImageToken(mActivity), bmp);
							}
						} else {
							Toast.makeText(mActivity,
									R.string.user_detail_input_image_fail,
									Toast.LENGTH_SHORT).show();
						}
						f.delete();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Toast.makeText(mActivity,
							R.string.user_detail_input_image_fail,
							Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
				// Crop result: the cropped file's path comes back in the image-path extra. The
				// file is decoded to a bitmap bounded by the screen width and 300 dp, then
				// uploaded. If LoginConfiguration holds no upload token, one is fetched first
				// under a progress overlay.
				try {
					File f = new File(data.getStringExtra("image-path"));
					if (f.exists()) {
						Bitmap bmp = ImageUtility
								.getImageWithFilePathAndSize(f.getPath(),
										DensityUtils
										.getScreenWidth(mActivity),
										DensityUtils.dp2px(300));
						if (bmp != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bmp.compress(CompressFormat.JPEG, 100, stream);

							if (LoginConfiguration.getImageToken(mActivity) == null
									|| LoginConfiguration
											.getImageToken(mActivity).length() <= 0) {
								LoadingView.show(mActivity, mActivity,
										R.string.register_upload_avater);
								getImageToken(bmp);
							} else {
								uploadAvater(LoginConfiguration
										.getImageToken(mActivity), bmp);
							}
						} else {
							Toast.makeText(mActivity,
									R.string.user_detail_input_image_fail,
									Toast.LENGTH_SHORT).show();
						}
						// The file is deleted once decoding has been tried, whether or not a
						// bitmap came out; the upload works from the in-memory bitmap.
						f.delete();
					}
				} catch (Exception e1) {
					// Any failure here, including a missing extra, ends in the same generic
					// image-failure toast.
					e1.printStackTrace();
					Toast.makeText(mActivity,
							R.string.user_detail_input_image_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Fetches a fresh upload token, caches the bucket, token and base URL in LoginConfiguration
	 * for later uploads, then uploads the bitmap with that token. It runs both on a first upload
	 * and on the retry path of uploadAvater, so a retry always uses a newly issued token.
	 */
	public void getImageToken(final Bitmap bm) {
		// Showing the overlay here also covers the retry call from uploadAvater, which arrives
		// after the overlay has been dismissed.
		LoadingView.show(mActivity, mActivity, R.string.register_upload_avater);
		GetImageToken item = new GetImageToken();
		// set Content-Type
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(item, 3,
				true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(final HttpInvokeItem invokeItem,
							boolean isLocalCache) {
						GetImageToken resultObject = (GetImageToken) invokeItem;
						GetImageTokenResult result = resultObject.getOutput();
						if (result.code == 1 || result.code == 0) {
							LoginConfiguration.setBucket(mActivity,
									result.bucket);
							LoginConfiguration.setImageToken(mActivity,
									result.qiniuToken);
							LoginConfiguration.setQiniuBaseUrl(mActivity,
									result.qiniuBaseUrl);
							uploadAvater(result.qiniuToken, bm);
						} else {
							LoadingView.dismiss();
							Toast.makeText(mActivity, R.string.upload_failed,
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void handleFailure(HttpInvokeItem invokeItem,
							boolean isLocalCache) {
						LoadingView.dismiss();
						Toast.makeText(mActivity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Uploads the bitmap as a PNG under a new random key with the given token. The overlay is
	 * dismissed as soon as the upload completes, and getImageToken shows it again if a retry
	 * follows.
	 */
	public void uploadAvater(String uploadToken, final Bitmap bm) {
		// Skipped when getImageToken already shows the overlay, so only one overlay appears.
		if (!LoadingView.isShow()) {
			LoadingView.show(mActivity, mActivity,
					R.string.text_upload_avater_info);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		UploadManager uploadManager = new UploadManager();
		// Each attempt, including the retry, uploads under a new random key. imageId is assigned
		// only after the upload succeeds, so it always refers to a stored image.
		final Guid newImageId = Guid.newGuid();
		uploadManager.put(baos.toByteArray(), newImageId.toString(), uploadToken,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						LoadingView.dismiss();
						if (info.isOK()) {
							setAvatarBitmap(bm);
							imageId = newImageId;
							uploadAvaterSuccess = true;
						} else {
							// One retry per photo: with failedCount at 0, a failure raises it to 1
							// and fetches a new token; a second failure finds 1 < 1 false and
							// shows the toast. The avatar and both flags keep their earlier
							// values.
							if (failedCount < 1) {
								failedCount++;
								getImageToken(bm);
							} else {
								Toast.makeText(mActivity,
										R.string.upload_failed,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, null);
	}

	/**
	 * Scales the bitmap to a width of 120 dp, keeping its aspect ratio, before rounding it for
	 * display; the uploaded bitmap is not affected.
	 */
	public void setAvatarBitmap(final Bitmap bitmap) {
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		int destWidth = DensityUtils.dp2px(120);
		// Example at density 2, where destWidth is 240 px: a 600x400 bitmap gives hs 2.5 and
		// becomes 240x160. A 200x100 bitmap passes neither test and keeps its size.
		if (destWidth < bitmap.getWidth() || destWidth < bitmap.getHeight()) {
			float hs = (float) imageWidth / destWidth;
			imageWidth = (int) (imageWidth / hs);
			imageHeight = (int) (imageHeight / hs);
		}

		Bitmap tBmp = Bitmap.createScaledBitmap(bitmap, imageWidth,
				imageHeight, true);
		// The corner radius is half the ImageView's current width, so it depends on the view
		// having been laid out.
		avatar.setImageBitmap(ImageUtility.getRoundedCornerBitmap(tBmp,
				avatar.getWidth() / 2));
	}

	/**
	 * Opens the in-app crop screen on a file path with a 2:2 aspect, which is a square crop. Its
	 * result returns under REQUEST_CODE_CROP_IMAGE, where the cropped path is read from the
	 * image-path extra.
	 */
	public void cropImageUriByTakePhoto(String filePath) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", filePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/** Create a file Uri for saving an image */
	public static Uri getOutputMediaFileUri(int type) {
		// Wraps getOutputMediaFile; returns null when that gives no file.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
}
