/*
 * Covers the vote tab for panelist 1001 against the panel's three active votes. It checks how they
 * are saved and shown, and the tab badge. Tapping a vote opens MyWebView in the same group with
 * POST data built from the token and the vote_id. When the token is unchecked, a check runs first.
 * The history list loads twenty rows, and its footer loads the remaining six before being removed.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.MyWebView;
import cn.pelriza.peanut.app.activity.VoteList;
import cn.pelriza.peanut.bean.UserStatus;

import org.junit.Test;

public class VoteListTest extends PeanutTestSupport {

    /** Logged in, the vote tab once its active votes have arrived. */
    private VoteList openVotes(Home home) {
        // Waiting for refresh to be enabled as well as the count ensures the fetch and save have
        // finished before a test goes on.
        VoteList list = screen(home, 1);
        ListView active = (ListView) list.findViewById(R.id.active_vote_list);
        waitUntil(() -> active.getAdapter().getCount() == 3 && list.findViewById(R.id.refresh_button).isEnabled());
        return list;
    }

    @Test
    public void activeVotesAreFetchedSavedAndCountedOnTheTab() {
        signIn("1001");
        Home home = startHome();
        ListView active = (ListView) openVotes(home).findViewById(R.id.active_vote_list);

        assertEquals(3, countRows("quiz", null));
        // Row 2 renders the voted status. The tab badge reads 2 although three votes are listed.
        View voted = active.getAdapter().getView(2, null, active);
        assertEquals(app.getString(R.string.voted), ((TextView) voted.findViewById(R.id.answer_status)).getText().toString());
        assertEquals("2", ((TextView) home.getTabWidget().getChildTabViewAt(1).findViewById(R.id.message_num)).getText().toString());
    }

    @Test
    public void tappingAVoteOpensTheWebViewPostingTheTokenAndTheVote() {
        signIn("1001");
        VoteList list = openVotes(startHome());

        ((ListView) list.findViewById(R.id.active_vote_list)).performItemClick(null, 0, 0);
        MyWebView page = (MyWebView) ((ActivityGroup) list.getParent()).getCurrentActivity();
        String postData = page.getIntent().getStringExtra("post_data");
        // The token must be followed by '&', so it is a whole parameter. Row 0's vote ends the
        // data as vote_id=190, and row 1's in the next test is 191.
        assertTrue(postData.contains("mobile_token=" + UserStatus.token + "&"));
        assertTrue(postData.endsWith("vote_id=190"));
    }

    @Test
    public void withAnUncheckedTokenTheVoteOpensAfterTheCheck() {
        signIn("1001");
        VoteList list = openVotes(startHome());
        // Clearing the flag forces a token check before the vote opens. The web view therefore
        // appears only after a worker round, which is why it is polled.
        UserStatus.hasCheckToken = false;

        ((ListView) list.findViewById(R.id.active_vote_list)).performItemClick(null, 1, 1);
        ActivityGroup group = (ActivityGroup) list.getParent();
        waitUntil(() -> group.getCurrentActivity() instanceof MyWebView);
        assertTrue(UserStatus.hasCheckToken);
        assertTrue(group.getCurrentActivity().getIntent().getStringExtra("post_data").endsWith("vote_id=191"));
    }

    @Test
    public void historyShowsTwentyAndTheFooterLoadsTheRestThenGoes() {
        signIn("1001");
        VoteList list = openVotes(startHome());
        View refresh = list.findViewById(R.id.refresh_button);
        ListView history = (ListView) list.findViewById(R.id.inactive_vote_list);

        list.findViewById(R.id.inactive_vote_button).performClick();
        // The first history page stores twenty rows and adds one footer, which sits at position 20
        // right after them.
        waitUntil(() -> countRows("quiz_history", null) == 20 && refresh.isEnabled());
        assertEquals(1, history.getFooterViewsCount());

        history.performItemClick(null, 20, 20);
        // Clicking the footer stores the six remaining votes, 26 in all. With nothing left to
        // load, the footer is removed.
        waitUntil(() -> countRows("quiz_history", null) == 26 && refresh.isEnabled());
        assertEquals(26, history.getAdapter().getCount());
        assertEquals(0, history.getFooterViewsCount());
    }
}
