/*
 * Fires the repeating alarms scheduled for the survey, vote and notice auto-update receivers and
 * checks what each does for panelist 1001. Each saves the server's rows flagged isnew and posts a
 * notification whose number is their count. Its intent reopens Home on the matching tab with
 * CLEAR_TOP set. A second firing of each with nothing new posts nothing, and opening each tab
 * clears the isnew flags. The second test covers a rejected token, a logged-out state and a
 * missing network, where nothing is saved and nothing is notified.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.receiver.EnqueteAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.NoticeAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.VoteAutoUpdateReceiver;
import cn.pelriza.peanut.bean.UserStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class ReceiverTest extends PeanutTestSupport {

    /** receiver, notification id, tab, table, rows the panel has for 1001 */
    private static final Object[][] RECEIVERS = {
            { EnqueteAutoUpdateReceiver.class, 1, 0, "survey", 5 },
            { VoteAutoUpdateReceiver.class, 3, 1, "quiz", 3 },
            { NoticeAutoUpdateReceiver.class, 2, 2, "notice", 3 } };

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm PeanutApplication scheduled for the receiver goes off. */
    private void fire(Class<?> receiver) {
        // Alarms are matched by the receiver class named in each PendingIntent's saved intent, and
        // every match is fired. The looper is then idled and the receivers' request threads are
        // awaited, so the assertions see finished work.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
        waitForWorkers();
    }

    @Test
    public void eachReceiverSavesTheNewRowsAndNotifiesTheirCountOnce() {
        signIn("1001");
        for (Object[] r : RECEIVERS) {
            fire((Class<?>) r[0]);
            Notification notification = notifications().getNotification((Integer) r[1]);
            assertEquals(r[4], notification.number);
            assertEquals(r[4], countRows((String) r[3], "isnew = 1"));
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(Home.class.getName(), open.getComponent().getClassName());
            assertEquals(r[2], open.getIntExtra("tab", -1));
            // The flags are masked so the check passes whatever other flags the intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        for (Object[] r : RECEIVERS) {
            fire((Class<?>) r[0]);
            assertNull(notifications().getNotification((Integer) r[1]));
        }

        // Visiting each tab must reset that table's isnew flags to zero.
        Home home = startHome();
        for (Object[] r : RECEIVERS) {
            screen(home, (Integer) r[2]);
            assertEquals(0, countRows((String) r[3], "isnew = 1"));
        }
        assertEquals(0, notifications().size());
    }

    @Test
    public void aRejectedTokenLogsOutAndNothingIsFetchedLoggedOutOrOffline() {
        // A token the server never issued, with the flags set as if logged in, makes the vote
        // receiver's request fail and clear authenticate.
        UserStatus.token = "token-the-panel-never-issued";
        UserStatus.authenticate = true;
        UserStatus.hasCheckToken = true;
        fire(VoteAutoUpdateReceiver.class);
        assertFalse(UserStatus.authenticate);

        // This firing happens while logged out. The notice firing then happens logged in but with
        // no active network. Neither may save new rows or post a notification.
        fire(EnqueteAutoUpdateReceiver.class);
        signIn("1001");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fire(NoticeAutoUpdateReceiver.class);
        assertEquals(0, countRows("survey", "isnew = 1") + countRows("notice", "isnew = 1"));
        assertEquals(0, notifications().size());
    }
}
