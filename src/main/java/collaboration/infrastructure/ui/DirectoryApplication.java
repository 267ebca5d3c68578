/*
 * Directory module that plugs into the host application. When the host creates it, onModuleCreated
 * copies the host's directory engine, root address and user id into the module's fields. It also
 * sets the module's fragment, title, action bar art and search flag. Static helpers give other
 * code the HTTP engine and the user id, each with a fallback, and the drawer gets one menu entry
 * built from the icon and title.
 */
package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.common.HostApplication;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.common.ModuleMenuView;
import com.solrorix.tupinche.common.ProvideModuleAction;

import java.util.ArrayList;

public class DirectoryApplication extends ModuleApplication
{
	
	/**
	 * Fixed id that onModuleCreated assigns as this module's appId.
	 */
	public static Guid directoryAppId = Guid.parse("B0DBA916-E3D2-4CE3-9350-05458E76C7D8");

	@Override
	public void onModuleCreated(HostApplication application)
	{
		hostApplication = application;
		httpRootUrl = HostApplication.directoryEngineUrl;
		directoryHttpEngine = HostApplication.getDirectoryEngineInstance();
		userId = application.userId;
		appId = directoryAppId;
		fragment = new DirectoryFragment();
		title = application.getResources().getString(R.string.ispace_contact_page_title);
		actionBarResourceId = R.drawable.actionbar_iface_menu_bg;
		actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
		actionBarIconResourceId = R.drawable.icon_menu_iface;
		hasSearchView = true;
	}
	
	public static HttpEngine directoryHttpEngine;
	public static HttpEngine getDirectoryHttpEngine()
	{
		// Before onModuleCreated runs, or when the host handed back null, the login engine is
		// used. It is stored in the field, so later calls keep returning it.
		if (null == directoryHttpEngine)
			directoryHttpEngine = HostApplication.getLoginEngineInstance();
		return directoryHttpEngine;
	}
	
	@Override
	public void onEnterForeground()
	{

	}

	@Override
	public void onMenuItemSelected(int index)
	{
	}

	@Override
	public ArrayList<ModuleMenuView> getModuleMenuViews()
	{
		ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
		// One drawer entry with the module icon and the title set in onModuleCreated, and an empty
		// list of sub-items.
		ModuleMenuView moduleMenuView = new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_iface, title),
				new ArrayList<>());
		moduleMenuViews.add(moduleMenuView);
		return moduleMenuViews;
	}

	@Override
	public void notificationReceived(String message)
	{
		
	}

	@Override
	public void onDrawerMenuSelected(int topMenuIndex, int subMenuIndex, FragmentActivity activity)
	{
		
	}

	@Override
	public ProvideModuleAction provideModuleActionView()
	{
		return null;
	}



	public static Guid getUserId(Context context)
	{
		// Falls back to the id stored by DirectoryConfiguration when the module's user id is null
		// or empty.
		return Guid.isNullOrEmpty(userId) ? DirectoryConfiguration.getUserId(context) : userId;
	}
	
	@Override
	public void onNotify(Context context, Bundle extension)
	{
		super.onNotify(context, extension);
		Guid notifyUserId = (Guid)extension.getSerializable("UserId");
	}
}
