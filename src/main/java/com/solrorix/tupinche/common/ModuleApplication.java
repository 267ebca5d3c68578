/*
 * Abstract base for modules that is both an Application and an IAppModule. Each instance carries
 * action-bar resource ids, a title and a fragment. The user id, root URL, loading flags and host
 * reference are static, so all modules share them.
 */
package com.solrorix.tupinche.common;

import android.app.Application;
import android.app.NotificationManager;
import android.common.Guid;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class ModuleApplication extends Application implements IAppModule {
	public int actionBarResourceId;
	public int actionBarBackgroundResourceId;
	public int actionBarIconResourceId;
	public boolean hasSearchView = false;
	public Guid appId;
	public static boolean isUserListLoaded=false;
	
	public static Guid userId;
	
	public static String httpRootUrl;
	public static boolean loadingViewIsShow=false;
	
	public String title;
	public Fragment fragment;

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	
	public static HostApplication hostApplication;

	@Override
	public boolean isProvideModuleActionView(Guid userId) {
		return false;
	}

	/**
	 * Cancels only the notification with id 2; any other notification from the app stays up.
	 */
	public static void clearTalkTimeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);
	}
	
	/**
	 * Empty default, so modules that ignore notification extras need not override it.
	 */
	public void onNotify(Context context,Bundle extras)
	{
		
	};
}
