/*
 * Keeps a websocket open to the server for the signed-in user, reconnects with growing delays, and
 * turns pushed messages into database updates, callbacks and notifications. Intents built by the
 * static factory methods carry an action that onStartCommand dispatches: connect, auto sign-in and
 * network reconnect run checkSignInValidation, which creates a CoreClient and connects; ping sends
 * a heartbeat and arms a reply check; shut down closes the socket. CoreClient reports back through
 * onConnect, onMessage, onDisconnect and onError, and onMessage hands each text to the main-thread
 * handler, which routes it by its leading Guid tag to kick-out, chat or trip handling. Chat
 * handling fetches talks and messages through the shared talkEngine and stores them with TalkDB,
 * MessageDB and TalkParticipantDB. The flags isConnectWebsocketProcess, isConnecting,
 * isPingStarted and mShutDown are shared by all these paths and gate duplicate connects, duplicate
 * alarms and reconnects after shutdown.
 */
package com.solrorix.tupinche.login;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.common.AppConstants;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Storage;
import android.common.configuration.Configuration;
import android.common.configuration.ConfigurationLifeCycle;
import android.common.configuration.ConfigurationScope;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.MainActivity;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.action.Initialize;
import com.solrorix.tupinche.common.threads.BOAsyncTask;
import com.solrorix.tupinche.login.util.AppUtils;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.invokeitems.message.GetNewMessages;
import com.solrorix.tupinche.talktime.invokeitems.message.MessageMarkRead;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetNewMessageTalks;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetTalk;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends Service implements CoreClient.CoreClientListener {

    public static final String TAG = CoreService.class.getName();
    /**
     * Upper bound for the reconnect backoff: reconnectToWebSocket schedules a retry only while
     * delayMills is below 1,800,000 ms (30 minutes).
     */
    private static final int RECONNECT_MAX_MILLS = 1800 * 1000;
    /**
     * Value onConnect restores to delayMills after a successful connection, so the next failure
     * starts the backoff again from 5 seconds.
     */
    private static final int RECONNECT_MIN_MILLS = 5 * 1000;
    /**
     * Heartbeat alarm period used by startPing: the first ping fires 300,000 ms (5 minutes) after
     * the alarm is set, then every 5 minutes.
     */
    private static final int IntervalTime_Alarm = 300 * 1000;
    /**
     * Monitor for the double-checked creation of talkEngine in getTalkEngineInstance; it is static
     * because the field it guards is static.
     */
    private static Object sync = new Object();
    /**
     * handleWebSocketMessage parses the text before the first colon of each incoming message and
     * compares it with these three tags to pick kick-out, chat or trip handling; messages with any
     * other tag are ignored.
     */
    private static final Guid MESSAGE_TAG_KICK_OUT = Guid.parse("f93edbbe45924c2297598eae1f78d81b");
    private static final Guid MESSAGE_TAG_TALK_TIME = Guid.parse("35122c10-7535-486f-9eab-ca609a56621b ");
    private static final Guid MESSAGE_TAG_TRIP_MODULE = Guid.parse("307feb79059145c6a61d858dbc52e471");
    /**
     * Actions read by onStartCommand; every action other than ping and shut down falls through to
     * the sign-in check when the stored login status is success.
     */
    public static final String ACTION_AUTO_SIGNIN = "ridesharing.app.ACTION_AUTO_SIGNIN";
    public static final String ACTION_CONNECT = "ridesharing.app.ACTION_CONNECT";
    public static final String ACTION_RECONNECT_NETWORK = "ridesharing.app.ACTION_RECONNECT_NETWORK";
    public static final String ACTION_PING = "ridesharing.app.ACTION_PING";
    public static final String ACTION_SHUT_DOWN = "ridesharing.app.ACTION_SHUT_DOWN";
    /**
     * Shared HTTP client for chat requests, rebuilt by getTalkEngineInstance whenever the stored
     * access token changes; volatile so the unsynchronized first check there sees a fully built
     * instance.
     */
    public static volatile HttpEngine talkEngine = null;
    /**
     * Current retry delay; each scheduled retry that still finds the socket closed doubles it.
     * Traced from 5 s: 5, 10, 20, 40, 80, 160, 320, 640, 1280 s; the retry at 1,280,000 ms doubles
     * it to 2,560,000, which is not below the maximum, so no more retries are scheduled until
     * onConnect resets it.
     */
    private int delayMills = 5 * 1000;

    /**
     * True while a sign-in check or connect attempt is running; onStartCommand skips
     * checkSignInValidation and reconnectToWebSocket schedules nothing while it is set. Cleared by
     * every socket callback, by closeWebsocket and by an auto sign-in intent.
     */
    private boolean isConnectWebsocketProcess = false;
    /**
     * Set only by ACTION_SHUT_DOWN and read by onDisconnect to suppress the reconnect; every
     * onStartCommand first resets it, so a shutdown lasts only until the next start intent.
     */
    private boolean mShutDown = false;

    /**
     * Returned from onBind so a bound component can call getService and then register a
     * CoreServiceCallback.
     */
    private Binder mBinder = new Binder();

    private Context context;
    private CoreClient mClient;
    private Handler handler;
    private BootReceiver bootReceiver;
    private CoreServiceCallback mCallback;
    /**
     * isPingStarted stops startPing from looking up the alarm again and is cleared by cancelPing;
     * isPingRespond is cleared when a heartbeat is sent and set when an "Echo:" reply is handled.
     */
    private boolean isPingStarted = false;
    private boolean isPingRespond = false;
    /**
     * True between mClient.connect() and the first callback, so checkSignInValidation never calls
     * connect twice on the same client.
     */
    private boolean isConnecting = false;
    /**
     * Created in onCreate and released in onDestroy; soundsID identifies the loaded audio resource
     * that playRingTone plays.
     */
    private SoundPool sounds;
    private int soundsID;

    /**
     * The callback may be null when nothing is bound, so every call site checks it first.
     */
    public void setCoreServiceCallback(CoreServiceCallback callback) {
        mCallback = callback;
    }

    /**
     * Use this to start the service.
     *
     * @param context The context
     */
    public static Intent startIntent(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.setAction(ACTION_CONNECT);
        return i;
    }

    public static Intent autoSignInIntent(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.setAction(ACTION_AUTO_SIGNIN);
        return i;
    }

    public static Intent networkReconnectedIntent(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.setAction(ACTION_RECONNECT_NETWORK);
        return i;
    }

    /**
     * The ping intent is also what the repeating alarm wraps; startPing and cancelPing look the
     * PendingIntent up by an equal intent with request code 0, so the action must stay the same
     * for them to find it.
     */
    public static Intent pingIntent(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.setAction(ACTION_PING);
        return i;
    }

    public static Intent closeIntent(Context context) {
        Intent i = new Intent(context, CoreService.class);
        i.setAction(ACTION_SHUT_DOWN);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases the sound pool, closes the socket (which also cancels the ping alarm) and
        // unregisters the boot receiver, so a later onCreate starts from empty state.
        super.onDestroy();
        Logger.warning(TAG, "Service is destroyed.");
        sounds.release();
        closeWebsocket();
        unregisterReceiver(bootReceiver);
        // Starting the service again with ACTION_CONNECT right after destruction makes the system
        // create a new instance, which runs onCreate and then the sign-in check.
        startService(CoreService.startIntent(getApplicationContext()));
    }

    private void cancelPing() {
        // Uses the context field, so it needs onCreate to have run first.
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // FLAG_NO_CREATE returns the existing matching PendingIntent or null, so cancelling never
        // creates one; cancelling the PendingIntent itself makes startPing's next FLAG_NO_CREATE
        // lookup return null and re-arm the alarm.
        PendingIntent operation = PendingIntent.getService(context, 0, CoreService.pingIntent(context), PendingIntent.FLAG_NO_CREATE);
        if (operation != null) {
            am.cancel(operation);
            operation.cancel();
        }
        isPingStarted = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Up to 5 simultaneous streams on the music stream; load is asynchronous, and soundsID is
        // the handle later passed to play.
        sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundsID = sounds.load(this,
                R.raw.audio_general, 1);
        context = getApplicationContext();
        // A main-looper handler, so reconnect timers, the ping timeout and message handling all
        // run on the main thread whichever thread CoreClient calls back on.
        handler = new Handler(Looper.getMainLooper());
        bootReceiver = new BootReceiver();
        // Registered at runtime for the boot-completed broadcast and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(bootReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mShutDown = false;
        if (intent != null) {
            Logger.warning(TAG, "Try to start the core service");
            // A network reconnect first drops the old socket, then falls through to the
            // login-status branch below, which opens a new one; auto sign-in clears the
            // in-progress flag so that branch is not skipped.
            if (ACTION_RECONNECT_NETWORK.equals(intent.getAction())) {
                closeWebsocket();
            } else if (ACTION_AUTO_SIGNIN.equals(intent.getAction())) {
                isConnectWebsocketProcess = false;
            }
            // The heartbeat is sent only on an open socket. startPing is a no-op when the alarm is
            // already set. The flag is reset after sending; since onStartCommand and the posted
            // message handling both run on the main thread, the echo cannot be handled in between.
            // If no "Echo:" reply arrives within 2 minutes, the socket is closed and a retry
            // scheduled.
            if (ACTION_PING.equals(intent.getAction())) {
                if (isConnected()) {
                    Logger.warning(TAG, "Send the heartbeat.");
                    mClient.send("{\"action\":\"ping\"}");
                    startPing();
                    isPingRespond = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isPingRespond) {
                                closeWebsocket();
                                reconnectToWebSocket();
                            }
                        }
                    }, 2 * 60 * 1000);
                }
            } else if (ACTION_SHUT_DOWN.equals(intent.getAction())) {
                mShutDown = true;
                closeWebsocket();
            } else if (LoginConfiguration.getLoginStatus(context).equals(LoginConfiguration.LoginStatus.LOGIN_SUCCESS)) {
                Logger.warning(TAG, "Check SignIn validation when the status is not logout.");
                if (!isConnectWebsocketProcess) {
                    isConnectWebsocketProcess = true;
                    checkSignInValidation();
                } else {
                    Logger.warning(TAG, "Return when the service has tried to call CheckSignIn method, because is connecting");
                }
            }
        }
        // Asks the system to restart the service after its process is killed and to redeliver the
        // last intent, so the pending action is run again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Registers the ping alarm once. If a matching PendingIntent already exists, the alarm is left
     * as it is; otherwise an ELAPSED_REALTIME repeating alarm is set, which does not wake the
     * device. Each firing delivers ACTION_PING to onStartCommand.
     */
    public void startPing() {
        if (!isPingStarted) {
            isPingStarted = true;
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent operation = PendingIntent.getService(this, 0, pingIntent(this), PendingIntent.FLAG_NO_CREATE);
            if (operation == null) {
                operation = PendingIntent.getService(this, 0, pingIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
                am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + IntervalTime_Alarm,
                        IntervalTime_Alarm, operation);
            }
        }
    }

    /**
     * Clears both connect flags so the next sign-in check may connect again, closes only an open
     * connection, drops the client so checkSignInValidation builds a fresh one, and cancels the
     * ping alarm.
     */
    public void closeWebsocket() {
        Logger.warning(TAG, "close web socket manually.");
        isConnectWebsocketProcess = false;
        isConnecting = false;
        if (isConnected()) {
            mClient.close();
        }
        mClient = null;
        cancelPing();
    }

    private URI getUri() {
        // Replacing a leading "http" with "ws" turns an https base into wss; the path is appended
        // directly, so globalUrl must end with a slash. {0} is filled with the current user id.
        String pattern = CollaborationHeart.globalUrl.replaceFirst("^http", "ws") + "Users/{0}/CreateConnection?platform=android";
        String websocketUrl = MessageFormat.format(pattern, LoginConfiguration.getCurrentUserId(getBaseContext()));
        Logger.warning(TAG, "The service url is " + websocketUrl);
        return URI.create(websocketUrl);
    }

    /**
     * Synchronized like the callbacks that set mClient to null, so the null check and the isOpen
     * call see the same client.
     */
    public synchronized boolean isConnected() {
        return mClient != null && mClient.getConnection().isOpen();
    }

    @Override
    public void onConnect() {
        // Clears the connect flags, arms the heartbeat, resets the backoff and notifies the bound
        // client, then starts AsyncTalkTimeTask to pull talks whose messages arrived while no
        // socket was open.
        isConnectWebsocketProcess = false;
        isConnecting = false;
        startPing();
        delayMills = RECONNECT_MIN_MILLS;
        Logger.warning(TAG, "The service has been started successfully.");
        if (mCallback != null) {
            mCallback.onWebsocketConnected();
        }
        // Prepares a looper on the calling thread when it has none, before the task is started
        // from that thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        final AsyncTalkTimeTask asyncTalkTime = new AsyncTalkTimeTask();
        asyncTalkTime.execute();
    }

    @Override
    public synchronized void onDisconnect(int code, String reason, boolean remote) {
        // Reconnect to the websocket server unless shut down or signed out
        Logger.warning(TAG, "The service has been disconnected.");
        isConnectWebsocketProcess = false;
        // Dropping the client makes isConnected false, so the next sign-in check builds a new
        // CoreClient instead of reusing the closed one.
        mClient = null;
        if (!mShutDown && LoginConfiguration.getLoginStatus(context).equals(LoginConfiguration.LoginStatus.LOGIN_SUCCESS)) {
            reconnectToWebSocket();
        }
    }

    private void reconnectToWebSocket() {
        // Schedules one retry after delayMills, unless a connect is in progress or the backoff
        // reached its maximum. The retry re-checks the socket, goes through onStartCommand's
        // login-status branch via a start intent, and doubles the delay.
        if (!isConnectWebsocketProcess && RECONNECT_MAX_MILLS > delayMills) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) {
                        Logger.warning(TAG, "Try to start service once again.");
                        startService(CoreService.startIntent(context));
                        delayMills = delayMills * 2;
                    }
                }
            }, delayMills);
        }
    }

    @Override
    public synchronized void onError(Exception ex) {
        // Clears the connect flags, closes an open connection, drops the client and schedules a
        // retry through reconnectToWebSocket.
        isConnectWebsocketProcess = false;
        isConnecting = false;
        Logger.warning(TAG, "The service has accured exception.");
        if (isConnected()) {
            mClient.close();
        }
        mClient = null;
        reconnectToWebSocket();
    }

    @Override
    public synchronized void onMessage(final String msg) {
        Logger.warning(TAG, "The service has received one message:" + msg);
        // Any incoming text shows the connection is up, so the connect flags are cleared here.
        isConnectWebsocketProcess = false;
        isConnecting = false;
        // Parsing is posted to the main handler, so database writes, callbacks and the ping-reply
        // flag are handled on the main thread in arrival order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleWebSocketMessage(msg);
            }
        });
    }

    /**
     * Use this method when the valid token is needed, also when the service is
     * stopped, use this method to restart it.
     */
    public void checkSignInValidation() {
        // Without a stored user id nothing happens. Otherwise auto sign-in is enabled, a client is
        // created lazily, and connect runs only when the socket is not open and no attempt is
        // pending; if connect throws, the client is discarded and a retry scheduled. The else
        // branch is taken when the socket is open or an attempt is pending.
        if (Guid.isNullOrEmpty(LoginConfiguration.getCurrentUserId(context))) {
            Logger.warning(TAG, "CheckSignIn is failed because the user is null.");
        } else {
            if (mCallback != null) {
                mCallback.onCheckSignInStart();
            }
            LoginConfiguration.setAutoSignIn(getBaseContext(), true);
            if (mClient == null) {
                mClient = new CoreClient(getUri(), new Draft_17(), this);
                // A freshly built client has never been connected, so any earlier pending-attempt
                // flag no longer applies.
                isConnecting = false;
            }
            if (!isConnected() && !isConnecting) {
                Logger.warning(TAG, "CheckSignInValidation success, and need connect server.");
                try {
                    isConnecting = true;
                    mClient.connect();
                } catch (Exception e) {
                    closeWebsocket();
                    reconnectToWebSocket();
                    Logger.warning(TAG, "Exception has occurred when connect server.");
                }
            } else {
                if (mCallback != null) {
                    Logger.warning(TAG, "CheckSignInValidation success, and the server is connected.");
                    mCallback.onWebsocketConnected();
                }
                // When the app is not running, talks with new messages are still synced so
                // notifications can be shown.
                if (!AppUtils.getAppIsRunning(context)) {
                    final AsyncTalkTimeTask asyncTalkTime = new AsyncTalkTimeTask();
                    asyncTalkTime.execute();
                }
            }
        }
    }

    /**
     * Does nothing when the notification status setting is off (default on). The old notification
     * with the same id is cancelled first so it is re-posted with a fresh ticker, sound and
     * vibration. The badge number is set only for counts above 1. The PendingIntent uses notifyID
     * as request code; FLAG_UPDATE_CURRENT replaces the extras of an earlier one with that id.
     */
    private void updateNotification(int notifyID, String title, String text, int count, Bundle bundle, String ticker) {
        if (getAppConfiguration().getBoolean("setting_notification_status", true)) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notifyID);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(false)
                            .setTicker(ticker)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 500, 500);

            // Vibration pattern alternates delay and on time starting with a delay: wait 500 ms,
            // vibrate 500 ms, wait 500 ms, vibrate 500 ms.
            long[] pattern = {500, 500, 500, 500};
            if (getAppConfiguration().getBoolean("setting_notification_shake", true)) {
                mBuilder.setVibrate(pattern);
            }

            if (getAppConfiguration().getBoolean("setting_notification_voice", true)) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            }
            if (count > 1) {
                mBuilder.setNumber(count);
            }

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("StartFromNotification", true);
            // When the app is running, CLEAR_TOP with SINGLE_TOP reuses the existing MainActivity;
            // otherwise NEW_TASK starts it in a new task.
            if (AppUtils.getAppIsRunning(context)) {
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (bundle != null) {
                resultIntent.putExtras(bundle);
            }

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notifyID, resultIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(notifyID, mBuilder.build());
        }
    }

    /**
     * Expects "<tag>:<rest>", or "Echo:..." as the heartbeat reply. The tag is the text before the
     * first colon and the remainder is everything after it. Example:
     * "T:NewMessage:{\"TalkId\":\"X\"}" gives tag T and messageJson
     * "NewMessage:{\"TalkId\":\"X\"}", which newMessage then splits the same way.
     */
    private void handleWebSocketMessage(String message) {
        if (message.startsWith(("Echo:"))) {
            isPingRespond = true;
        } else {
            String[] infos = message.split(":");
            Guid appId = Guid.parse(infos[0]);
            String messageJson = message.substring(infos[0].length() + 1, message.length());
            if (MESSAGE_TAG_KICK_OUT.equals(appId)) {
                // Kick from another device
                doKickOut(messageJson);
            } else if (MESSAGE_TAG_TALK_TIME.equals(appId)) {
                // TalkTime
                newMessage(messageJson);
            } else if (MESSAGE_TAG_TRIP_MODULE.equals(appId)) {
                // TripModule
                newTripMessages(messageJson);
            }
        }
    }

    /**
     * Expects "SignInOnOtherClientInstallation:{json}". The DeviceDisplayName field is formatted
     * into the localized sign-in-failed string and passed to the callback, only when a password is
     * stored. Other kinds are ignored, and a JSON error is only logged.
     */
    private void doKickOut(String messageJson) {
        if (!TextUtils.isEmpty(messageJson)) {
            String[] messages = messageJson.split(":");
            if ("SignInOnOtherClientInstallation".equals(messages[0])) {
                try {
                    // Ensures text follows the colon: the kind name has 31 characters, so
                    // "SignInOnOtherClientInstallation:" alone has length 32, and 31 + 1 < 32 is
                    // false, so it is skipped.
                    if (messages[0].length() + 1 < messageJson.length()) {
                        String parts = messageJson.substring(messages[0].length() + 1);
                        if (!TextUtils.isEmpty(parts) && !TextUtils.isEmpty(LoginConfiguration.getPassword(getApplicationContext()))) {
                            String displayName = new JSONObject(parts).optString("DeviceDisplayName");
                            String msg = MessageFormat.format(getResources().getString(R.string.sign_in_validation_failed), displayName);
                            if (mCallback != null) {
                                mCallback.onSignInFromOther(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "Parse json failed", e);
                }
            }
        }
    }

    /**
     * Handles only the "NewMessage" kind, compared case-insensitively. For "NewMessage:{...}" the
     * type has length 10 and the JSON starts at index 11. The TalkId read from it drives getTalk,
     * which in turn fetches the messages.
     */
    private void newMessage(String messageJson) {
        if (!TextUtils.isEmpty(messageJson)) {
            String type = messageJson.split(":")[0];
            if (type.length() + 1 < messageJson.length()) {
                String msg = messageJson.substring(type.length() + 1);
                if (type.equalsIgnoreCase("NewMessage")) {
                    try {
                        Guid talkId = JsonUtility.optGuid(new JSONObject(msg), "TalkId");
                        getTalk(talkId);
                    } catch (JSONException e) {
                        Logger.error(TAG, "Parse json failed", e);
                    }
                }
            }
        }
    }

    /**
     * For any of the four trip event kinds, compared case-insensitively, the device vibrates when
     * the app is in the foreground and the screen is locked, and the callback is asked to refresh
     * trips in both branches.
     */
    private void newTripMessages(String messageJson) {
        if (!TextUtils.isEmpty(messageJson)) {
            String type = messageJson.split(":")[0];
            if (type.length() + 1 < messageJson.length()) {
                messageJson.substring(type.length() + 1);
                if (type.equalsIgnoreCase("TripPassengerRequest")
                        || type.equalsIgnoreCase("TripPasengerInTheCar")
                        || type.equalsIgnoreCase("TripPasengerArrive")
                        || type.equalsIgnoreCase("TripPassengerCancel")) {
                    if (AppUtils.isActivityForeground(context)) {
                        if (isLockScreenOn()) {
                            renderVibrator();
                        }
                        if (mCallback != null) {
                            mCallback.onRefreshTrip();
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onRefreshTrip();
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches the talk asynchronously. On success it stores the talk and starts the message fetch.
     * For group talks it deletes the stored participant rows before upserting the server's list,
     * so members no longer in the talk are removed. Failures are ignored.
     */
    private void getTalk(Guid talkId) {
        GetTalk getTalk = new GetTalk(talkId);
        getTalkEngineInstance().invokeAsync(getTalk, 3, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                TalkEntity talk = ((GetTalk) item).getOutput();
                if (talk != null) {
                    TalkDB.updateOrInsertTalk(context, talk);
                    getNewMessages(talk);
                    if (talk.Type.equals(TalkType.Group)) {
                        TalkParticipantDB.delete(context, talk.Id);
                    }
                    TalkParticipantDB.insertOrUpdateTalkParticipants(context, talk.Participants);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    /**
     * Fetches the talk's new messages asynchronously. After reversing, messages are inserted in
     * that order and only inserts that return a positive value are counted. The last element
     * becomes the talk's last message, and the count is applied to the unread count. If that
     * update changed a row, the server is sent a mark-read with the result timestamp.
     */
    private void getNewMessages(final TalkEntity talk) {
        GetNewMessages getMessages = new GetNewMessages(LoginConfiguration.getCurrentUserId(context), talk.Id);
        getTalkEngineInstance().invokeAsync(getMessages, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                GetNewMessages.Result result = ((GetNewMessages) item).getOutput();
                ArrayList<MessageEntity> messages = result.messages;
                Collections.reverse(messages);
                MessageEntity messageEntity = null;
                int count = 0;
                for (MessageEntity message : messages) {
                    if (MessageDB.insertMessage(context, message, MessageSendStatus.Sent, false) > 0) {
                        count++;
                    }
                    messageEntity = message;
                }

                if (messageEntity != null) {
                    TalkDB.updateTalkLastMessage(context, talk.Id, messageEntity.Text,
                            DateTimeUtility.getDateTimeString(messageEntity.CreatedDate), MessageSendStatus.Sent);
                }

                if (TalkDB.updateTalkUnreadCount(context, talk.Id, count) > 0) {
                    String timestamp = result.timestamp;
                    getTalkEngineInstance().invokeAsync(new MessageMarkRead(LoginConfiguration.getCurrentUserId(context), talk.Id, timestamp), 3, true, null);
                }

                Guid activityTalkID = LoginConfiguration.getActivityStayAtChatListId(context);
                // Three cases: foreground on this talk vibrates when locked and refreshes;
                // background notifies and refreshes; foreground on another talk notifies and
                // refreshes.
                if (AppUtils.isActivityForeground(context) && activityTalkID.equals(talk.Id)) {
                    if (isLockScreenOn()) {
                        renderVibrator();
                    }
                    if (mCallback != null) {
                        mCallback.onRefreshTalkTimeDetail();
                    }
                } else if (!AppUtils.isActivityForeground(context)) {
                    showMessageNotification(talk, messages);
                    if (mCallback != null) {
                        mCallback.onRefreshTalkTimeDetail();
                    }
                } else if (AppUtils.isActivityForeground(context) && !activityTalkID.equals(talk.Id)) {
                    showMessageNotification(talk, messages);
                    if (mCallback != null) {
                        mCallback.onRefreshTalkTimeDetail();
                    }
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    private void renderVibrator() {
        // Follows the shake setting (default on); the -1 repeat index plays the pattern once.
        if (getAppConfiguration().getBoolean("setting_notification_shake", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            long[] pattern = {500, 500, 500, 500};
            vibrator.vibrate(pattern, -1);
        }
    }

    public boolean isLockScreenOn() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is while the lock screen is shown.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    private void playRingTone() {
        if (getAppConfiguration().getBoolean("setting_notification_voice", true)) {
            // Plays the loaded sound with left volume 1 and right volume 0.5, priority 1, no loop
            // and normal rate, when the voice setting is on.
            sounds.play(soundsID, 1f, 0.5f, 1, 0, 1f);
        }
    }

    /**
     * Requires at least one message and notifications enabled. The badge counts unread messages
     * across all talks: unread counts [2, 3] give messageCount 5 and countOfUnreadTalk 2. Only
     * one-to-one talks produce a notification.
     */
    private void showMessageNotification(TalkEntity talk, ArrayList<MessageEntity> messages) {
        if ((messages != null) && (messages.size() > 0)) {

            if (getAppConfiguration().getBoolean("setting_notification_status", true)) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("talkId", talk.Id);
                bundle.putBoolean("openInNotification", true);

                ArrayList<Integer> unreadCounts = TalkDB.getUnreadCounts(context);
                int messageCount = 0;
                for (int countMessage : unreadCounts) {
                    messageCount = messageCount + countMessage;
                }
                int category = unreadCounts.size();
                bundle.putInt("countOfUnreadTalk", category);

                MessageEntity lastMessage = messages.get(messages.size() - 1);
                if (talk.Type.equals(TalkType.OneToOne)) {
                    // Single
                    showSingleChatNotification(talk, messageCount, lastMessage, bundle);
                }
            }
        }
    }

    /**
     * The title is the other party's name: if the current user is the driver the passenger is
     * looked up, otherwise the driver. If ids are missing or the lookup fails, the app name is
     * used as title and in the ticker. All paths use notification id 2, so each new chat
     * notification replaces the previous one.
     */
    private void showSingleChatNotification(TalkEntity talk, final int messageCount, MessageEntity lastMsg, final Bundle bundle) {
        if (talk.DriverId != null && talk.PassengerId != null) {
            Guid guid = talk.DriverId
                    .equals(LoginConfiguration.getCurrentUserId(context)) ? talk.PassengerId : talk.DriverId;
            getDirectoryRepository().getUser(guid, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    String contentText = getResources().getString(R.string.notification_talk_message);
                    contentText = String.format(contentText, messageCount);
                    String ticker = getResources().getString(R.string.notification_talk_ticker_message);
                    ticker = String.format(ticker, user.name);
                    updateNotification(2,
                            user.name, contentText, messageCount, bundle,
                            ticker);
                }

                @Override
                public void onFailure() {
                    String title = getResources().getString(R.string.tupinche);
                    String contentText = getResources().getString(
                            R.string.notification_talk_message);
                    contentText = String.format(contentText, messageCount);

                    String ticker = getResources().getString(
                            R.string.notification_talk_ticker_message);
                    ticker = String.format(ticker, title);
                    updateNotification(2,
                            title, contentText, messageCount, bundle,
                            ticker);
                }
            });
        } else {
            String title = getResources().getString(R.string.tupinche);
            String contentText = getResources().getString(
                    R.string.notification_talk_message);
            contentText = String.format(contentText, messageCount);

            String ticker = getResources().getString(
                    R.string.notification_talk_ticker_message);
            ticker = String.format(ticker, title);
            updateNotification(2,
                    title, contentText, messageCount, bundle,
                    ticker);
        }
    }

    /**
     * Schedules a one-shot alarm one second later that restarts this service with an action-less
     * intent, which onStartCommand sends to the login-status branch; request code 1 keeps it apart
     * from the ping PendingIntent (0).
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), CoreService.class);
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Double-checked creation: the unlocked check avoids locking on every call, and the check
     * inside the lock stops two threads from both building an engine. After the stored token
     * changes, the next call builds a new engine with the new token.
     */
    public HttpEngine getTalkEngineInstance() {
        if (talkEngine == null || !DirectoryConfiguration.getAccessToken(context).equals(talkEngine.getAccessToken())) {
            synchronized (sync) {
                if (talkEngine == null || !DirectoryConfiguration.getAccessToken(context).equals(talkEngine.getAccessToken())) {
                    talkEngine = new HttpEngine(CollaborationHeart.globalUrl, DirectoryConfiguration.getAccessToken(context), Initialize.auth);
                }
            }
        }
        return talkEngine;
    }

    /**
     * Called from AsyncTalkTimeTask on its background thread; a null talk (not found locally or
     * from the server) is skipped. Stores the talk and participants, then pulls messages
     * synchronously.
     */
    private void loadTalkDetail(TalkEntity talk) {
        if ((context != null) && (talk != null)) {
            TalkDB.updateOrInsertTalk(context, talk);
            TalkParticipantDB.insertOrUpdateTalkParticipants(context, talk.Participants);
            getNewMessagesArterServiceStared(talk);

        }
    }

    /**
     * Blocking counterpart of getNewMessages for the background task. The last-message field is
     * rewritten for each message, so the final value is the last one in reversed order. The last
     * sync time is saved only when the unread update changes a row. The notification is shown
     * without checking whether the app is in the foreground.
     */
    private void getNewMessagesArterServiceStared(final TalkEntity talk) {
        GetNewMessages getMessages = new GetNewMessages(LoginConfiguration.getCurrentUserId(context), talk.Id);
        HttpInvokeItem messageItem = getTalkEngineInstance().invoke(getMessages, 3);

        GetNewMessages.Result result = (GetNewMessages.Result) messageItem.getResultObject();
        if (result != null) {
            ArrayList<MessageEntity> messages = result.messages;
            if (context != null) {
                Collections.reverse(messages);
                int count = 0;
                for (MessageEntity message : messages) {
                    if (MessageDB.insertMessage(context, message, MessageSendStatus.Sent, false) > 0) {
                        count++;
                    }
                    TalkDB.updateTalkLastMessage(context, talk.Id, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sent);
                }
                if (TalkDB.updateTalkUnreadCount(context, talk.Id, count) > 0) {
                    String timestamp = result.timestamp;
                    LoginConfiguration.setLastSyncTalkTime(context, timestamp);
                    getTalkEngineInstance().invokeAsync(new MessageMarkRead(LoginConfiguration.getCurrentUserId(context), talk.Id, timestamp), 3, true, null);
                }
                showMessageNotification(talk, messages);
            }
        }
    }

    private Configuration getAppConfiguration() {
        // Prefers the shared user configuration and otherwise builds a user-scoped app
        // configuration for the current user on every call, without caching it.
        Configuration configuration = CollaborationHeart.userConfiguration;
        if (configuration == null) {
            configuration = Configuration.createConfiguration(context, ConfigurationLifeCycle.APP, AppConstants.APP_ID, ConfigurationScope.USER, LoginConfiguration.getCurrentUserId(context));
        }
        return configuration;
    }

    private DirectoryRepository getDirectoryRepository() {
        // Falls back to a repository over the current user's storage whose HTTP engine has an
        // empty token and no auth object.
        DirectoryRepository directoryRepository = CollaborationHeart.directoryRepository;
        if (directoryRepository == null) {
            directoryRepository = new DirectoryRepository(context, Storage.createUserStorage(LoginConfiguration.getCurrentUserId(context)), new HttpEngine(CollaborationHeart.globalUrl, "", null));
        }
        return directoryRepository;
    }

    /**
     * Runs after connect, and from checkSignInValidation when the app is not running. It asks the
     * server for ids of talks with new messages, uses the stored talk when there is one or fetches
     * it otherwise, then passes each to loadTalkDetail. All requests block, so they stay off the
     * main thread.
     */
    private class AsyncTalkTimeTask extends BOAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final HttpInvokeItem item = getTalkEngineInstance().invoke(new GetNewMessageTalks(LoginConfiguration.getCurrentUserId(context)), 3);
            // Unchecked cast of the raw result; a null result skips the loop.
            ArrayList<Guid> talkIds = (ArrayList<Guid>) item.getResultObject();
            int executeCount = 0;
            if (talkIds != null) {
                for (Guid talkId : talkIds) {
                    executeCount++;
                    TalkEntity entity = TalkDB.getTalk(context, talkId);
                    if (entity == null) {
                        GetTalk getTalk = new GetTalk(talkId);
                        HttpInvokeItem httpInvokeItem = getTalkEngineInstance().invoke(getTalk, 3);
                        entity = (TalkEntity) httpInvokeItem.getResultObject();
                    }
                    loadTalkDetail(entity);
                }
            }
            return null;
        }

    }

    /**
     * Gives bound components in the same process a direct reference to this service instance.
     */
    public class Binder extends android.os.Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * Callbacks for the bound UI: onCheckSignInStart before connecting, onWebsocketConnected after
     * connect or when already connected, onSignInFromOther with the localized kick-out text,
     * onRefreshTalkTimeDetail after new chat messages are stored, and onRefreshTrip on trip
     * events.
     */
    public interface CoreServiceCallback {
        public void onWebsocketConnected();

        public void onCheckSignInStart();

        public void onSignInFromOther(String msg);


        public void onRefreshTalkTimeDetail();

        public void onRefreshTrip();
    }
}
