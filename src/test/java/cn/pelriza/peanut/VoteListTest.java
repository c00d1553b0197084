package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.MyWebView;
import cn.pelriza.peanut.app.activity.VoteList;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.dao.MySQLhelper;

import org.junit.Test;

public class VoteListTest extends PeanutTestSupport {

    private static int count(VoteList list, String table) {
        SQLiteDatabase db = new MySQLhelper(list).getReadableDatabase();
        int count = db.query(table, null, null, null, null, null, null).getCount();
        db.close();
        return count;
    }

    @Test
    public void activeVotesAreFetchedSavedAndCountedOnTheTab() {
        signIn("1001");
        Home home = startHome();
        VoteList list = screen(home, 1);
        ListView active = (ListView) list.findViewById(R.id.active_vote_list);
        waitUntil(() -> active.getAdapter().getCount() == 3);

        assertEquals(3, count(list, "quiz"));
        View voted = active.getAdapter().getView(2, null, active);
        assertEquals(app.getString(R.string.voted), ((TextView) voted.findViewById(R.id.answer_status)).getText().toString());
        assertEquals("2", ((TextView) home.getTabWidget().getChildTabViewAt(1).findViewById(R.id.message_num)).getText().toString());
    }

    @Test
    public void tappingAVoteOpensTheWebViewPostingTheTokenAndTheVote() {
        signIn("1001");
        VoteList list = screen(startHome(), 1);
        ListView active = (ListView) list.findViewById(R.id.active_vote_list);
        waitUntil(() -> active.getAdapter().getCount() == 3);

        active.performItemClick(null, 0, 0);
        MyWebView page = (MyWebView) ((ActivityGroup) list.getParent()).getCurrentActivity();
        String postData = page.getIntent().getStringExtra("post_data");
        assertTrue(postData.contains("mobile_token=" + UserStatus.token + "&"));
        assertTrue(postData.endsWith("vote_id=190"));
    }

    @Test
    public void withAnUncheckedTokenTheVoteOpensAfterTheCheck() {
        signIn("1001");
        VoteList list = screen(startHome(), 1);
        ListView active = (ListView) list.findViewById(R.id.active_vote_list);
        waitUntil(() -> active.getAdapter().getCount() == 3);
        UserStatus.hasCheckToken = false;

        active.performItemClick(null, 1, 1);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(UserStatus.hasCheckToken);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("post_data").endsWith("vote_id=191"));
    }

    @Test
    public void historyShowsTwentyAndTheFooterLoadsTheRestThenGoes() {
        signIn("1001");
        VoteList list = screen(startHome(), 1);
        View refresh = list.findViewById(R.id.refresh_button);
        waitUntil(refresh::isEnabled);
        ListView history = (ListView) list.findViewById(R.id.inactive_vote_list);

        list.findViewById(R.id.inactive_vote_button).performClick();
        waitUntil(() -> count(list, "quiz_history") == 20);
        waitUntil(refresh::isEnabled);
        assertEquals(1, history.getFooterViewsCount());

        history.performItemClick(null, 20, 20);
        waitUntil(() -> count(list, "quiz_history") == 26);
        waitUntil(refresh::isEnabled);
        assertEquals(26, history.getAdapter().getCount());
        assertEquals(0, history.getFooterViewsCount());
    }
}
