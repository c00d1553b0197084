/*
 * Preference screen that turns three auto-update preferences into repeating alarms. Each change
 * listener cancels or reschedules RTC_WAKEUP alarms that broadcast BC_ACTION to the enquete,
 * notice or vote receivers, depending on the selected items and the interval in minutes. The
 * listeners pass the new value to openAlarm because the stored preference still holds the old
 * value while onPreferenceChange runs. A listener returns false when scheduling throws, so the
 * change is rejected and not stored.
 */
package cn.pelriza.peanut.app.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.receiver.EnqueteAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.NoticeAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.VoteAutoUpdateReceiver;
import cn.pelriza.peanut.utils.ArrayUtils;
import cn.pelriza.peanut.utils.Config;
import cn.pelriza.peanut.widget.MutiSelectListPreference;

public class Setting extends PreferenceActivity {
	/**
	 * The same action is set when scheduling and when cancelling. This makes closeAlarm's
	 * PendingIntents match the scheduled ones.
	 */
	public final static String BC_ACTION = "cn.pelriza.peanut.app.action.BC_ACTION";

	CheckBoxPreference autoNotice;
	MutiSelectListPreference autoNoticeItem;
	ListPreference autoNoticeSeparate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		autoNotice = (CheckBoxPreference) findPreference("auto_notice");
		autoNoticeItem = (MutiSelectListPreference) findPreference("auto_notice_item");
		autoNoticeSeparate = (ListPreference) findPreference("auto_notice_separate");

		autoNotice.setOnPreferenceChangeListener(isNoticeChangeListener);
		autoNoticeItem.setOnPreferenceChangeListener(noticeItemChangeListener);
		autoNoticeSeparate
				.setOnPreferenceChangeListener(noticeSeparateChangeListener);
	}

	private Preference.OnPreferenceChangeListener isNoticeChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			try {
				// newValue is the checkbox's Boolean, so checking schedules alarms from the stored
				// items and interval, and unchecking cancels all three.
				if (newValue.equals(true))
					openAlarm(preference, null, null);
				else
					closeAlarm();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener noticeItemChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
				// Cancelling first clears alarms for items that were just deselected; openAlarm
				// then schedules only the items still selected.
				closeAlarm();
				openAlarm(preference, newValue.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener noticeSeparateChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
				closeAlarm();
				openAlarm(preference, null, newValue.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	};

	/**
	 * 打开自动刷新
	 * 
	 * @param preference
	 */
	private void openAlarm(Preference preference, String _item, String _separate) {

		String items = _item;

		if (items == null)
			items = preference.getSharedPreferences().getString("auto_notice_item", "");

		Log.d("in openAlarm", items);
		// A non-numeric interval throws NumberFormatException here; the calling listener catches
		// it and rejects the change.
		float separate = Float
				.valueOf(_separate == null ? preference.getSharedPreferences()
						.getString("auto_notice_separate", Config.DEFAULT_UPDATE_SEPARATE) : _separate);
		Log.d("in openAlarm", String.valueOf(separate));
		String[] itemArray = items.split(",");

		// Splitting an empty string gives one empty element, so this passes; no alarm is set,
		// though, because no item matches.
		if (itemArray.length != 0 && !(separate <= 0)) {

			Log.d("", "in openAlarm");

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// With an interval of "30", the delay is 30 * 60 * 1000 = 1,800,000 ms; the same value
			// is both the first delay and the repeat period.
			long firsttime = System.currentTimeMillis() + (long) (separate * 60 * 1000);

			PendingIntent sender;

			// 执行问卷
			if (ArrayUtils.inarray(itemArray, "enquete")) {
				Intent intent = new Intent(this,
						EnqueteAutoUpdateReceiver.class);
				intent.setAction(BC_ACTION);
				// Request code 0 with the same component and action yields an equal PendingIntent
				// on each call, so setRepeating replaces an existing alarm rather than adding
				// another.
				sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				am.setRepeating(AlarmManager.RTC_WAKEUP, firsttime,
						(long) (separate * 60 * 1000), sender);
			}
			// 通知
			if (ArrayUtils.inarray(itemArray, "notice")) {
				Intent intent = new Intent(this,
						NoticeAutoUpdateReceiver.class);
				intent.setAction(BC_ACTION);
				sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				am.setRepeating(AlarmManager.RTC_WAKEUP, firsttime,
						(long) (separate * 60 * 1000), sender);
			}
			// 有奖投票
			if (ArrayUtils.inarray(itemArray, "vote")) {
				Intent intent = new Intent(this, VoteAutoUpdateReceiver.class);
				intent.setAction(BC_ACTION);
				sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				am.setRepeating(AlarmManager.RTC_WAKEUP, firsttime,
						(long) (separate * 60 * 1000), sender);
			}
		}
	}

	/**
	 * Cancels all three receivers' alarms whether or not they were scheduled; each PendingIntent
	 * is built exactly as in openAlarm so that AlarmManager.cancel matches it.
	 */
	private void closeAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		Intent intent1 = new Intent(this, EnqueteAutoUpdateReceiver.class);
		intent1.setAction(BC_ACTION);
		PendingIntent sender1 = PendingIntent.getBroadcast(this, 0, intent1, 0);
		am.cancel(sender1);

		Intent intent2 = new Intent(this, NoticeAutoUpdateReceiver.class);
		intent2.setAction(BC_ACTION);
		PendingIntent sender2 = PendingIntent.getBroadcast(this, 0, intent2, 0);
		am.cancel(sender2);

		Intent intent3 = new Intent(this, VoteAutoUpdateReceiver.class);
		intent3.setAction(BC_ACTION);
		PendingIntent sender3 = PendingIntent.getBroadcast(this, 0, intent3, 0);
		am.cancel(sender3);
	}

}
