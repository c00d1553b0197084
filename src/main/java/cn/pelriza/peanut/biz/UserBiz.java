/*
 * Runs the user-account network calls (profile fetch, login, token check, icon download,
 * device-token upload) on background threads, and clears local user data and notifications when
 * someone logs in. Most request threads report through the caller's Handler: what=1 when they
 * start, then a result code when they finish (2 success, 3 network failure, 107 not authenticated
 * or no data, 0 any other error, or the WebServiceException's own error id). One static thread
 * field is shared by every UserBiz instance and gates four of the request methods. While such a
 * request runs, further gated calls are ignored without any reply, and each gated thread clears
 * the field as its last step.
 */
package cn.pelriza.peanut.biz;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.app.activity.UserInfo;
import cn.pelriza.peanut.bean.User;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.FileUtils;
import cn.pelriza.peanut.utils.InternetUtils;

import org.json.JSONObject;

public class UserBiz {
	private Context context;
	/**
	 * Non-null means a gated request is in flight; it is shared across instances and reset to null
	 * by the thread itself, which is what lets the next request start.
	 */
	private static Thread thread = null;

	public UserBiz(Context context) {
		this.context = context;
	}

	/**
	 * Starts a profile fetch only if no gated request is running; otherwise the call does nothing
	 * and the handler gets no message at all.
	 */
	public synchronized void updateUserInfo(Handler handler) {
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler);
			thread.start();
		}
	}

	/**
	 * Uses the same gate, so a login attempted while, say, a profile fetch is still running is
	 * dropped, and the caller sees neither a begin nor an end message.
	 */
	public synchronized void userLogin(Handler handler, String userName,
			String password) {
		if (thread == null) {
			thread = new LoginHTTPRequestThread(handler, userName, password);
			thread.start();
		}
	}

	public synchronized void checkAndUpdateMobileToken(Handler handler) {
		if (thread == null) {
			thread = new checkAndUpdateMobileTokenHTTPRequestThread(context,
					handler);
			thread.start();
		}
	}

	/**
	 * Not gated: the local variable hides the static field, so each call starts its own thread and
	 * several uploads may overlap; failures are only printed.
	 */
	public void SendIphoneDeviceToken(String apnToken) {
		Thread thread = new SendIphoneDeviceTokenThread(apnToken);
		thread.start();
	}

	/**
	 * 当用户登入的时候执行的回调
	 * 
	 * @param hasChange
	 *            用户是否切换过账号
	 */
	public void changeUser(boolean hasChange) {
		// 删除用户信息
		if (hasChange) {
			// Only on an account switch: remove the cached profile and icon files, then run the
			// helper's onUpgrade directly on an opened database and close it.
			FileUtils.deleteFile(UserInfo.USERINFO_CONFIG);
			FileUtils.deleteFile(UserInfo.USERICON_CONFIG);
			MySQLhelper helper = new MySQLhelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			helper.onUpgrade(db, 0, 1);
			db.close();
		}
		// 清除消息通知栏
		NotificationManager mService = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are cancelled on every login, whether or not the account changed.
		mService.cancel(Constants.ENQUETE_NOTIFICATION);
		mService.cancel(Constants.VOTE_NOTIFICATION);
		mService.cancel(Constants.NOTICE_NOTIFICATION);
	}

	/**
	 * Shares the gate with the other requests, so an icon download is skipped while a login or
	 * profile fetch is running.
	 */
	public void loadUserIcon(Handler handler, String icon) {
		if(thread == null) {
			thread = new LoadIconHTTPRequestThread(icon, handler);
			thread.start();
		}
	}

	class HTTPRequestThread extends WebThread {
		public HTTPRequestThread(Context context, Handler handler) {
			super(context, handler);
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void runing() {
			// This thread builds its own begin and end messages locally rather than using the ones
			// inherited from WebThread.
			Message beginMessage = new Message();
			Message endMessage = new Message();
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			boolean authenticate;
			try {
				// A failed token check and a null profile both end as 107, so the receiver cannot
				// tell them apart.
				authenticate = checkTokenHasUpdate();
				if (authenticate) {
					User userInfo = webService
							.getPanelistProfile(UserStatus.token);
					if (userInfo == null) {
						endMessage.what = 107;
					} else {
						Bundle data = new Bundle();
						// The profile travels to the handler as a Serializable under the key
						// "user".
						data.putSerializable("user", userInfo);
						endMessage.setData(data);
						endMessage.what = 2;
					}
				} else {
					endMessage.what = 107;
				}

			} catch (WebServiceException e) {
				endMessage.what = e.getErrorId();
			} catch (NetWorkException e) {
				e.printStackTrace();
				// 网络错误
				endMessage.what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				endMessage.what = 0;
			}
			if (handler != null) {
				handler.sendMessage(endMessage);
			}
			// Frees the gate; without this, no later gated request in any UserBiz could start.
			UserBiz.thread = null;
		}// end runing method
	}// end Thread

	class SendIphoneDeviceTokenThread extends Thread {
		String apnToken;

		public SendIphoneDeviceTokenThread(String apnToken) {
			super();
			this.apnToken = apnToken;
		}

		@Override
		public void run() {
			WebService webService = new WebService(context);
			try {
				webService.SendIphoneDeviceToken(apnToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class LoginHTTPRequestThread extends Thread {
		Handler handler;
		String userName;
		String password;

		public LoginHTTPRequestThread(Handler handler, String userName,
				String password) {
			super();
			this.handler = handler;
			this.userName = userName;
			this.password = password;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			WebService webService = new WebService(context);
			Message beginMessage = new Message();
			Message endMessage = new Message();
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			try {
				JSONObject result = webService.loginBy91wenwen(userName, password);
				if (result != null) {
					Bundle data = new Bundle();
					// getString throws if the reply lacks "id" or "mobile_token"; that reaches the
					// generic catch and is reported as 0, the same code as a null reply.
					data.putString("panelist_id", result.getString("id"));
					data.putString("mobile_token", result.getString("mobile_token"));
					endMessage.setData(data);
					endMessage.what = 2;
				} else {
					endMessage.what = 0;
				}
			} catch (WebServiceException e) {
				e.printStackTrace();
				endMessage.what = e.getErrorId();
			} catch (NetWorkException e) {
				e.printStackTrace();
				// 网络错误
				endMessage.what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				endMessage.what = 0;
			}
			if (handler != null) {
				handler.sendMessage(endMessage);
			}
			UserBiz.thread = null;
		}// end runing method
	}

	class checkAndUpdateMobileTokenHTTPRequestThread extends WebThread {
		public checkAndUpdateMobileTokenHTTPRequestThread(Context context,
				Handler handler) {
			super(context, handler);
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void runing() {
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			try {
				boolean authenticate = checkTokenHasUpdate();
				if (authenticate) {
					endMessage.what = 2;
				} else {
					endMessage.what = 107;
				}
			} catch (WebServiceException e) {
				e.printStackTrace();
				endMessage.what = e.getErrorId();
			} catch (NetWorkException e) {
				e.printStackTrace();
				// 网络错误
				endMessage.what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				endMessage.what = 0;
			}
			if (handler != null) {
				handler.sendMessage(endMessage);
			}
			UserBiz.thread = null;
		}// end runing method
	}// end Thread

	class LoadIconHTTPRequestThread extends Thread {
		private String icon;
		private Handler handler;
		
		LoadIconHTTPRequestThread(String icon, Handler handler){
			this.icon = icon;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// Only a successful download is reported, with what=1, and handler is used without a
			// null check, so it must be non-null. A failed download sends nothing.
			boolean result = InternetUtils.downloadIcon(icon, UserInfo.USERICON_CONFIG);
			if(result) {
				//需要通知到
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			UserBiz.thread = null;
		}
	}

}
