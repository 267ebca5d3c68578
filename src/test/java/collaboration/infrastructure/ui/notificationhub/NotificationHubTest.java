/*
 * Drives NotificationService and QueryNotificationBroadcastReceiver against StubServer for one
 * client installation id. Creating the service schedules a repeating alarm. The service's poll
 * fetches the notification queued for the installation, shows it and acknowledges it. The alarm's
 * saved intent, handed to the receiver, makes it open the hub connection, which the server sees as
 * the installation going online.
 */
package collaboration.infrastructure.ui.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.common.Guid;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.UUID;

import collaboration.infrastructure.R;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

/** The collaboration notification hub, its poll and acknowledgement, and the receiver's hub socket. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHubTest {
    @Test
    public void pollsShowsAcknowledgesAndConnects() {
        StubServer server = StubServer.shared();
        SignedIn.as(2, "王五");
        Context context = RuntimeEnvironment.getApplication();
        UUID installation = UUID.randomUUID();
        // Storing the id in DirectoryConfiguration ties the server's queued notification to this
        // client.
        DirectoryConfiguration.setClientInstallationId(context, Guid.parse(installation.toString()));
        // The count given here shows up in the notification text as 3 unread messages.
        server.hubNotify(installation, "新任务", 3, UUID.randomUUID());

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeating interval is 30 minutes: 30 × 60 × 1000 = 1 800 000 ms.
        assertEquals(30 * 60 * 1000, alarm.interval);

        // the hourly poll: the hub's notification is shown, then acknowledged
        service.getNotification(context, R.string.app_name, android.R.drawable.stat_notify_chat);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both conditions are awaited together: the server's pending count drops to zero on
        // acknowledgement, and exactly one notification is posted.
        Wait.until(() -> server.hubPending(installation) == 0 && shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("您有3条未读消息  新任务", shadowOf(shown).getContentText().toString());

        // the 30-minute alarm: the receiver opens the hub socket of this installation
        DirectoryConfiguration.setDefaultAndroidApnService(context, server.root() + "api");
        // The APN service base now points at the server, and the receiver is given the alarm's
        // saved intent as if the alarm had fired.
        new QueryNotificationBroadcastReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        Wait.until(() -> server.online(installation));
    }
}
