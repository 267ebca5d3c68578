/*
 * Contract for a pluggable module. The host calls its lifecycle hooks, asks it for drawer menus
 * and an optional action view, and forwards menu selections, notification extras and notification
 * text to it.
 */
package com.solrorix.tupinche.common;

import android.common.Guid;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public interface IAppModule {
	public ProvideModuleAction provideModuleActionView();
	public boolean isProvideModuleActionView(Guid userId);
	
	void onDrawerMenuSelected(int drawerMenuIndex, int omdrawerIndex, FragmentActivity activity);
	public void onModuleCreated(HostApplication coreApplication);
	public void onEnterForeground();
	public ArrayList<ModuleMenuView> getModuleMenuViews();
	public void onNotify(Context context,Bundle extras);
	void onMenuItemSelected(int item);
	public void notificationReceived(String notification);
}
