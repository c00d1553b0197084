/*
 * Fetches point history from the server month by month with paging values and reads locally stored
 * point entries for a given month. updatePointSummaryList starts one background thread that sends
 * what=1 and then an end message carrying the entries keyed by index. getPointSummaryByMonth
 * queries the point_summary table by the year and month of exec_time.
 */
package cn.pelriza.peanut.biz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class PointSummaryBiz {

	private Context context;

	/**
	 * Static, so a single fetch runs at a time across all instances; it is reset to null when the
	 * run ends.
	 */
	private static HTTPRequestThread thread = null;

	/**
	 * コンストラクター
	 * 
	 * @param context
	 */
	public PointSummaryBiz(Context context) {
		this.context = context;
	}


	/**
	 *
	 * <p>
	 * HTTPリクエストを作り
	 * </p>
	 *
	 * @param handler Handler
	 * @param yyyymm month
	 * @param sinceId
	 * @param maxId
	 * @param limit
	 */
	public synchronized void updatePointSummaryList(Handler handler, String yyyymm, 
			Integer sinceId, Integer maxId, Integer limit) {
		// While a fetch runs, this call is ignored along with its handler, month and paging
		// values.
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler, yyyymm, sinceId, maxId, limit);
			thread.start();
		}
	}
	
	/**
	 * 
	 * <p>
	 * データベースから月ごとのポイントスーマリーを取得
	 * </p>
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param yyyymm
	 *            String
	 * @return List&lt;PointSummary&gt;
	 */
	public List<PointSummary> getPointSummaryByMonth(SQLiteDatabase db, String yyyymm) {
		List<PointSummary> pointSummaryList = new ArrayList<PointSummary>();
		
		// strftime formats exec_time as four-digit year plus two-digit month, so yyyymm must use
		// that form; for example, an entry in March matches "YYYY03" for its year.
		Cursor c = db.query("point_summary", null,
				"strftime(\"%Y%m\",exec_time)=?", new String[]{yyyymm},
				null, null, null);
		
		c.moveToFirst();
		
		// If mapping a row throws, the loop stops and the entries mapped so far are still
		// returned; the cursor is closed in both cases.
		try {
			while (!c.isAfterLast()) {
				PointSummary pointSummaryVo = (PointSummary) ObjectUtils
				.dbRecordToObject(c, PointSummary.class);
				pointSummaryList.add(pointSummaryVo);
				c.moveToNext();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		c.close();
		return pointSummaryList;
		
	}

	/**
	 * 
	 * <P>
	 * long time thread で httpリクエストを処理する
	 * </P>
	 * 
	 */
	class HTTPRequestThread extends WebThread {

		/**
		 * The month and paging values are passed unchanged to getPointHistoryList; they may be
		 * null.
		 */
		String yyyymm;
		
		Integer sinceId;
		
		Integer maxId;
		
		Integer limit;
		
		/**
		 * コンストラクター
		 * 
		 * @param context context
		 * @param handler
		 *            Handler
		 */
		public HTTPRequestThread(Context context, Handler handler,
			String yyyymm, Integer sinceId, Integer maxId, Integer limit) {
			super(context, handler);
			this.yyyymm = yyyymm;
			this.sinceId = sinceId;
			this.maxId = maxId;
			this.limit = limit;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		/**
		 * 実行
		 */
		@Override
		public void runing() {
			
			// Uses fresh local messages rather than the inherited ones.
			Message beginMessage = new Message();
			Message endMessage = new Message();
			
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}

			try {

				// 認証済み
				if (checkTokenHasUpdate()) {

					List<PointSummary> pointSummaryList = webService
					.getPointHistoryList(UserStatus.token, yyyymm, sinceId, maxId, limit);
					// A null list is reported as 107, the same code as a failed token check.
					if (pointSummaryList != null) {
						Bundle bundle = new Bundle();
						for (int i = 0, size = pointSummaryList.size(); i < size; i++) {
							PointSummary mPointSummary = pointSummaryList.get(i);
							bundle.putSerializable(String.valueOf(i), mPointSummary);
						}
						bundle.putInt("list_length", pointSummaryList.size());
						endMessage.setData(bundle);
						endMessage.what = 2;
					} else {
						endMessage.what = 107;
					}
					// 認証失敗
				} else {
					endMessage.what = 107;
				}
			} catch (WebServiceException e) {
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

			// Clearing the slot after the end message lets the next updatePointSummaryList call
			// start a new fetch.
			thread  = null;
		}
	}

}
