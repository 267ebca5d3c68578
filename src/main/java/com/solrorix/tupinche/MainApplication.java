/*
 * Sets up logging, shared libraries and a set of HTTP engines at start-up, then hands those
 * engines out through static getters. onCreate stores the application context and instance first,
 * because the engine getters read the access token through getAppContext(). Most getters reuse a
 * cached engine and rebuild it under the shared lock only when it is null or its token no longer
 * matches the one in DirectoryConfiguration. reset and resetHttpEngines null the cached engines so
 * the next getter call builds fresh ones, while refreshHttpEngineAccessToken pushes a new token
 * into the existing engines instead.
 */
package com.solrorix.tupinche;

import android.common.Heart;
import android.common.StorageUtility;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.common.log.Logger;
import android.common.log.PlainLogger;
import android.content.Context;
import android.text.TextUtils;

import collaboration.common.emoji.Emoji;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.images.ImageLoader;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.action.Initialize;
import com.solrorix.tupinche.common.Constants;
import com.solrorix.tupinche.common.HostApplication;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;

public class MainApplication extends HostApplication {

	private static MainApplication _instance;

	/**
	 * Lock shared by the engine getters, so two threads that both see a stale engine build only
	 * one replacement.
	 */
	private static final Object sync = new Object();

	private static HttpEngine globalEngine;

	private static Context _context;

	/**
	 * Builds a new engine with an empty token and no auth on every call, overwriting whatever
	 * globalEngine held before.
	 */
	public static HttpEngine getGlobalEngineInstance() {
		globalEngine = new HttpEngine(CollaborationHeart.globalUrl, "",
				null);
		return globalEngine;
	}

	/**
	 * Only the cached references are cleared; an engine already handed to a caller keeps working
	 * with its old token.
	 */
	public static void reset() {
		globalEngine = null;
		loginEngine = null;

		rideSharingEngine = null;

		talkEngine = null;
		audioHub = null;
		notificationHub = null;
	}

	/**
	 * Same clearing as reset, reached through the running instance, and it also clears userId.
	 */
	public static void resetHttpEngines() {
		getInstance().loginEngine = null;
		getInstance().talkEngine = null;
		getInstance().rideSharingEngine = null;
		getInstance().audioHub = null;
		getInstance().notificationHub = null;
		getInstance().userId = null;
	}

	/**
	 * Created once with no token and no auth; unlike the getters below, it is never rebuilt when
	 * the token changes.
	 */
	public static HttpEngine getLoginEngineInstance() {
		if (loginEngine == null) {
			loginEngine = new HttpEngine(CollaborationHeart.globalUrl, null,
					null);
		}

		return loginEngine;
	}

	public static HttpEngine getRideSharingEngineInstance() {

		// Double-checked: the unlocked test skips the lock in the common case, and the repeat
		// inside the lock stops a second waiting thread from building another engine. For example,
		// if the stored token changes from A to B, the next call finds A != B and builds an engine
		// carrying B; later calls find B == B and reuse it.
		if (rideSharingEngine == null
				|| !DirectoryConfiguration.getAccessToken(getAppContext())
						.equals(rideSharingEngine.getAccessToken())) {
			synchronized (sync) {
				if (rideSharingEngine == null
						|| !DirectoryConfiguration
								.getAccessToken(getAppContext())
								.equals(rideSharingEngine.getAccessToken())) {

					rideSharingEngine = new HttpEngine(
							CollaborationHeart.globalUrl,
							DirectoryConfiguration
									.getAccessToken(getAppContext()),
							Initialize.auth);

				}
			}
		}

		return rideSharingEngine;
	}
	
	/**
	 * Same rebuild-on-token-change pattern, but aimed at domainUrl rather than globalUrl.
	 */
	public static HttpEngine getRideSharingDomainEngineInstance() {
		if (rideSharingDomainEngine == null
				|| !DirectoryConfiguration.getAccessToken(getAppContext())
						.equals(rideSharingDomainEngine.getAccessToken())) {
			synchronized (sync) {
				if (rideSharingDomainEngine == null
						|| !DirectoryConfiguration
								.getAccessToken(getAppContext())
								.equals(rideSharingDomainEngine.getAccessToken())) {
					rideSharingDomainEngine = new HttpEngine(
							CollaborationHeart.domainUrl,
							DirectoryConfiguration
									.getAccessToken(getAppContext()),
							Initialize.auth);
				}
			}
		}
		return rideSharingDomainEngine;
	}

