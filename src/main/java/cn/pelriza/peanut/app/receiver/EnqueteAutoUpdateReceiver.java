/*
 * Refreshes surveys in the background: each broadcast, when there is a network connection and
 * UserStatus.authenticate is set, has EnqueteBiz fetch the list and report to refreshHandle. On a
 * success message the handler rebuilds the surveys from the message bundle, saves them, and posts
 * a status-bar notification if saving returns any new entries. On an invalid-token message it
 * clears authentication, so later broadcasts skip the fetch. onReceive stores the Context that the
 * handler and the notification use afterwards.
 */
package cn.pelriza.peanut.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.EnqueteBiz;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.InternetUtils;

import java.util.ArrayList;
import java.util.List;

public class EnqueteAutoUpdateReceiver extends BroadcastReceiver {
	private MySQLhelper helper;
	private SQLiteDatabase db;
	private Context context;

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (InternetUtils.hasInternet(context) && UserStatus.authenticate) {
			EnqueteBiz enquete = new EnqueteBiz(context);
			enquete.updateEnqueteList(refreshHandle);
		}
	}

	private void showNoticeForNewEnquete(int newNoticeCount) {

		NotificationManager mService = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 创建通知对象
		Notification mNotification = new Notification(R.drawable.survey_ico,
				"问卷通知" + newNoticeCount + "条", System// 状态栏信息
						.currentTimeMillis());// 状态栏显示时间

		// 实例化一个intent
		Intent notifyIntent = new Intent(context, Home.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", Constants.ENQUETE_TAG);
		bundle.putInt("notification_id", Constants.ENQUETE_NOTIFICATION);
		
		notifyIntent.putExtras(bundle);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The data is derived from the notification id so that Intent.filterEquals distinguishes
		// this Intent from ones built with other ids; extras are ignored in that comparison, and
		// with flags 0 an equal PendingIntent that already exists would be returned with its old
		// extras.
		notifyIntent.setData(Uri.parse(Constants.ENQUETE_NOTIFICATION + ""));
		
		// 创建PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, 0);

		// 设置通知显示内容
		mNotification.setLatestEventInfo(context, "您有新的问卷通知", newNoticeCount
				+ "条", contentIntent);
		
		//发送通知请求
		mNotification.number = newNoticeCount;
		mNotification.tickerText = "新问卷通知" + newNoticeCount + "条";
		mNotification.defaults = Notification.DEFAULT_SOUND;
		mService.notify(Constants.ENQUETE_NOTIFICATION, mNotification);
	}
	
	/**
	 * Built with the no-argument constructor, so it handles messages on the Looper of the thread
	 * that creates the receiver.
	 */
	Handler refreshHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what){
			// 列表获取成功
			case 2:
				Bundle bundle = msg.getData();
				int listLength = bundle.getInt("list_length");
				// 只处理有新消息
				if(listLength > 0){
				List<Survey> enqueteList = null;
				try
				{
					enqueteList = new ArrayList<Survey>();
					
					for (int i = 0; i < listLength; i++)
					{
						// Items arrive under keys "0" to list_length - 1; for list_length 3 they
						// are "0", "1" and "2".
						Survey survey = (Survey) bundle.getSerializable(String.valueOf(i));
						enqueteList.add(survey);
					}
					
				}
				catch (Exception ex)
				{
					// Items read before a failure stay in the list and are still saved.
					ex.printStackTrace();
				}

				helper = new MySQLhelper(context);
				db = helper.getReadableDatabase();

				// 保存更新列表并返回新增列表
				EnqueteBiz enquete = new EnqueteBiz(context);
				List<Survey> list = enquete.saveEnqueteList(db, enqueteList, 1);
				
				if (list.size() > 0){
					// The notified count is what getNewEnqueteSize reads from the database, not
					// the size of this batch.
					int newEnqueteCount = enquete.getNewEnqueteSize(db);
					showNoticeForNewEnquete(newEnqueteCount);
				}

				db.close();
				}
				break;

			// Token失效
			case 107:
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				break;

			}

			super.handleMessage(msg);
		}
	};
}
