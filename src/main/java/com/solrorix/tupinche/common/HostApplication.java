/*
 * Abstract Application base. It keeps the process-wide HTTP engines in public static fields and
 * the signed-in user's id on the instance, and subclasses must supply the talk engine.
 */
package com.solrorix.tupinche.common;

import android.app.Application;
import android.common.Guid;
import android.common.http.HttpEngine;

public abstract class HostApplication extends Application {
	public static HttpEngine loginEngine;
	public static HttpEngine notificationHub;
	public static HttpEngine audioHub;

	public static String directoryEngineUrl;
	
	public static HttpEngine directoryEngine;
	/**
	 * Marked volatile so that a reassignment made on one thread is seen by readers on other
	 * threads.
	 */
	public static volatile HttpEngine rideSharingEngine;
	public static volatile HttpEngine rideSharingDomainEngine;
	public static volatile HttpEngine talkEngine;

	public Guid userId;
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static HttpEngine getLoginEngineInstance() {
		return loginEngine;
	}

	public static HttpEngine getDirectoryEngineInstance() {
		return loginEngine;
	}
	

	public abstract HttpEngine getTalkEngineInstance();
}
