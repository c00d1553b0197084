/*
 * Covers the app's start and navigation through Home's four tabs. At start, each of the three
 * auto-update receivers already has an hourly repeating alarm. A saved login file is read back
 * into UserStatus when Index starts. A "tab" extra delivered through newIntent switches tabs and
 * resets that tab's group to its first screen. The tab badge shows the count passed to
 * updateTabCount. Back on a child screen returns to the group's first screen, while on the first
 * screen it asks before finishing.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.EnqueteList;
import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Index;
import cn.pelriza.peanut.app.activity.More;
import cn.pelriza.peanut.app.activity.NoticeList;
import cn.pelriza.peanut.app.activity.UserInfo;
import cn.pelriza.peanut.app.activity.VoteList;
import cn.pelriza.peanut.app.receiver.EnqueteAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.NoticeAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.VoteAutoUpdateReceiver;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.FileUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import peanutstub.panel.PanelServer;

public class StartTest extends PeanutTestSupport {

    @Test
    public void startSchedulesTheRefreshAlarmsRestoresTheLoginAndOpensFourTabs() throws Exception {
        // Only alarms scheduled by the application itself exist here, since no activity has
        // started yet. Each must repeat every 60 minutes.
        Set<String> receivers = new HashSet<String>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(new HashSet<String>(Arrays.asList(EnqueteAutoUpdateReceiver.class.getName(),
                VoteAutoUpdateReceiver.class.getName(), NoticeAutoUpdateReceiver.class.getName())), receivers);

        String token = PanelServer.issueToken("1002");
        // The saved login stores every flag as a JSON string. Index has to parse them into
        // UserStatus, including innerUser false, which differs from the defaults set before each
        // test.
        FileUtils.writeFileContent(Index.USERSTATUS_CONFIG, "{\"token\":\"" + token
                + "\",\"panelistId\":\"1002\",\"hasCheckToken\":\"true\",\"authenticate\":\"true\",\"innerUser\":\"false\"}");
        Home home = startHome();

        assertEquals(token, UserStatus.token);
        assertEquals("1002", UserStatus.panelistId);
        assertTrue(UserStatus.authenticate);
        assertFalse(UserStatus.innerUser);
        assertEquals(4, home.getTabWidget().getTabCount());
        Class<?>[] firstScreens = { EnqueteList.class, VoteList.class, NoticeList.class, More.class };
        for (int tab = 0; tab < 4; tab++) {
            // Each tab shows its own first screen in the order survey, vote, notice, more.
            assertEquals(firstScreens[tab], screen(home, tab).getClass());
        }
    }

    @Test
    public void theTabExtraShowsItsTabsFirstScreenAndTheBadgeFollowsTheCount() {
        Home home = startHome();
        More more = screen(home, 3);
        ((ListView) more.findViewById(R.id.setting_list)).performItemClick(null, 0, 0);
        ActivityGroup group = (ActivityGroup) more.getParent();
        assertEquals(UserInfo.class, group.getCurrentActivity().getClass());
        // Leaving tab 3 keeps UserInfo on top of that tab's group, so the next step has something
        // to clear.
        screen(home, 0);

        // A tab extra of 3 with CLEAR_TOP must select tab 3 and drop UserInfo, leaving More as the
        // group's current screen.
        homeController.newIntent(new Intent(app, Home.class).putExtra("tab", 3).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertEquals(3, home.getTabHost().getCurrentTab());
        assertEquals(More.class, group.getCurrentActivity().getClass());

        View tab = home.getTabWidget().getChildTabViewAt(2);
        // A count of 5 shows "5" and makes the badge visible. A count of 0 hides the badge with
        // GONE instead of showing "0".
        home.updateTabCount(2, 5);
        assertEquals("5", ((TextView) tab.findViewById(R.id.message_num)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.message_num_view).getVisibility());
        home.updateTabCount(2, 0);
        assertEquals(View.GONE, tab.findViewById(R.id.message_num_view).getVisibility());
    }

    @Test
    public void backOnAChildReturnsToTheFirstScreenAndOnTheFirstAsksBeforeLeaving() {
        Home home = startHome();
        More more = screen(home, 3);
        ((ListView) more.findViewById(R.id.setting_list)).performItemClick(null, 1, 1);
        ActivityGroup group = (ActivityGroup) more.getParent();
        // Back on the child opened from row 1 returns the group to More.
        group.getCurrentActivity().onBackPressed();
        assertEquals(More.class, group.getCurrentActivity().getClass());

        // Back on More shows the app_exit confirmation. Negative keeps the group running, and only
        // positive on a second back starts finishing it.
        more.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_exit), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(group.isFinishing());
        more.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(group.isFinishing());
    }
}
