/*
 * Runs once when the app process starts and, if the auto-notice preference is on, schedules
 * repeating wake-up alarms that broadcast to the enquete, notice and vote receivers. It reads the
 * enabled flag, a comma-separated item list and an interval in minutes from the preferences. Each
 * item named in the list gets its own alarm, and all of them share the same start time and
 * interval.
 */
package cn.pelriza.peanut.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pelriza.peanut.app.activity.Setting;
import cn.pelriza.peanut.app.receiver.EnqueteAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.NoticeAutoUpdateReceiver;
import cn.pelriza.peanut.app.receiver.VoteAutoUpdateReceiver;
import cn.pelriza.peanut.utils.ArrayUtils;
import cn.pelriza.peanut.utils.Config;

public class PeanutApplication extends Application{

	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//如果自动提醒开启，则每隔一定时间执行刷新
		openAlarm();
	}
	
	private void openAlarm(){
		Log.d("peanut", "openAlarm");
		sharedPreferences = this.getSharedPreferences("cn.pelriza.peanut_preferences", Context.MODE_PRIVATE);
		// With no stored value the default is true, so a fresh install schedules alarms.
		boolean isopen = sharedPreferences.getBoolean("auto_notice", true);
		if(!isopen){
			return;
		}
		String itemStr = sharedPreferences.getString("auto_notice_item", "enquete,vote,notice");
		String separateStr = sharedPreferences.getString("auto_notice_separate", Config.DEFAULT_UPDATE_SEPARATE);
		String[] itemArray = itemStr.split(",");
		// The setting is read as minutes; a value that is not a number makes Float.valueOf throw
		// NumberFormatException out of onCreate.
		float separate = Float.valueOf(separateStr);
		// A list made only of commas such as ",," splits to zero items, and a zero or negative
		// interval also skips scheduling.
		if(itemArray.length == 0 || separate <= 0){
			return;
		}
		PendingIntent sender;
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		long firsttime = System.currentTimeMillis();
		if(ArrayUtils.inarray(itemArray, "enquete")){
			Intent intent = new Intent(this, EnqueteAutoUpdateReceiver.class);
			intent.setAction(Setting.BC_ACTION);
			// Request code 0 is shared, but each intent names a different receiver class, so the
			// three PendingIntents stay distinct.
			sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			// The interval is converted from minutes to milliseconds, so "0.5" gives 30000 ms; the
			// first broadcast is due at once.
			am.setRepeating(AlarmManager.RTC_WAKEUP , firsttime, (long)(separate*60*1000), sender);
		}
		if(ArrayUtils.inarray(itemArray, "notice")){
			Intent intent = new Intent(this, NoticeAutoUpdateReceiver.class);
			intent.setAction(Setting.BC_ACTION);
			sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			am.setRepeating(AlarmManager.RTC_WAKEUP , firsttime, (long)(separate*60*1000), sender);
		}
		if(ArrayUtils.inarray(itemArray, "vote")){
			Intent intent = new Intent(this, VoteAutoUpdateReceiver.class);
			intent.setAction(Setting.BC_ACTION);
			sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			am.setRepeating(AlarmManager.RTC_WAKEUP , firsttime, (long)(separate*60*1000), sender);
		}
	}

}
