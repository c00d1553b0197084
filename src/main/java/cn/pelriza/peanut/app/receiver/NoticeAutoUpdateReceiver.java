/*
 * Refreshes notices in the background: when a broadcast arrives with a network connection and
 * UserStatus.authenticate set, NoticeBiz fetches the list and reports to refreshHandle. A success
 * message makes the handler rebuild the notices from the bundle, save them, and post a status-bar
 * notification if saving returns new entries. An invalid-token message clears authentication, so
 * later broadcasts skip fetching. The Context kept by onReceive is what the handler and the
 * notification builder use later.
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
import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.NoticeBiz;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.InternetUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeAutoUpdateReceiver extends BroadcastReceiver {
	private MySQLhelper helper;
	private SQLiteDatabase db;
	private Context context;

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (InternetUtils.hasInternet(context) && UserStatus.authenticate) {
			NoticeBiz notice = new NoticeBiz(context);
			notice.updateNoticeList(refreshHandle);
		}
	}

	private void showNoticeForNewNotice(int newNoticeCount) {

		NotificationManager mService = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 创建通知对象
		Notification mNotification = new Notification(R.drawable.notice_ico,
				"消息通知", System// 状态栏信息
						.currentTimeMillis());// 状态栏显示时间

		// 实例化一个intent
		Intent notifyIntent = new Intent(context, Home.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", Constants.NOTICE_TAG);
		bundle.putInt("notification_id", Constants.NOTICE_NOTIFICATION);
		
		notifyIntent.putExtras(bundle);		
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the notification id as data makes this Intent differ under Intent.filterEquals
		// from ones with other ids; because extras are not compared and flags are 0, an equal
		// existing PendingIntent would otherwise be reused with its earlier extras.
		notifyIntent.setData(Uri.parse(Constants.NOTICE_NOTIFICATION + ""));
		
		// 创建PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, 0);

		// 设置通知显示内容
		mNotification.setLatestEventInfo(context, "您有新的消息通知", newNoticeCount
				+ "条", contentIntent);
		
		//发送通知请求
		mNotification.number = newNoticeCount;
		mNotification.tickerText = "新问消息知" + newNoticeCount + "条";
		mNotification.defaults = Notification.DEFAULT_SOUND;
		mService.notify(Constants.NOTICE_NOTIFICATION, mNotification);
	}

	/**
	 * The no-argument constructor binds this handler to the Looper of the thread constructing the
	 * receiver, where the success and invalid-token messages are handled.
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
					List<Notice> noticeList = new ArrayList<Notice>();
					
					for (int i = 0; i < listLength; i++)
					{
						// Each notice sits under its index as a string key, so list_length 2 means
						// keys "0" and "1".
						Notice notice = (Notice) bundle.getSerializable(String.valueOf(i));
						noticeList.add(notice);
					}
					

				helper = new MySQLhelper(context);
				db = helper.getReadableDatabase();

				// 保存更新列表并返回新增列表
				NoticeBiz notice = new NoticeBiz(context);
				List<Notice> list = notice.saveNoticeList(db, noticeList, 1);
				
				if (list.size() > 0){
					// The number shown comes from getNewNoticeSize on the database rather than
					// from this batch's size.
					int newNoticeCount = notice.getNewNoticeSize(db);
					showNoticeForNewNotice(newNoticeCount);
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
