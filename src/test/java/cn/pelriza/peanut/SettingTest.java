/*
 * Opens the Setting screen from row 2 of the More tab and checks that every preference change
 * cancels the refresh alarms and reschedules them to match. Turning auto notice off removes all
 * three alarms and disables the item and interval rows, so tapping those opens no dialog. Choosing
 * items in the multi-choice dialog leaves only the chosen receiver's alarm. Picking an interval
 * changes the repeat period of the alarms that remain.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import cn.pelriza.peanut.app.activity.More;
import cn.pelriza.peanut.app.activity.Setting;
import cn.pelriza.peanut.app.receiver.VoteAutoUpdateReceiver;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingTest extends PeanutTestSupport {

    /**
     * Row positions of the three preferences in the Setting list view, used by tap.
     */
    private static final int AUTO_NOTICE = 0, ITEMS = 1, INTERVAL = 2;

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void tap(Setting setting, int row) {
        setting.getListView().performItemClick(null, row, row);
    }

    @Test
    public void eachChangeCancelsAndReschedulesTheRefreshAlarms() {
        More more = screen(startHome(), 3);
        ((ListView) more.findViewById(R.id.setting_list)).performItemClick(null, 2, 2);
        // Setting is started as its own activity instead of inside the More tab's group, so it is
        // built from the intent More started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
        // The three alarms come from the application's start, before any change is made.
        assertEquals(3, alarms().size());

        tap(setting, AUTO_NOTICE);
        assertEquals(0, alarms().size());
        assertFalse(setting.findPreference("auto_notice_item").isEnabled());
        assertFalse(setting.findPreference("auto_notice_separate").isEnabled());
        tap(setting, ITEMS);
        tap(setting, INTERVAL);
        idle();
        // A disabled preference opens no dialog, so no alert exists at this point.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, alarms().size());
        tap(setting, AUTO_NOTICE);
        assertEquals(3, alarms().size());

        tap(setting, ITEMS);
        idle();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        // These two clicks toggle rows 0 and 2 of the item list. After confirming, the stored
        // value is "vote", and only VoteAutoUpdateReceiver keeps an alarm.
        items.getListView().performItemClick(null, 0, 0);
        items.getListView().performItemClick(null, 2, 2);
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("vote", PreferenceManager.getDefaultSharedPreferences(app).getString("auto_notice_item", null));
        assertEquals(1, alarms().size());
        assertEquals(VoteAutoUpdateReceiver.class.getName(),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());

        tap(setting, INTERVAL);
        idle();
        // A single tap on row 1 of the interval list applies it without a confirm button, setting
        // the remaining alarm to a 30-minute period, i.e. 1,800,000 ms.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, alarms().size());
        assertEquals(30 * 60 * 1000, alarms().get(0).getIntervalMs());
    }
}
