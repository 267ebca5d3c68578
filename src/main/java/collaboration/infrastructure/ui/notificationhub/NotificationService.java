/*
 * Runs a background service that keeps two polling mechanisms going. The first is a repeating
 * 30-minute wake-up alarm that broadcasts to QueryNotificationBroadcastReceiver. The second is an
 * in-process Timer that queries the notification server every _pollInterval seconds. A poll that
 * returns items posts one status-bar notification and then acknowledges the received ids. The
 * timer task reads the activity name, title and icon from static fields, so the static setters
 * must be called before a poll fires.
 */
package collaboration.infrastructure.ui.notificationhub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.talktime.entity.NotificationInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NotificationService extends Service {

    private QueryServerNotifications notificationQueryItem;
    /**
     * Seconds between server polls. startTimer multiplies this by 1000, so 3600 gives a 3,600,000
     * ms (one hour) delay.
     */
    private int _pollInterval = 3600;
    /**
     * These static fields are set from outside. The timer task passes titleResource and
     * iconResource, and the success callback passes this name on to showNotification.
     */
    private static String _activityName;
    private Context _context;
    private static int titleResource;
    private static int iconResource;
    private Timer timer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Schedules the alarm and the first timed poll. No poll runs immediately; the first one
        // waits a full interval.
        onUpdate(this, null, null);
        this._context = this;
        startTimer();

        super.onCreate();
    }

    public static void setActivityName(String activityName) {
        _activityName = activityName;
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, QueryNotificationBroadcastReceiver.class);
        // Request code 0 with the same intent yields the same PendingIntent on each call, so a
        // repeated setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP with the current time fires the first broadcast right away and then every 30
        // * 60 * 1000 ms (30 minutes), waking the device if needed.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30 * 60 * 1000, pendingIntent);
    }

    public static void setNotificationTitleAndIcon(int title, int icon) {
        titleResource = title;
        iconResource = icon;
    }

    /**
     * A one-shot task. After polling it cancels its own Timer and schedules a fresh one, which
     * turns a single delayed run into a repeating cycle.
     */
    private class NotificationTimeTask extends TimerTask {
        @Override
        public void run() {
            Logger.info("NotificationService", "I'm alive.");
            if (_context != null) {
                NotificationService.this.getNotification(_context, titleResource, iconResource);
            }
            timer.cancel();
            startTimer();
        }
    }

    /**
     * Synchronized so that the Timer thread and the service callbacks do not race when they
     * replace the timer. Cancelling first leaves at most one pending poll.
     */
    public synchronized void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new NotificationTimeTask(), _pollInterval * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request reschedules the alarm and restarts the countdown, so the next poll
        // comes a full interval after the latest start.
        this._context = this;
        onUpdate(this, null, null); // start repeating alarm
        startTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    // 1、从推送中心得到数据
    void getNotification(final Context context, final int appNameResource, final int smallIconResourc) {
        // The query is keyed by this device's client installation id, and the field always holds
        // the latest query object.
        notificationQueryItem = new QueryServerNotifications(DirectoryConfiguration.getClientInstallationId(context));
        ApnHttpEngineStuff.apnEngine.invokeAsync(notificationQueryItem, 3, false, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem resultObject, boolean isFromCache) {
                QueryServerNotifications item = (QueryServerNotifications) resultObject;
                // An empty result does nothing. handleFailure has an empty body, so a failed poll
                // simply waits for the next interval.
                ArrayList<NotificationInfo> output = item.getOutput();
                if (output.size() > 0) {
                    NotificationService.showNotification(_activityName, output, NotificationService.this.getApplicationContext(), appNameResource, smallIconResourc);
                    ArrayList<String> ids = new ArrayList<String>();
                    // 新消息提醒只需要带上消息ID，服务器根据ID实现一个消息确认功能，告诉服务器这条消息已经推送给客户端
                    for (NotificationInfo info : output) {
                        ids.add(info.id.toString());
                    }
                    if (ids.size() > 0) {
                        Acknowledge acknowledge = new Acknowledge(ids);
                        ApnHttpEngineStuff.apnEngine.invokeAsync(acknowledge, 3, false, null);
                    }
                }

            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isFromCache) {

            }
        });
    }

    //2、由得到的数据弹出提醒
    public static void showNotification(String activityName, ArrayList<NotificationInfo> notificationInfos, Context context,
                                        int appNameResource, int smallIconResource) {
        // Shows nothing when no access token is stored. Otherwise it forwards intentType -1, which
        // the overload maps to FLAG_ACTIVITY_CLEAR_TOP.
        if (TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(context)))
            return;

        showNotification(activityName, -1, notificationInfos, context, appNameResource, smallIconResource);
    }

    /**
     * show notification
     *
     * @param intentType       intent flag
     * @param notificationInfo notification info
     * @param appNameResource  app name resource
     */
    protected static void showNotification(String activityName, int intentType, ArrayList<NotificationInfo> notificationInfo, Context context,
                                           int appNameResource, int smallIconResource) {
        if (TextUtils.isEmpty(DirectoryConfiguration.getAccessToken(context)))
            return;

        if (notificationInfo.size() > 0) {
            // Only the last item's content JSON drives the text. optString and optInt return an
            // empty string and 0 when a key is absent, so a missing count shows as 0.
            JSONObject notificationObject = JsonUtility.parseJsonObject(notificationInfo.get(notificationInfo.size() - 1).content);
            String ticketText = notificationObject.optString("TicketText");
            int number = notificationObject.optInt("NotificationNumber");

            Intent intent = new Intent();
            if (intentType == -1)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            else
                intent.setFlags(intentType);
            // With exactly one item, the caller's activity is replaced by the task log screen,
            // opened for the task id in that item's s1 with refresh set. With two or more items,
            // the given activity name is kept.
            if (notificationInfo.size() == 1) {
                activityName = "com.collaboration.activity.TaskLogActivity";
                intent.putExtra("taskId", Guid.parse(notificationInfo.get(0).s1));
                intent.putExtra("refresh", true);

            }
            // If either the stored password or the access token is empty, a tap opens the sign-in
            // screen instead of the chosen activity.
            intent.setClassName(
                    context,
                    TextUtils.isEmpty(LoginConfiguration.getPassword(context)) || TextUtils.isEmpty((DirectoryConfiguration.getAccessToken(context))) ? "com.collaboration.activity.SignInActivity"
                            : activityName);

            // The PendingIntent to launch our activity if the user selects this
            // notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            ticketText.toString();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so only the newest task id is delivered. The text reads, e.g., 您有3条未读消息
            // followed by the ticket text, and setAutoCancel removes the notification when it is
            // tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIconResource)
                            .setContentTitle(context.getResources().getString(appNameResource))// 设置通知标题
                            .setContentText("您有" + number + "条未读消息" + "  " + ticketText)// 设置通知内容
                            .setTicker(ticketText)// 第一次提示消息的时候显示在通知栏上
                            .setDefaults(Notification.DEFAULT_ALL)// 使用用户默认的声音、闪灯和振动设置
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 0 is reused, so each new notification replaces the previous one
            // instead of stacking.
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    public static void showNotifications(ArrayList<NotificationInfo> notificationInfo, Context context,
                                         int appNameResource, int smallIconResource) {
        // Posts fixed sample text in an expanded big-text style, with no content intent. It also
        // uses id 0, so it replaces any notification shown by showNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.Builder mBuilder =
                builder.setSmallIcon(smallIconResource)
                        .setContentTitle(context.getResources().getString(appNameResource))
                        .setContentText("content text")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().
                                bigText("big text\nbig text\nbig text\nbig text\nbig text\n" +
                                        "big text\nbig text\nbig text\nbig text\nbig text\n" +
                                        "big text\nbig text\nbig text\n"));
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(0, mBuilder.build());
    }

    public static void clearNotificaiton(Context content) {
        NotificationManager mNotificationManager =
                (NotificationManager) content.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only id 0.
        mNotificationManager.cancelAll();
    }
}