	@Override
	public HttpEngine getTalkEngineInstance() {
		if (talkEngine == null
				|| !DirectoryConfiguration.getAccessToken(getAppContext())
						.equals(talkEngine.getAccessToken())) {
			synchronized (sync) {
				if (talkEngine == null
						|| !DirectoryConfiguration
								.getAccessToken(getAppContext()).equals(
										talkEngine.getAccessToken())) {

					talkEngine = new HttpEngine(CollaborationHeart.globalUrl,
							DirectoryConfiguration.getAccessToken(getAppContext()), Initialize.auth);

				}
			}
		}
		return talkEngine;
	}

	public static HttpEngine getAudioEngineInstance() {
		if (audioHub == null
				|| !DirectoryConfiguration.getAccessToken(getAppContext())
						.equals(audioHub.getAccessToken())) {
			synchronized (sync) {
				if (audioHub == null
						|| !DirectoryConfiguration
								.getAccessToken(getAppContext()).equals(
										audioHub.getAccessToken())) {

					audioHub = new HttpEngine(CollaborationHeart.globalUrl,
							DirectoryConfiguration
									.getAccessToken(getAppContext()),
							Initialize.auth);
				}
			}
		}
		return audioHub;
	}

	public static HttpEngine getNotificationHubEngine() {
		if (notificationHub == null
				|| !DirectoryConfiguration.getAccessToken(getAppContext())
						.equals(notificationHub.getAccessToken())) {
			synchronized (sync) {
				if (notificationHub == null
						|| !DirectoryConfiguration
								.getAccessToken(getAppContext()).equals(
										notificationHub.getAccessToken())) {

					notificationHub = new HttpEngine(
							CollaborationHeart.globalUrl,
							DirectoryConfiguration
									.getAccessToken(getAppContext()),
							Initialize.auth);
				}
			}
		}

		return notificationHub;
	}

	public static Context getAppContext() {
		return _context;
	}

	public static MainApplication getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// These must be set before the engine getters below run, since each getter reads the token
		// through getAppContext().
		_context = getApplicationContext();
		_instance = this;

		String logPath = StorageUtility.combinePath(
				getApplicationInfo().dataDir, "plainlog.txt");
		Logger.SetLogger(PlainLogger.instance(logPath));

		Heart.initialize(_context, "ridesharing");

		TimeUtility.initialize(_context);

		Constants.initialize(this);
		// CollaborationHeart is set up here, before the getters below read its globalUrl.
		CollaborationHeart.preInitialize(_context);

		CollaborationHeart.initialize(_context);

		HttpCacheDb.init(this);

		// Warms the cached engines at start-up; each getter already stores what it builds, so
		// these assignments store the same objects again.
		loginEngine = getInstance().getLoginEngineInstance();
		rideSharingEngine = getInstance().getRideSharingEngineInstance();
		talkEngine = getInstance().getTalkEngineInstance();
		audioHub = getInstance().getAudioEngineInstance();
		notificationHub = getInstance().getNotificationHubEngine();

		Emoji.initialize(_context);
		ImageLoader.init(_context);

	}

	public static void resetDataBase() {
		TalkTimeApplication.resetTalkTimeApplicationModuleDB();
	}

	/**
	 * Updates tokens in place rather than rebuilding; once an engine carries the current token,
	 * the getters' comparison matches and they keep reusing it. An empty or null token leaves
	 * every engine untouched, and engines not yet built are skipped.
	 */
	public static void refreshHttpEngineAccessToken() {
		String token = DirectoryConfiguration.getAccessToken(getAppContext());
		if (!TextUtils.isEmpty(token)) {

			if (directoryEngine != null) {
				directoryEngine.setAccessToken(token);
			}

			if (loginEngine != null) {
				loginEngine.setAccessToken(token);
			}

			if (rideSharingEngine != null) {
				rideSharingEngine.setAccessToken(token);
			}

			if (talkEngine != null) {
				talkEngine.setAccessToken(token);
			}

			if (audioHub != null) {
				audioHub.setAccessToken(token);
			}

			if (notificationHub != null) {
				notificationHub.setAccessToken(token);
			}

		}
	}

}
