/*
 * Signs a user in through Initialize.signIn and, on success, stores the access token and user id,
 * sets the application's shared engines and reports to the caller. It also checks, at most about
 * once a day, whether the server offers a newer app version. login keeps the callback in a field,
 * so if login runs again before an earlier sign-in finishes, only the latest callback is notified.
 * Each failure path reports the same error code.
 */
package com.solrorix.tupinche.login;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.invokeitems.AppCorporationSettings;
import collaboration.infrastructure.invokeitems.Login;
import collaboration.infrastructure.ui.callbacks.OnSignInCompleted;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.action.Initialize;
import com.solrorix.tupinche.action.RideSharingHeart;

import java.text.MessageFormat;
import java.util.Date;

public class LoginHandler {
	
	/**
	 * The only code ever passed to onFailure; both the network failure and the sign-in failure use
	 * it.
	 */
	public static final int ERROR_INVALID_HTTP = 15;
	/**
	 * 86,400,000 ms, the minimum gap between version checks.
	 */
	public static final long OneDayMills = 24* 60 * 60 * 1000;
	
	public interface LoginCallback {
		
		void onSuccess();
		void onFailure(int error);
	}
	
	private Context mContext;
	private LoginCallback mCallback;
	
	public LoginHandler(Context context) {
		mContext = context;
	}
	
	public void login(final String userName, final String passWord, final LoginCallback callback) {
		
		// Kept in a field because the anonymous sign-in callback runs later and reads it at that
		// point.
		mCallback = callback;
		
		// From this entry point keepSignIn is always false.
		signIn(userName, passWord, false);
	}
	
	private void signIn(String userName, String passWord, boolean keepSignIn) {
		
		Initialize.signIn(mContext, userName, passWord, keepSignIn, new OnSignInCompleted() {
			
			@Override
			public void onSignSuccess(Guid userId, String accessToken) {
				// save AccessToken to the configuration
				DirectoryConfiguration.setAccessToken(mContext, accessToken);
				DirectoryConfiguration.setUserId(mContext, userId);
				LoginConfiguration.setCurrentUserId(mContext, userId);
				MainApplication.getInstance();
				MainApplication.directoryEngine=MainApplication.getDirectoryEngineInstance();
				MainApplication.getInstance();
				MainApplication.talkEngine=MainApplication.getInstance().getTalkEngineInstance();
				MainApplication.getInstance();
				MainApplication.audioHub=MainApplication.getAudioEngineInstance();
				MainApplication.getInstance();
				MainApplication.notificationHub=MainApplication.getNotificationHubEngine();
				// Read back from LoginConfiguration, so it is the same id stored three lines
				// above.
				MainApplication.getInstance().userId=LoginConfiguration.getCurrentUserId(mContext);
				// Runs after the application fields are set and before onSuccess, so the caller is
				// told of success only once this initialization has been done.
				RideSharingHeart.init(MainApplication.getInstance());
				
				mCallback.onSuccess();
			}
			
			@Override
			public void onSignNetWorkFailed() {
				mCallback.onFailure(ERROR_INVALID_HTTP);
			}
			
			@Override
			public void onSignFailed(HttpInvokeItem item, boolean isCache) {
				Login invokeItem = (Login)item;
				Login.Result result = invokeItem.getOutput();
				// The result code only selects the toast text. The caller gets ERROR_INVALID_HTTP
				// in every case, so code -2 still reports 15.
				switch ((int)result.code) {
				case -1://用户不存在
					Toast.makeText(mContext, "用户不存在，请重试", Toast.LENGTH_SHORT).show();
					break;
				case -2: //密码错误
					Toast.makeText(mContext, "用户名或者密码不正确，请重试", Toast.LENGTH_SHORT).show();
					break;
				default://网络错误或者其他原因
					Toast.makeText(mContext, R.string.network_disable, Toast.LENGTH_SHORT).show();
					break;
				}
				mCallback.onFailure(ERROR_INVALID_HTTP);
			}
		});
	}
	
	public void checkAppNewVersionInvalid() {
		
		// On the very first call the last check time is seeded with now, so the guard below
		// returns and no check runs until a day has passed.
		if (LoginConfiguration.getLastCheckTime(mContext) == 0)
			LoginConfiguration.setLastCheckTime(mContext, System.currentTimeMillis());
		
		Logger.info("Check App New Version Invalid", "This Application open in " + 
		DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis())) + " (" + (System.currentTimeMillis()) + ")");

		// check at most once a day
		if (LoginConfiguration.getLastCheckTime(mContext) == 0 
				|| ((System.currentTimeMillis() - LoginConfiguration.getLastCheckTime(mContext)) <= OneDayMills))
			return;
		
		// Stamped before the request is sent, so a failed request still counts as a check and the
		// next attempt waits another day.
		LoginConfiguration.setLastCheckTime(mContext, System.currentTimeMillis());
		AppCorporationSettings invokeItem = new AppCorporationSettings(CollaborationHeart.appId,
				CollaborationHeart.appClientId, DirectoryConfiguration.getCorporationId(mContext));
		
		MainApplication.getInstance();
		MainApplication.getGlobalEngineInstance().invokeAsync(invokeItem, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				AppCorporationSettings.AppCorporationSettingsResult result = ((AppCorporationSettings)item).getOutput();
				
				// latest version published on the server
				long lastVersion = DirectoryConfiguration.loadClientVersion(result.latestVersion);
				// the UpgradeUrl
				final String upgradeUrl = result.upgradeUrl;
				
				try {
					PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					
					long localVersion = DirectoryConfiguration.loadClientVersion(pInfo.versionName);
					
					// upgrade only when the local version is lower than the remote version
					if (localVersion < lastVersion) {
						
						String newVersionMessage = mContext.getResources().getString(R.string.new_version_message);
						// The server's version text is substituted as argument 0 of the resource
						// string.
						newVersionMessage = MessageFormat.format(newVersionMessage, result.latestVersion);
						
						DialogUtility.showAlertDialog(mContext, newVersionMessage, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// upgradeUrl is final so the click listener can capture it;
								// tapping the dialog button opens it through a web intent.
								mContext.startActivity(SystemUtility.createOpenWebIntent(upgradeUrl));
							}
						});
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the package info cannot be read, the error is only logged and no dialog
					// appears.
					Logger.error("Initialize", "Failed to get package infos", e);
				}
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {

			}
		});
	}
}
