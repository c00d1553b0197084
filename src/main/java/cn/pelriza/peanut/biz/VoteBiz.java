/*
 * Keeps the local "quiz" table in step with the server's list of active votes and answers counting
 * queries against it. updateActiveVoteList fetches that list on a background thread and hands the
 * votes to the caller's Handler. saveActiveVoteList takes such a list and deletes, updates or
 * inserts rows, returning only the votes it inserted. Rows carry an isnew flag that insertVote
 * sets and getShowList clears, cancelling the vote notification at the same time. As in UserBiz, a
 * static thread field shared by all instances lets only one fetch run at a time.
 */
package cn.pelriza.peanut.biz;

import android.app.NotificationManager;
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
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class VoteBiz {

	/**
	 * Gate for updateActiveVoteList; non-null while a fetch runs, and reset by the thread when it
	 * finishes.
	 */
	private static HTTPRequestThread thread = null;
	private Context context;

	public VoteBiz(Context context) {
		this.context = context;
	}

	public synchronized void updateActiveVoteList(Handler handler) {
		if (thread == null) {
			thread = new HTTPRequestThread(context, handler);
			thread.start();
		}
	}

	private List<Vote> getAll(SQLiteDatabase db) throws IllegalAccessException,
			InstantiationException {
		List<Vote> voteList = new ArrayList<Vote>();

		// All columns with no filter or ordering, so the list follows the table's natural row
		// order; ObjectUtils maps each row onto a Vote.
		Cursor cursor = db.query("quiz", null, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Vote vote = (Vote) ObjectUtils.dbRecordToObject(cursor, Vote.class);
			voteList.add(vote);
			cursor.moveToNext();
		}
		cursor.close();
		return voteList;
	}

	/**
	 * Counts votes still unanswered, meaning rows whose answer_status is 0.
	 */
	public int getUnAnswerCount(SQLiteDatabase db) {
		Cursor cursor = db.query("quiz", null, "answer_status = 0", null, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public List<Vote> getShowList(SQLiteDatabase db)
			throws IllegalAccessException, InstantiationException {
		// Read before the isnew reset below, so the returned objects hold the row values from
		// before that update.
		List<Vote> voteList = getAll(db);

		// update all vote to isnew = 0;
		ContentValues values = new ContentValues();
		values.put("isnew", 0);
		db.update("quiz", values, "isnew = 1", null);

		// cancel the new vote notification
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.VOTE_NOTIFICATION);

		return voteList;
	}

	/**
	 * Example: stored votes 1, 2, 3 and network votes 2, 3, 4. Vote 1 is deleted, 2 and 3 are
	 * updated, and 4 is inserted with the given isnew and is the only one returned.
	 */
	public synchronized List<Vote> saveActiveVoteList(SQLiteDatabase db,
			List<Vote> voteList, int isnew) {
		List<Vote> newVoteList = new ArrayList<Vote>();
		List<Vote> currentVoteList = null;
		try {
			currentVoteList = this.getAll(db);

		} catch (Exception e) {
			e.printStackTrace();
			// If the local table cannot be read, nothing is changed and an empty list is returned,
			// so no vote counts as new.
			return newVoteList;
		}
		// delete the vote does not appear in network vote list
		for (Vote vote : currentVoteList) {
			// Membership is decided by Vote.equals; voteList must not be null, since contains is
			// called on it.
			if (!voteList.contains(vote))
				this.deleteVote(db, vote);
		}
		// update or insert
		for (Vote vote : voteList) {
			if (currentVoteList.contains(vote)) {
				this.updateVote(db, vote);
			} else {
				this.insertVote(db, vote, isnew);
				newVoteList.add(vote);
			}
		}

		return newVoteList;
	}

	public int getNewVoteSize(SQLiteDatabase db) {
		Cursor cursor = db.query("quiz", null, "isnew=1", null, null, null,
				null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public boolean deleteVote(SQLiteDatabase db, Vote vote) {
		boolean flag = false;
		try {
			// The id becomes a String selection argument. A true result only means no exception
			// was thrown, even if no row matched.
			db.delete("quiz", "vote_id = ?", new String[] { vote.getVote_id()
					+ "" });
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public boolean updateVote(SQLiteDatabase db, Vote vote) {
		boolean flag = false;
		try {
			ContentValues values = ObjectUtils.objectToContentValues(vote);
			// Every mapped field of the vote is written over the row with the same vote_id; the
			// isnew column is not added here.
			db.update("quiz", values, "vote_id = ?",
					new String[] { vote.getVote_id() + "" });
			flag = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	public boolean insertVote(SQLiteDatabase db, Vote vote, int isnew) {
		boolean flag = false;
		try {

			ContentValues values = ObjectUtils.objectToContentValues(vote);
			values.put("isnew", isnew);
			// SQLiteDatabase.insert reports failure through its return value, which is not checked
			// here. flag is therefore true whenever no exception escapes.
			db.insert("quiz", "", values);
			flag = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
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
			if (handler != null) {
				beginMessage.what = 1;
				handler.sendMessage(beginMessage);
			}
			boolean authenticate;
			try {
				authenticate = checkTokenHasUpdate();
				if (authenticate) {
					List<Vote> voteList = webService
							.getActiveVoteList(UserStatus.token);
					// A null list and a failed token check both end as 4.
					if (voteList == null) {
						// not any vote now
						endMessage.what = 4;
					} else {
						Bundle data = new Bundle();
						// Votes are packed under their index as keys; for example, three votes go
						// under "0", "1" and "2", with list_length 3.
						int length = voteList.size();
						for (int i = 0; i < length; i++) {
							data.putSerializable(String.valueOf(i),
									voteList.get(i));
						}
						data.putInt("list_length", voteList.size());
						endMessage.setData(data);
						endMessage.what = 2;
					}
				} else {
					endMessage.what = 4;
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
			// Releases the gate so the next updateActiveVoteList call can start a fetch.
			VoteBiz.thread = null;
		}// end runing method
	}// end Thread

}
