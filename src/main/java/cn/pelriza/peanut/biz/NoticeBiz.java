/*
 * Keeps the local notice table in line with the server and can ask the server to delete a notice.
 * The list fetch and the delete request each run on a WebThread subclass that reports to a Handler
 * with what=1 at the start and then an end code. Both share one static thread slot, so only one of
 * them runs at a time. saveNoticeList then deletes, updates or inserts rows and returns the
 * notices it added.
 */
package cn.pelriza.peanut.biz;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * <p>
 * お知らせの操作をマネージする
 * </p>
 * 
 */
public class NoticeBiz {

	private Context context;

	/**
	 * Static and shared by the fetch and delete threads, so a delete request is dropped while a
	 * fetch runs, and a fetch is dropped while a delete runs.
	 */
	private static Thread thread = null;

	/**
	 * コンストラクター
	 * 
	 * @param context
	 */
	public NoticeBiz(Context context) {
		this.context = context;
	}

	/**
	 *
	 * <p>
	 * サーバーからお知らせを取得
	 *
	 * @param handler Handler
	 */
	public synchronized void updateNoticeList(Handler handler) {
		// A call made while any notice thread runs is ignored, along with its handler.
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler);
			thread.start();
		}
	}

	/**
	 *
	 * <p>
	 * サーバーから削除フラッグを同期
	 *
	 * @param handler Handler
	 * @param notice notice
	 */
	public synchronized void httpDeleteNotice(Handler handler,Notice notice) {
		// The notice is held by the thread and returned in the end message, so the receiver knows
		// which notice the result is for.
		if (thread == null) {
			thread = new HTTPDeleteRequestThread(context, handler, notice);
			thread.start();
		}
	}

	/**
	 * お知らせリストを全て取得する
	 * 
	 * @param db
	 * @return List&lt;Notice&gt;
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private List<Notice> getAll(SQLiteDatabase db) throws IllegalAccessException,
			InstantiationException {
		List<Notice> noticeList = new ArrayList<Notice>();
		// Rows come back newest first by start_date.
		Cursor c = db.query("notice", null, null,
				null, null, null, "start_date DESC");
		c.moveToFirst();

		while (!c.isAfterLast()) {
			Notice noticeVo = (Notice) ObjectUtils.dbRecordToObject(c,
					Notice.class);
			noticeList.add(noticeVo);
			c.moveToNext();
		}
		c.close();

		return noticeList;
	}

	/**
	 * 
	 * <p>
	 * お知らせリストを取得し、新着フラグをクリアする
	 * </p>
	 * 
	 * @return List&lt;Notice&gt;
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public List<Notice> getShowList(SQLiteDatabase db) throws IllegalAccessException, InstantiationException {
		List<Notice> noticeList = getAll(db);

		ContentValues contentValues = new ContentValues();
		contentValues.put("isnew", 0);
		// The notice notification is cancelled only when at least one row was flagged new, unlike
		// the survey list in EnqueteBiz.
		int count = db.update("notice", contentValues, "isnew = 1", null);
		if(count > 0) {
			((NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(Constants.NOTICE_NOTIFICATION);
		}
		return noticeList;

	}

	/**
	 * 
	 * <p>
	 * noticesを保存
	 * <p>
	 * 
	 * @param db SQLiteDatabase
	 * @param noticeList List<Notice>
	 * @param isnew int
	 * @return List&lt;Notice&gt;
	 */
	public synchronized List<Notice> saveNoticeList(SQLiteDatabase db, List<Notice> noticeList,
			int isnew) {
		// Follows the same steps as saveEnqueteList. contains relies on Notice.equals, while the
		// database rows are matched on notice_id.
		List<Notice> newNoticeList = new ArrayList<Notice>();
		List<Notice> currentNoticeList = null;

		try {
			// A failed read saves nothing and returns no new notices.
			currentNoticeList = getAll(db);
		} catch (Exception e1) {
			e1.printStackTrace();
			return newNoticeList;
		}


		// Local notices that are missing from the server list are deleted first.
		for (Notice noticeVo :  currentNoticeList) {
			if (!noticeList.contains(noticeVo)) {
				deleteNotice(db, noticeVo);
			}
		}

		for (Notice notice : noticeList) {
			if (currentNoticeList.contains(notice)) {
				// 既存お知らせの更新
				updateNotice(db, notice);
			} else {
				// 新お知らせの追加
				insertNotice(db, notice, isnew);
				// 新お知らせの必要記録
				newNoticeList.add(notice);
			}
		}
		return newNoticeList;
	}

	/**
	 * 
	 * 
	 * <p>
	 * 未読のお知らせメッセージ数
	 * </p>
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @return int
	 */
	public int getNewNoticeSize(SQLiteDatabase db) {
		// Counts notices still flagged new; getShowList clears the flags.
		String selection = "isnew=1";
		Cursor cursor = db.query("notice", null, selection, null,
				null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * お知らせを削除
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param notice
	 *            Notice
	 */
	public void deleteNotice(SQLiteDatabase db, Notice notice) {
		// Errors are only printed; the caller gets no result.
		try {
			db.delete("notice", "notice_id"
					+ " = ?", new String[] { notice.getNotice_id() + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * <p>
	 * お知らせを更新
	 * </p>
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param notice
	 *            Notice
	 * @return boolean
	 */
	public boolean updateNotice(SQLiteDatabase db, Notice notice) {
		try {
			ContentValues contentValues = ObjectUtils.objectToContentValues(notice);

			db.update("notice", contentValues, "notice_id"
					+ " = ?", new String[] { notice.getNotice_id() + "" });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 *
	 * <p>
	 * お知らせを追加
	 * </p>
	 *
	 * @param db
	 *            SQLiteDatabase
	 * @param notice
	 *            Notice
	 * @param isnew
	 *            isnew
	 * @return boolean
	 */
	public boolean insertNotice(SQLiteDatabase db, Notice notice, int isnew) {
		// Only IllegalArgumentException and IllegalAccessException are caught here, so any other
		// exception reaches the caller, for example saveNoticeList.
		try {
			ContentValues contentValues = ObjectUtils.objectToContentValues(notice);

			contentValues.put("isnew", isnew);
			db.insert("notice", null, contentValues);
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	class HTTPRequestThread extends WebThread {
		/**
		 * コンストラクター
		 * 
		 * @param context
		 *            Context
		 * @param handler
		 *            Handler
		 */
		public HTTPRequestThread(Context context,
				Handler handler) {
			super(context, handler);
		}

		/**
		 * 実行
		 */
		@Override
		public void runing() {
			// Same flow and codes as the survey fetch: begin what=1, then 2, 107, the service
			// error id, 3 or 0.
			if (handler != null) {
				this.beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			try {
				// 認証済み
				if (checkTokenHasUpdate()) {
					List<Notice> noticeList = webService.getNoticeList(UserStatus.token);
					if (noticeList != null) {
						Bundle bundle = new Bundle();
						for (int i = 0, size = noticeList.size(); i < size; i++) {
							Notice notice = noticeList.get(i);
							// Notices are keyed "0", "1" and so on, with "list_length" holding the
							// count for the receiver.
							bundle.putSerializable(String.valueOf(i), notice);
						}
						bundle.putInt("list_length", noticeList.size());
						endMessage.setData(bundle);
						endMessage.what = 2;
					} else {
						// 認証失敗
						endMessage.what = 107;
					}
					// 認証失敗
				} else {
					endMessage.what = 107;
				}
			} catch (WebServiceException e) {
				// Unlike the other branches, the service error is not printed here.
				endMessage.what = e.getErrorId();
			} catch (NetWorkException e) {
				e.printStackTrace();
				endMessage.what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				endMessage.what = 0;
			}
			if (handler != null) {
				handler.sendMessage(endMessage);
			}
			// The shared slot is freed only after the end message is sent, so either kind of
			// notice request can start after that.
			thread = null;
		}
	}

	/**
	 * 
	 * <p>
	 * 注意：threadは一時だけ一個
	 * </p>
	 * 
	 * @see cn.pelriza.peanut.biz.WebThread
	 */
	class HTTPDeleteRequestThread extends WebThread {

		/**
		 * The notice to delete, sent to the server and echoed back under the "notice" key.
		 */
		Notice notice;

		/**
		 * コンストラクター
		 * 
		 * @param context Context
		 * @param handler Handler
		 * @param notice Notice
		 */
		public HTTPDeleteRequestThread(Context context, Handler handler, Notice notice) {
			super(context, handler);
			this.notice = notice;
		}

		/**
		 * 実行
		 */
		@Override
		public void runing() {
			// This run uses fresh local messages rather than the inherited beginMessage and
			// endMessage.
			Message beginMessage = new Message();
			Message endMessage = new Message();
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			try {
				// 認証済み
				if (checkTokenHasUpdate()) {
					// what is 2 whenever the call returns, even when the server answers false, so
					// the receiver must read the "result" boolean.
					boolean noticeDeletedFlag = webService
							.deleteNotice(UserStatus.token, notice);

					Bundle bundle = new Bundle();
					bundle.putBoolean("result", noticeDeletedFlag);
					bundle.putSerializable("notice", notice);
					endMessage.setData(bundle);

					endMessage.what = 2;
				} else {
					endMessage.what = 107;
				}
			} catch (WebServiceException e) {
				e.printStackTrace();
				endMessage.what = e.getErrorId();
			} catch (NetWorkException e) {
				e.printStackTrace();
				endMessage.what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				endMessage.what = 0;
			}
			if (handler != null) {
				handler.sendMessage(endMessage);
			}
			thread = null;
		}

	}

}
