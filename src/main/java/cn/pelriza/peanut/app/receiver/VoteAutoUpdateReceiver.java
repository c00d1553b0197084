/*
 * Refreshes quick-answer votes in the background: if the device is online and
 * UserStatus.authenticate holds, each broadcast has VoteBiz fetch the active vote list and report
 * to activeRefreshHandle. For a success message with items, the handler rebuilds the votes from
 * the bundle, saves them, and posts a status-bar notification if saving returns new entries. An
 * invalid-token message clears authentication so later broadcasts do not fetch. onReceive keeps
 * the Context that the handler and notification code rely on.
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
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.biz.VoteBiz;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.InternetUtils;

import java.util.ArrayList;
import java.util.List;

public class VoteAutoUpdateReceiver extends BroadcastReceiver {
	private MySQLhelper helper;
	private SQLiteDatabase db;
	private Context context;

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (InternetUtils.hasInternet(context) && UserStatus.authenticate) {
			VoteBiz vote = new VoteBiz(context);
			vote.updateActiveVoteList(activeRefreshHandle);
		}
	}

	private void showNoticeForNewVote(int newNoticeCount) {

		NotificationManager mService = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 创建通知对象
		Notification mNotification = new Notification(R.drawable.vote_ico,
				"快速问答通知", System// 状态栏信息
						.currentTimeMillis());// 状态栏显示时间

		// 实例化一个intent
		Intent notifyIntent = new Intent(context, Home.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", Constants.VOTE_TAG);
		bundle.putInt("notification_id", Constants.VOTE_NOTIFICATION);
		
		notifyIntent.putExtras(bundle);		
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The data carries the notification id so Intent.filterEquals separates this Intent from
		// ones with other ids; extras are not part of that check, and with flags 0 a matching
		// existing PendingIntent would keep its older extras.
		notifyIntent.setData(Uri.parse(Constants.VOTE_NOTIFICATION + ""));
		
		// 创建PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, 0);

		// 设置通知显示内容
		mNotification.setLatestEventInfo(context, "您有新的快速问答通知", newNoticeCount
				+ "条", contentIntent);
		
		//发送通知请求
		mNotification.number = newNoticeCount;
		mNotification.tickerText = "新快速问答通知" + newNoticeCount + "条";
		mNotification.defaults = Notification.DEFAULT_SOUND;
		mService.notify(Constants.VOTE_NOTIFICATION, mNotification);
	}

	/**
	 * Created with no Looper argument, it runs on the Looper of the thread that builds the
	 * receiver.
	 */
	Handler activeRefreshHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// 列表获取成功
			case 2:
				Bundle bundle = msg.getData();
				int listLength = bundle.getInt("list_length");
				
				if(listLength > 0){
					// The database is opened before the list is rebuilt and stays open until
					// saving and counting are done.
					helper = new MySQLhelper(context);
					db = helper.getReadableDatabase();

					List<Vote> voteList = null;
					try
					{
						voteList = new ArrayList<Vote>();
						for (int i = 0; i < listLength; i++)
						{
							// Votes are read from keys "0" up to list_length - 1, so list_length 3
							// gives "0", "1" and "2".
							Vote vote = (Vote) bundle.getSerializable(String.valueOf(i));
							voteList.add(vote);
						}
						
					}
					catch (Exception e)
					{
						// Votes added before the exception remain in voteList and are still saved.
						e.printStackTrace();
					}

					VoteBiz vote = new VoteBiz(context);
					List<Vote> list = vote.saveActiveVoteList(db, voteList, 1);
					
					if (list.size() > 0){
						// The notified count is read from the database by getNewVoteSize, not
						// taken from this batch.
						int newVoteCount = vote.getNewVoteSize(db);
						showNoticeForNewVote(newVoteCount);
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
