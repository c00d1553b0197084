/*
 * Stores past (inactive) votes in the "quiz_history" table and fetches pages of them from the
 * server. updateInactiveVoteList starts one background fetch at a time, gated by a static thread
 * field shared by all instances. It passes the since and max ids and the limit straight to the web
 * service. The result reaches the handler packed the same way as in VoteBiz. insertVoteList,
 * clearInactiveVoteList and getFirstInactiveVote work only on the local table.
 */
package cn.pelriza.peanut.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.List;

public class VoteHistoryBiz {

	private static HTTPRequestThread thread = null;
	private Context context;

	public VoteHistoryBiz(Context context) {
		this.context = context;
	}

	public synchronized void updateInactiveVoteList(Handler handler,
			Integer sinceId, Integer maxId, Integer limit) {
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler, sinceId, maxId,
					limit);
			thread.start();
		}
	}

	public synchronized boolean insertVoteList(SQLiteDatabase db,
			List<Vote> voteList) {
		try {
			// All inserts share one transaction. If any insert or mapping throws,
			// setTransactionSuccessful is skipped, and endTransaction in finally rolls back the
			// whole batch.
			db.beginTransaction();
			for (Vote vote : voteList) {
				ContentValues values = ObjectUtils.objectToContentValues(vote);
				db.insert("quiz_history", null, values);
			}
			db.setTransactionSuccessful();
			// An empty list commits nothing and still returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}

	}

	public synchronized void clearInactiveVoteList(SQLiteDatabase db) {
		try {
			db.delete("quiz_history", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Vote getFirstInactiveVote(SQLiteDatabase db) {
		Vote vote = null;
		// Orders by vote_id ascending and limits the query to one row, so this yields the lowest
		// stored id.
		Cursor cursor = db.query("quiz_history", null, null, null, null, null,
				"vote_id ASC", "1");

		// Returns null when the table is empty or when mapping the row fails.
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			try {
				vote = (Vote) ObjectUtils.dbRecordToObject(cursor, Vote.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		return vote;
	}

	class HTTPRequestThread extends WebThread {
		Integer sinceId;
		Integer maxId;
		Integer limit;

		public HTTPRequestThread(Context context, Handler handler,
				Integer sinceId, Integer maxId, Integer limit) {
			super(context, handler);
			this.sinceId = sinceId;
			this.maxId = maxId;
			this.limit = limit;
		}

		@Override
		public void runing() {
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			boolean authenticate;
			try {
				authenticate = checkTokenHasUpdate();
				if (authenticate) {
					List<Vote> voteList = webService.getInactiveVoteList(
							UserStatus.token, this.sinceId, this.maxId,
							this.limit);
					// A null list and a failed token check both end as 107.
					if (voteList == null) {
						// not any vote now
						endMessage.what = 107;
					} else {
						Bundle data = new Bundle();
						int length = voteList.size();
						// For example, two votes are stored under "0" and "1", with list_length 2.
						for (int i = 0; i < length; i++) {
							data.putSerializable(String.valueOf(i),
									voteList.get(i));
						}
						data.putInt("list_length", voteList.size());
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
			// Releases the gate so the next page request can start.
			VoteHistoryBiz.thread = null;
		}// end runing method
	}// end Thread

}
