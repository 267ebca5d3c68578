/*
 * Module entry point for the talk feature. It holds process-wide static state that other classes
 * read: the HTTP engines, the server root URL, the app context and the current user id.
 * onModuleCreated copies these values from the host application, and it must run before the URL
 * builders, since they combine paths with httpRootUrl. The engine and user-id getters fall back to
 * the host or to stored configuration when their field is still unset.
 */
package com.solrorix.tupinche.talktime.ui;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.common.HostApplication;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.common.ModuleMenuView;
import com.solrorix.tupinche.common.ProvideModuleAction;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkTimeDatabaseHelper;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.TalkEntity;

import java.util.ArrayList;

public class TalkTimeApplication extends ModuleApplication {
	public static HttpEngine talkTimeEngine;
	public static HttpEngine directoryEngine;
	/**
	 * Root that every attachment URL is built on. It stays null until onModuleCreated or
	 * getUploadAttachmentUrl sets it.
	 */
	public static String httpRootUrl;
    public static Context appContext;
    /**
     * Read through getUserId, which covers the case where this field is still unset.
     */
    private static Guid userId;
    public void onModuleCreated(HostApplication hostApplication) {
		// hostApplication is a static field inherited from ModuleApplication. The lazy engine
		// getters below depend on it being set here.
		TalkTimeApplication.hostApplication = hostApplication;
		talkTimeEngine = hostApplication.talkEngine;
		directoryEngine = hostApplication.directoryEngine;
		userId = hostApplication.userId;
		appContext = hostApplication.getApplicationContext();
		// Attachments are downloaded from the server setting's root (getAttachmentUrl).
		httpRootUrl = CollaborationHeart.globalUrl;
		fragment = new TalkFragment();
		if(hostApplication.talkEngine != null) {
		}
	}
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
    	return null;
    }
    public void notificationReceived(String notification) {
    	
    }
	@Override
	public void onEnterForeground() {
	}
	@Override
	public void onMenuItemSelected(int menuId) {
	}
	@Override
	public void onDrawerMenuSelected(int mainMenuId, int subMenuId,
			FragmentActivity activity) {
	}
	public static HttpEngine getTalkTimeEngine() {
		// If the host handed over no engine at creation, one is fetched from the host on first use
		// and cached in the static field.
		if(talkTimeEngine == null) {
			TalkTimeApplication.talkTimeEngine = TalkTimeApplication.hostApplication.getTalkEngineInstance();
		}
		return TalkTimeApplication.talkTimeEngine;
	}
	public static HttpEngine getDirectoryEngine() {
		if(directoryEngine == null) {
			TalkTimeApplication.directoryEngine = TalkTimeApplication.hostApplication.getDirectoryEngineInstance();
		}
		return TalkTimeApplication.directoryEngine;
	}
	public static void resetTalkTimeApplicationModuleDB() {
		TalkTimeDatabaseHelper.resetHelper(TalkTimeApplication.appContext);
	}
	public static Guid getUserId(Context context) {
		// Prefers the id copied from the host. When that id is null or empty, it reads the one
		// stored in directory configuration.
		return Guid.isNullOrEmpty(userId) ? DirectoryConfiguration.getUserId(context) : userId;
	}
	@Override
	public ProvideModuleAction provideModuleActionView() {
		return null;
	}
	@Override
	public boolean isProvideModuleActionView(Guid userId) {
		// Returns false for the current user's own id and true for any other id. A null argument
		// throws.
		return userId.equals(TalkTimeApplication.userId) ? false : true;
	}
	private void showMessageNotification(TalkEntity _talkEntity, ArrayList<MessageEntity> messages) {
	}
	public int getUnreadNotificationCount() {
		int unread = 0;
		// Makes one database query per talk and sums the results. For example, two talks with 3
		// and 4 unread messages give 7.
		ArrayList<TalkEntity> talks = TalkDB.getTalks(TalkTimeApplication.appContext);
		for(TalkEntity talk : talks) {
			unread += MessageDB.getUnreadCount(TalkTimeApplication.appContext, talk.Id);
		}
		return unread;
	}
	public static String getAttachmentUrl(Guid talkId, Guid attachmentId) {
		// {0} is the talk id and {1} the attachment id, giving root plus
		// "Talks/<talk>/Messages/Attachments/<attachment>". TalkMultimediaListActivity matches a
		// tapped image against pager URLs built by this same method, so both sides must produce
		// identical strings.
		String urlPatten = "Talks/{0}/Messages/Attachments/{1}";
		String url = UrlUtility.format(urlPatten, talkId, attachmentId);
		return UrlUtility.combine(TalkTimeApplication.httpRootUrl, url);
	}
	public static String getPreviewImageUrl(Guid talkId, Guid attachmentId, int width, int height) {
		// Width and height are turned into strings before formatting, to fill {2} and {3} of the
		// query.
		String patten = "Talks/{0}/Messages/Attachments/{1}/Preview?width={2}&height={3}";
		String url = UrlUtility.format(patten, talkId, attachmentId, String.valueOf(width), String.valueOf(height));
		return UrlUtility.combine(TalkTimeApplication.httpRootUrl, url);
	}
	public static String getUploadAttachmentUrl(Guid talkId, String mimetype) {
		// Refreshes the root from the global setting before building, so uploads use the current
		// server even if the setting changed after module creation.
		TalkTimeApplication.httpRootUrl = CollaborationHeart.globalUrl;
		String urlPatten = "Talks/{0}/Messages/Attachments/Add?mimeType={1}";
		String url = UrlUtility.format(urlPatten, talkId, mimetype);
		return UrlUtility.combine(TalkTimeApplication.httpRootUrl, url);
	}
    public void onNotify(Context context, Bundle extras) {
    	super.onNotify(context, extras);
    	Guid talkId = (Guid)extras.getSerializable("talkId");
    	boolean openInNotification = extras.getBoolean("openInNotification", false);
    	// Nothing opens when the notification has no talk id, or when appContext is still null
    	// because onModuleCreated has not run. The target activity is named by a class-name
    	// string.
    	if(!Guid.isNullOrEmpty(talkId) && TalkTimeApplication.appContext != null){
	    	Intent intent = new Intent();
	    	intent.setClassName(context, "com.solrorix.tupinche.talktime.ui.MessageListActivity");
	    	intent.putExtra("talkId", talkId);
	    	intent.putExtra("openInNotification", openInNotification);
	    	context.startActivity(intent);
    	}
    }
	/**
	 * "Available" here only means a default talk service address is configured; no network check
	 * is made.
	 */
	public boolean isWebServerAvailable() {
		return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultTalkTimeService(CollaborationHeart.getAppContext()));
	}
}
