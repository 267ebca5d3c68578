/*
 * Reacts to connectivity broadcasts by sending an intent to the core service. A connected active
 * network triggers the reconnect intent, and any other state of an active network is only logged.
 * When there is no active network, a scheduled ping alarm is cancelled if one exists, and the
 * service is asked to close.
 */
package com.solrorix.tupinche.login;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the connectivity related information.
 */
public class ConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectionReceiver.class.getName();
	
	/**
	 * If the network has been reconnected, notifies the core service.
	 * If the device lost connection, cancels the pending ping and closes the core service.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no default network, so the null checks
		// separate "no network" from intermediate states such as CONNECTING.
		if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			Logger.warning(TAG, "The network has been connected once again.");
			
			context.startService(CoreService.networkReconnectedIntent(context.getApplicationContext()));
		}
		else if (networkInfo != null){
			NetworkInfo.DetailedState state = networkInfo.getDetailedState();
			Logger.info(TAG, state.name());
		}
		else {
			Logger.warning(TAG, "The network has been lost connection");
			
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// With FLAG_NO_CREATE, the call returns null instead of creating a PendingIntent when
			// no matching ping intent with request code 0 exists, so the cancel below is skipped
			// if no ping was scheduled.
			PendingIntent operation = PendingIntent.getService(context, 
					0, CoreService.pingIntent(context), PendingIntent.FLAG_NO_CREATE);
			
			if (operation != null) {
				am.cancel(operation);
				// Cancelling the alarm and the PendingIntent itself stops both the repeating alarm
				// and any later send of that intent.
				operation.cancel();
			}
			
			context.startService(CoreService.closeIntent(context.getApplicationContext()));
		}
	}
}
