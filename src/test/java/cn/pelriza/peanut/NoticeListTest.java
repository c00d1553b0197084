/*
 * Drives the notice tab as panelist 1001 against the seeded panel server, which serves three
 * notices. Each test starts from openNotices. It then acts through row clicks or through the row
 * context menu, whose confirmation dialog deleteRow returns. A delete is checked in three places:
 * the list adapter, the local notice table and the server's own list, fetched with the same token.
 * The last test interleaves deletes made through a second WebService with the screen's own refresh
 * and delete.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.NoticeDetail;
import cn.pelriza.peanut.app.activity.NoticeList;
import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.WebService;
import cn.pelriza.peanut.dao.MySQLhelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeListTest extends PeanutTestSupport {

    /**
     * The adapter is filled from a worker thread that posts to the main looper, so the count is
     * polled until it reaches three. Reading it straight after the tab switch could see an empty
     * list.
     */
    private NoticeList openNotices() {
        signIn("1001");
        NoticeList list = screen(startHome(), 2);
        waitUntil(() -> ((ListView) list.findViewById(R.id.notice_list)).getAdapter().getCount() == 3);
        return list;
    }

    /** The context menu's delete on a row; returns its confirmation dialog. */
    private static AlertDialog deleteRow(NoticeList list, int position) {
        // onContextItemSelected reads the chosen row only from getMenuInfo, so this item supplies
        // menu info carrying position as both the position and the id. That stands in for a real
        // long-press on the row.
        list.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        // The delete handler must show its dialog before returning, or this picks up an older
        // dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNoticeOpensItsDetailInTheGroupAndBackReturnsToTheList() {
        NoticeList list = openNotices();
        ActivityGroup group = (ActivityGroup) list.getParent();

        ((ListView) list.findViewById(R.id.notice_list)).performItemClick(null, 1, 1);
        NoticeDetail detail = (NoticeDetail) group.getCurrentActivity();
        assertEquals("积分兑换活动开始", ((TextView) detail.findViewById(R.id.notice_title)).getText().toString());
        assertEquals("本月积分兑换礼品种类增加，欢迎参加。", ((TextView) detail.findViewById(R.id.notice_content)).getText().toString());

        // Back on the detail has to put NoticeList back as the group's current screen instead of
        // finishing the group.
        detail.onBackPressed();
        assertEquals(NoticeList.class, group.getCurrentActivity().getClass());
    }

    @Test
    public void aConfirmedDeleteRemovesTheNoticeFromTheServerAndTheList() throws Exception {
        NoticeList list = openNotices();
        ListView rows = (ListView) list.findViewById(R.id.notice_list);

        // Confirming only starts the request, and the row leaves the adapter when the worker's
        // result reaches the main looper. That is why the count 2 is polled rather than asserted.
        deleteRow(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows.getAdapter().getCount() == 2);

        // The helper is opened on the activity's context and closed before the server call, so no
        // database handle outlives the check.
        SQLiteDatabase db = new MySQLhelper(list).getReadableDatabase();
        assertEquals(2, db.query("notice", null, null, null, null, null, null).getCount());
        db.close();
        List<Notice> onServer = new WebService(list).getNoticeList(UserStatus.token);
        assertEquals(2, onServer.size());
        // Neither of the two remaining notices, locally or on the server, may carry the title of
        // the row that was deleted.
        for (int i = 0; i < 2; i++) {
            assertFalse("系统维护通知".equals(((Notice) rows.getAdapter().getItem(i)).getTitle()));
            assertFalse("系统维护通知".equals(onServer.get(i).getTitle()));
        }
    }

    @Test
    public void aDeleteKeepsToItsNoticeWhenARefreshChangesTheListAndARefusedOneFreesRefresh() throws Exception {
        NoticeList list = openNotices();
        ListView rows = (ListView) list.findViewById(R.id.notice_list);
        View refresh = list.findViewById(R.id.refresh_button);
        WebService otherDevice = new WebService(list);
        Notice third = (Notice) rows.getAdapter().getItem(2);

        // The dialog is opened for row 1 while the list still has three rows. Then another client
        // removes row 0 and a refresh shrinks the list to two. The confirm must still delete the
        // notice first picked at row 1, so only the third notice is left, e.g. rows A,B,C become
        // B,C and then just C.
        AlertDialog confirm = deleteRow(list, 1);
        otherDevice.deleteNotice(UserStatus.token, (Notice) rows.getAdapter().getItem(0));
        refresh.performClick();
        // The refresh button is disabled while a request runs, so waiting for it to be enabled as
        // well as for the count means the refresh has fully finished.
        waitUntil(() -> rows.getAdapter().getCount() == 2 && refresh.isEnabled());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows.getAdapter().getCount() == 1 && refresh.isEnabled());
        assertEquals(third.getTitle(), ((Notice) rows.getAdapter().getItem(0)).getTitle());
        assertEquals(third.getTitle(), otherDevice.getNoticeList(UserStatus.token).get(0).getTitle());

        // The third notice is removed on the server first, so the app's own delete of it is
        // refused and the result shows the toast "105". Refresh must be enabled again after that
        // failure.
        otherDevice.deleteNotice(UserStatus.token, third);
        deleteRow(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "105".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(refresh.isEnabled());
    }
}
