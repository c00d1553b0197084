/*
 * Exercises the app's WebService calls and the EnqueteBiz and UserBiz threads over HTTP against
 * PanelServer's seeded panelists, asserting on the mapped beans and on the error ids of refused
 * calls. The static UserStatus fields are shared across tests: one test sets them by hand, and the
 * others call signIn first and then pass UserStatus.token.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.biz.EnqueteBiz;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.biz.WebService;
import cn.pelriza.peanut.error.WebServiceException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import peanutstub.panel.PanelServer;

/** The panel API calls as WebService and the Biz threads make them, against the panel's stand-in. */
public class WebServiceTest extends PeanutTestSupport {

    /**
     * Lets errorId take a lambda that throws checked exceptions.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Returns the error id of the WebServiceException the call throws; any other exception
     * propagates, and a call that returns normally fails the test (fail throws, so the return 0 is
     * never reached).
     */
    private static int errorId(Call call) throws Exception {
        try {
            call.run();
        } catch (WebServiceException e) {
            return e.getErrorId();
        }
        fail("not refused");
        return 0;
    }

    @Test
    public void loginGivesATokenAndRefusalsCarryTheirErrorIds() throws Exception {
        WebService service = new WebService(app);
        // Panelist 1001 with the right password; login/login issues a fresh random token on each
        // login.
        JSONObject login = service.loginBy91wenwen("xiaoming@example.com", "peanut123");
        assertEquals("1001", login.getString("id"));
        // The server echoes a known token back unchanged, so the check must return the same one.
        UserStatus.token = login.getString("mobile_token");
        assertEquals(UserStatus.token, service.checkAndUpdateMobileToken());

        // 101 is a known e-mail with a wrong password, 100 an e-mail no panelist has.
        assertEquals(101, errorId(() -> service.loginBy91wenwen("xiaoming@example.com", "wrong")));
        assertEquals(100, errorId(() -> service.loginBy91wenwen("nobody@example.com", "x")));
        UserStatus.token = "token-the-panel-never-issued";
        // A token absent from the server's token map gives 107, for the check and for a list call
        // alike.
        assertEquals(107, errorId(() -> service.checkAndUpdateMobileToken()));
        assertEquals(107, errorId(() -> service.getEnqueteList(UserStatus.token)));

        // a token known to be rejected asks nothing more
        UserStatus.hasCheckToken = true;
        UserStatus.authenticate = false;
        // With these flags the call returns null rather than throwing 107 as above.
        assertNull(service.getEnqueteList(UserStatus.token));
    }

    @Test
    public void listsArriveMappedAndPagedForTheLoggedInPanelist() throws Exception {
        signIn("1002");
        WebService service = new WebService(app);
        List<Survey> surveys = service.getEnqueteList(UserStatus.token);
        // Panelist 1002 (seed k=1) has surveys 2000 to 2003 plus a second 2000 with another answer
        // type, hence five.
        assertEquals(5, surveys.size());
        assertEquals("日常饮食习惯调查", surveys.get(0).getTitle());
        assertEquals(2000, surveys.get(0).getId());
        assertNotNull(surveys.get(0).getAnswer_period());

        // Past votes for 1002 are 201 to 226; below max_id 207 leaves 201 to 206, six rows, newest
        // first.
        List<Vote> page = service.getInactiveVoteList(UserStatus.token, null, 207, 20);
        assertEquals(6, page.size());
        assertEquals(206, page.get(0).getVote_id());
        // Above since_id 220 leaves 221 to 226; sorted descending and cut to 3, they start at 226.
        List<Vote> newest = service.getInactiveVoteList(UserStatus.token, 220, null, 3);
        assertEquals(3, newest.size());
        assertEquals(226, newest.get(0).getVote_id());

        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // The seed gives this month three points; limit -1 means no cap, and times later than now
        // were clipped to now, so all stay in this month.
        List<PointSummary> points = service.getPointHistoryList(UserStatus.token, month, null, null, -1);
        assertEquals(3, points.size());
        for (PointSummary point : points) {
            assertEquals(month, new SimpleDateFormat("yyyyMM").format(point.getExec_time()));
        }
        assertEquals("小红", service.getPanelistProfile(UserStatus.token).getNick_name());
    }

    @Test
    public void aBizThreadPostsItsStartThenTheListToTheMainLooper() {
        signIn("1001");
        List<Message> messages = new ArrayList<Message>();
        new EnqueteBiz(app).updateEnqueteList(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                // The delivered message is recycled once handleMessage returns, so a copy is kept.
                messages.add(Message.obtain(msg));
            }
        });
        waitUntil(() -> messages.size() == 2);
        // The start message (what 1) comes first, then the list (what 2), with each survey stored
        // under its index as key.
        assertEquals(1, messages.get(0).what);
        assertEquals(2, messages.get(1).what);
        assertEquals(5, messages.get(1).getData().getInt("list_length"));
        assertEquals("日常饮食习惯调查", ((Survey) messages.get(1).getData().getSerializable("0")).getTitle());
    }

    @Test
    public void theDeviceTokenIsSentWithTheUsersToken() {
        signIn("1001");
        new UserBiz(app).SendIphoneDeviceToken("apn-token-1");
        // The token is sent from another thread, so the test waits until the server's copy of
        // 1001's device tokens contains it.
        waitUntil(() -> PanelServer.deviceTokens("1001").contains("apn-token-1"));
    }
}
