/*
 * Checks how the biz classes bring local tables in line with a list the server sent, using one
 * writable database per test. Rows present locally and in the new list are updated and keep isnew
 * 0. Rows only in the new list are inserted with the flag given as the last argument and are
 * returned. Rows missing from the new list are deleted. Vote history keeps every inserted page and
 * reports the lowest stored vote_id. Points are selected by a yyyyMM month key.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.biz.EnqueteBiz;
import cn.pelriza.peanut.biz.NoticeBiz;
import cn.pelriza.peanut.biz.PointSummaryBiz;
import cn.pelriza.peanut.biz.VoteBiz;
import cn.pelriza.peanut.biz.VoteHistoryBiz;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** How the local tables follow the server's lists. */
public class SyncRulesTest extends PeanutTestSupport {

    /**
     * Opened before and closed after each test. Every biz call and column() in the test works on
     * this one connection.
     */
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        db = new MySQLhelper(app).getWritableDatabase();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T bean(Class<T> type, Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (T) ObjectUtils.jsonToObject(json, type);
    }

    /**
     * Joins the first column of every row with a trailing ';', e.g. two rows give "b2:0;d:1;". No
     * rows give an empty string.
     */
    private String column(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            values.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        return values.toString();
    }

    @Test
    public void savingAListUpdatesKeptRowsInsertsNewOnesFlaggedAndDeletesTheRest() throws Exception {
        EnqueteBiz enquete = new EnqueteBiz(app);
        // Rows are matched on id together with answer_type. In the second save, id 1 with
        // answer_type 2 is updated to "b2" and keeps isnew 0, and id 3 is inserted with isnew 1
        // and returned. Id 1 with answer_type 1 and id 2 are absent, so they are deleted.
        enquete.saveEnqueteList(db, Arrays.asList(bean(Survey.class, "id", 1, "answer_type", 1, "title", "a"),
                bean(Survey.class, "id", 1, "answer_type", 2, "title", "b"),
                bean(Survey.class, "id", 2, "answer_type", 1, "title", "c")), 0);
        List<Survey> added = enquete.saveEnqueteList(db, Arrays.asList(
                bean(Survey.class, "id", 1, "answer_type", 2, "title", "b2"),
                bean(Survey.class, "id", 3, "answer_type", 1, "title", "d")), 1);
        assertEquals(1, added.size());
        assertEquals("d", added.get(0).getTitle());
        assertEquals("b2:0;d:1;", column("SELECT title || ':' || isnew FROM survey ORDER BY id"));

        VoteBiz vote = new VoteBiz(app);
        vote.saveActiveVoteList(db, Arrays.asList(bean(Vote.class, "vote_id", 1, "title", "a"),
                bean(Vote.class, "vote_id", 2, "title", "b")), 0);
        // Votes follow the same rule keyed on vote_id. Only vote 3 is new, so both the returned
        // list and getNewVoteSize give 1.
        assertEquals(1, vote.saveActiveVoteList(db, Arrays.asList(bean(Vote.class, "vote_id", 2, "title", "b2"),
                bean(Vote.class, "vote_id", 3, "title", "c")), 1).size());
        assertEquals("b2:0;c:1;", column("SELECT title || ':' || isnew FROM quiz ORDER BY vote_id"));
        assertEquals(1, vote.getNewVoteSize(db));

        NoticeBiz notice = new NoticeBiz(app);
        notice.saveNoticeList(db, Arrays.asList(bean(Notice.class, "notice_id", 1, "title", "a"),
                bean(Notice.class, "notice_id", 2, "title", "b")), 0);
        assertEquals(1, notice.saveNoticeList(db, Arrays.asList(bean(Notice.class, "notice_id", 2, "title", "b2"),
                bean(Notice.class, "notice_id", 3, "title", "c")), 1).size());
        assertEquals("b2:0;c:1;", column("SELECT title || ':' || isnew FROM notice ORDER BY notice_id"));
    }

    @Test
    public void historyPagesContinueBelowTheOldestStoredVote() throws Exception {
        VoteHistoryBiz history = new VoteHistoryBiz(app);
        // An empty history table yields null rather than a vote.
        assertNull(history.getFirstInactiveVote(db));
        history.insertVoteList(db, Arrays.asList(bean(Vote.class, "vote_id", 30, "title", "a"),
                bean(Vote.class, "vote_id", 12, "title", "b"), bean(Vote.class, "vote_id", 25, "title", "c")));
        // Among the inserted ids 30, 12 and 25 the lowest is 12. That is where the next history
        // page continues.
        assertEquals(12, history.getFirstInactiveVote(db).getVote_id());
        history.clearInactiveVoteList(db);
        assertNull(history.getFirstInactiveVote(db));
    }

    @Test
    public void pointsAreReadByMonth() throws Exception {
        // Only the row at the very first second of the requested month matches the key. The row
        // one second earlier and the row in the same month a year before are both excluded.
        db.execSQL("INSERT INTO point_summary (point_id, exec_comment, add_point_value, exec_time) VALUES "
                + "(1, 'a', 5, '2026-11-30 23:59:59'), (2, 'b', 6, '2026-12-01 00:00:00'), (3, 'c', 7, '2025-12-05 10:00:00')");
        List<PointSummary> december = new PointSummaryBiz(app).getPointSummaryByMonth(db, "202612");
        assertEquals(1, december.size());
        assertEquals(6, december.get(0).getAdd_point_value());
    }
}
