/*
 * Walks the point record screen, opened from row 1 of the More tab's setting list, through the
 * current month and the three before it. A row dated a year back is inserted locally first. After
 * the first load the table holds exactly the three rows the server sends for this month, so that
 * old row does not survive. Pre steps back one month per click and is disabled on the oldest
 * month. Nex is disabled on the current month.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.More;
import cn.pelriza.peanut.app.activity.PointRecord;
import cn.pelriza.peanut.dao.MySQLhelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class PointRecordTest extends PeanutTestSupport {

    @Test
    public void fourMonthsAreBrowsedWithinTheirBoundsEachRefreshedFromTheServer() {
        signIn("1001");
        More more = screen(startHome(), 3);
        SQLiteDatabase db = new MySQLhelper(more).getWritableDatabase();
        db.execSQL("INSERT INTO point_summary (point_id, exec_comment, add_point_value, exec_time) VALUES (1, '一年前', 5, datetime('now', '-1 year'))");
        db.close();

        ((ListView) more.findViewById(R.id.setting_list)).performItemClick(null, 1, 1);
        PointRecord record = (PointRecord) ((ActivityGroup) more.getParent()).getCurrentActivity();
        ListView rows = (ListView) record.findViewById(R.id.point_record_list);
        View refresh = record.findViewById(R.id.refresh_button);
        View pre = record.findViewById(R.id.pre_button);
        View nex = record.findViewById(R.id.nex_button);
        // Both conditions are polled because rows arrive from a worker thread and refresh stays
        // disabled until that request ends.
        waitUntil(() -> refresh.isEnabled() && rows.getAdapter().getCount() == 3);
        assertEquals(3, countRows("point_summary", null));
        assertTrue(pre.isEnabled());
        assertFalse(nex.isEnabled());

        // Index 0 is the current month and indexes 1 to 3 are the months going back. Each pre
        // click loads the next index, and the four months together leave 3+2+3+2 = 10 local rows.
        int[] rowsPerMonth = { 3, 2, 3, 2 };
        for (int back = 1; back <= 3; back++) {
            pre.performClick();
            int expected = rowsPerMonth[back];
            waitUntil(() -> refresh.isEnabled() && rows.getAdapter().getCount() == expected);
        }
        // The title must show the month three back from now in the same pattern, e.g. a run in May
        // expects February of that year.
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.MONTH, -3);
        assertEquals(new SimpleDateFormat("yyyy年MM月").format(oldest.getTime()),
                ((TextView) record.findViewById(R.id.title_text)).getText().toString());
        assertFalse(pre.isEnabled());
        assertEquals(10, countRows("point_summary", null));

        // One step forward from the oldest month reaches two months back, with three rows, where
        // both directions are open.
        nex.performClick();
        waitUntil(() -> refresh.isEnabled() && rows.getAdapter().getCount() == 3);
        assertTrue(pre.isEnabled() && nex.isEnabled());
    }
}
