/*
 * Drives the questionnaire list inside Home through Robolectric. Cached rows from the survey table
 * appear first, and a signed-in resume replaces them with the server's five rows and sets the tab
 * badge. A row tap runs the header animation, and the refresh button sends a logged-out user to
 * Login or toasts when offline.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.EnqueteList;
import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Login;
import cn.pelriza.peanut.dao.MySQLhelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnqueteListTest extends PeanutTestSupport {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCachedRowsThenTheServersWithTheUnansweredCountOnTheTab() {
        Home home = startHome();
        EnqueteList list = screen(home, 0);
        SQLiteDatabase db = new MySQLhelper(list).getWritableDatabase();
        db.execSQL("INSERT INTO survey (id, answer_type, title, answer_status, point, isnew) VALUES (7, 1, '缓存的问卷', 0, 3, 1)");
        db.close();
        // Pausing and resuming Home makes the list reload, here from the single cached row.
        homeController.pause().resume();
        ListView rows = (ListView) list.findViewById(R.id.enquete_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("缓存的问卷", text(rows.getAdapter().getView(0, null, rows), R.id.title));

        signIn("1001");
        homeController.pause().resume();
        // Server results arrive asynchronously, so the test polls until the adapter holds all five
        // rows.
        waitUntil(() -> rows.getAdapter().getCount() == 5);

        ListAdapter adapter = rows.getAdapter();
        View answered = adapter.getView(1, null, rows);
        assertEquals("智能手机使用情况调查", text(answered, R.id.title));
        assertEquals(app.getString(R.string.answered), text(answered, R.id.answer_status));
        assertEquals("20", text(answered, R.id.point));
        // send_date is formatted yy/MM/dd, and this survey is dated two days back, so the expected
        // text is built from the current time minus 2 × 86400000 ms.
        assertEquals(new SimpleDateFormat("yy/MM/dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L)),
                text(answered, R.id.send_date));
        assertEquals(app.getString(R.string.no_answer_period), text(adapter.getView(3, null, rows), R.id.answer_period));
        // Passing row 1's view as convertView for row 0 checks that a recycled view drops its
        // answered label.
        assertEquals("", text(adapter.getView(0, answered, rows), R.id.answer_status));

        db = new MySQLhelper(list).getReadableDatabase();
        // Five rows remain, matching the server's list, so the cached row was not kept as a sixth.
        assertEquals(5, db.query("survey", null, null, null, null, null, null).getCount());
        db.close();
        View tab = home.getTabWidget().getChildTabViewAt(0);
        // The badge shows the unanswered count, 4 of the 5, and is visible because the count is
        // above zero.
        assertEquals("4", text(tab, R.id.message_num));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.message_num_view).getVisibility());
    }

    @Test
    public void tappingARowPlaysTheWarning() {
        signIn("1001");
        EnqueteList list = screen(startHome(), 0);
        ListView rows = (ListView) list.findViewById(R.id.enquete_list);
        waitUntil(() -> rows.getAdapter().getCount() == 5);
        View header = list.findViewById(R.id.list_header);

        rows.performItemClick(null, 0, 0);
        // The header is enabled while the warning plays and disabled again once it stops, and the
        // two waits bracket that span.
        waitUntil(header::isEnabled);
        AnimationDrawable warning = (AnimationDrawable) ((StateListDrawable) header.getBackground()).getCurrent();
        assertTrue(warning.isRunning());
        waitUntil(() -> !header.isEnabled());
        assertFalse(warning.isRunning());
    }

    @Test
    public void loggedOutTheRefreshOpensLoginAndOfflineItSaysSo() {
        EnqueteList list = screen(startHome(), 0);
        View refresh = list.findViewById(R.id.refresh_button);
        refresh.performClick();
        // With no signed-in user, refresh opens Login instead of fetching.
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next refresh toast that no connection is available.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        refresh.performClick();
        assertEquals(app.getString(R.string.networkConnectionNotAvailable), ShadowToast.getTextOfLatestToast());
    }
}
