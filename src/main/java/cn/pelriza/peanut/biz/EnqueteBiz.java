/*
 * Keeps the local survey table in line with the server and reads survey counts and lists from it.
 * updateEnqueteList starts a background fetch that reports to a Handler: what=1 at the start, then
 * an end message carrying the surveys. The receiver then calls saveEnqueteList, which deletes,
 * updates or inserts rows and returns the surveys it added. getShowList clears the isnew flags and
 * the survey notification once the list is shown.
 */
package cn.pelriza.peanut.biz;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * アンケートの操作をマネージする
 * </p>
 * 
 */
public class EnqueteBiz {

	/**
	 * Used to reach the NotificationManager and handed to each fetch thread.
	 */
	private Context context;

	/**
	 * Static, so it is shared by every EnqueteBiz instance; it is non-null while a fetch runs and
	 * is reset to null at the end of runing.
	 */
	private static Thread thread = null;

	/**
	 * コンストラクター
	 * 
	 * @param context
	 */
	public EnqueteBiz(Context context) {
		this.context = context;
	}

	/**
	 * アンケートリストを取得する
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @return List&lt;Survey&gt;
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private List<Survey> getAll(SQLiteDatabase db) throws IllegalAccessException,
			InstantiationException {
		List<Survey> enqueteList = new ArrayList<Survey>();
		// Passing null columns, selection and order returns every row in the table's own order.
		// Each row is mapped to a Survey by ObjectUtils.
		Cursor cursor = db.query("survey", null, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Survey survey = (Survey) ObjectUtils.dbRecordToObject(
					cursor, Survey.class);
			enqueteList.add(survey);
			cursor.moveToNext();
		}
		cursor.close();
		return enqueteList;
	}

	/**
	 * 未回答のアンケート数を取得する
	 * 
	 * @see Cursor#getCount()
	 * @param db
	 *            SQLiteDatabase
	 * @return 未回答のアンケート数を取得する
	 */
	public int getUnAnswerCount(SQLiteDatabase db) {
		// Counts rows whose answer_status is 0, using the cursor's row count.
		Cursor cursor = db.query("survey", null,
				"answer_status = 0", null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * アンケートリストを取得し、新着フラグをクリアする
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @return List&lt;Survey&gt;
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public List<Survey> getShowList(SQLiteDatabase db)
			throws IllegalAccessException, InstantiationException {
		// The list is read before isnew is cleared. The survey notification is cancelled even when
		// no row was flagged new.
		List<Survey> enqueteList = getAll(db);
		ContentValues contentValues = new ContentValues();
		contentValues.put("isnew", 0);
		db.update("survey", contentValues, "isnew = 1", null);

		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(Constants.ENQUETE_NOTIFICATION);
		return enqueteList;
	}

	/**
	 * アンケートをデーターベースから削除する
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param survey
	 *            Survey
	 * @return boolean 削除成功否
	 */
	public boolean deleteEnquete(SQLiteDatabase db, Survey survey) {

		try {
			// Rows are matched on the same id and answer_type pair that Survey.equals compares.
			String whereClause = "id = ? "
				+ "AND " + "answer_type = ?";
			String[] whereArgs = {survey.getId()+"", survey.getAnswer_type()+""};
			db.delete("survey", whereClause, whereArgs);
			// True means no exception was thrown, not that a row was removed; the count returned
			// by delete is ignored.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// 特に処理しなくてよい
		}
		return false;
	}

	/**
	 * アンケートをデーターベースで更新する
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param survey
	 *            Survey
	 * @return boolean 更新成功否
	 */
	public boolean updateEnquete(SQLiteDatabase db, Survey survey) {
		try {
			ContentValues contentValues = ObjectUtils.objectToContentValues(survey);
			String whereClause = "id = ? "
				+ "AND " + "answer_type = ?";
			String[] whereArgs = {survey.getId()+"", survey.getAnswer_type()+""};
			// As with delete, true does not mean that any row matched.
			db.update("survey", contentValues, whereClause, whereArgs);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * アンケートをデーターベースに追加する
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param survey
	 *            Survey
	 * @param isnew
	 *            新着フラグ
	 * @return boolean 追加成功否
	 */
	public boolean insertEnquete(SQLiteDatabase db, Survey survey, int isnew) {
		try {
			ContentValues contentValues = ObjectUtils.objectToContentValues(survey);
			// isnew is put after the object is converted, so this value replaces any isnew key
			// already in the ContentValues.
			contentValues.put("isnew", isnew);
			db.insert("survey", null, contentValues);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * <p>
	 * サーバーからアンケートを取得する（threadは一時だけ一個）
	 * </P>
	 * 
	 * @param handler
	 *            Handler
	 */
	public synchronized void updateEnqueteList(Handler handler) {
		// While a fetch runs, a new call is ignored, handler included, and that handler gets no
		// messages from the running fetch.
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler);
			thread.start();
		}
	}

	/**
	 * 
	 * <p>
	 * アンケートすべてをdbに保存する
	 * <p>
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param enqueteList
	 *            List<Survey>
	 * @param isnew
	 *            int
	 * @return List&lt;Survey&gt; 新しく追加したアンケート
	 */
	public synchronized List<Survey> saveEnqueteList(
			SQLiteDatabase db, List<Survey> enqueteList,
			int isnew) {
		// Example: the table holds A and B and the server sends B and C. A is deleted, B is
		// updated, and C is inserted with the given isnew and returned.
		List<Survey> newEnqueteList = new ArrayList<Survey>();
		List<Survey> currentEnqueteList = null;
		try {
			// If reading fails, nothing is saved and no survey counts as new.
			currentEnqueteList = getAll(db);
		} catch (Exception e1) {
			e1.printStackTrace();
			return newEnqueteList;
		}
		// 既存アンケートのdelete
		for (Survey enqueteVo : currentEnqueteList) {
			// contains uses Survey.equals, so a survey whose answer_type changed counts as removed
			// and is then inserted again as new.
			if (!enqueteList.contains(enqueteVo)) {
				deleteEnquete(db, enqueteVo);
			}
		}

		for (Survey enquete : enqueteList) {
			if (currentEnqueteList.contains(enquete)) {
				// 既存アンケートの更新
				updateEnquete(db, enquete);
			} else {
				// 新アンケートの追加
				insertEnquete(db, enquete, isnew);
				// 新アンケートの必要記録
				newEnqueteList.add(enquete);
			}
		}
		return newEnqueteList;
	}
	
	/**
	 * Counts rows still flagged isnew=1; getShowList resets them to 0.
	 */
	public int getNewEnqueteSize(SQLiteDatabase db) {
		Cursor cursor = db.query("survey", null, "isnew=1",
				null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}


	/**
	 * 
	 * <p>
	 * サーバーからアンケートを取得するクラス
	 * </p>
	 * 
	 */
	class HTTPRequestThread extends WebThread {

		/**
		 * コンストラクター
		 * 
		 * @param context
		 *            Context
		 * @param handler
		 *            Handler
		 */
		public HTTPRequestThread(Context context, Handler handler) {
			super(context, handler);
		}

		/**
		 * Replaces the handler that receives the remaining begin and end messages of this run.
		 */
		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		/**
		 * 実行
		 */
		@Override
		public void runing() {
			// beginMessage and endMessage are inherited fields. The begin message (what=1) goes
			// out before any network call.
			if (handler != null) {
				this.beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			try {

				// 認証済み
				if (checkTokenHasUpdate()) {
					// The list is fetched only if checkTokenHasUpdate succeeds, and the request
					// uses the shared UserStatus.token.
					List<Survey> enqueteList = webService.getEnqueteList(UserStatus.token);
					if (enqueteList != null) {
						Bundle bundle = new Bundle();
						// Each survey is stored under its index as a string key, together with
						// "list_length"; three surveys give the keys "0", "1" and "2" with
						// list_length 3.
						for (int i = 0, size = enqueteList.size(); i < size; i++) {
							Survey survey = enqueteList.get(i);
							bundle.putSerializable(String.valueOf(i), survey);
						}
						bundle.putInt("list_length", enqueteList.size());
						endMessage.setData(bundle);
						// End codes are 2 for success, 107 for a failed token check or a null
						// list, the exception's error id for WebServiceException, 3 for a network
						// failure and 0 for anything else.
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
			// The thread is cleared only after the end message is sent, so updateEnqueteList can
			// start a new fetch only after that point.
			thread = null;
		}

	}

}
