package cn.pelriza.peanut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Index;
import cn.pelriza.peanut.app.activity.UserInfo;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.EnqueteBiz;
import cn.pelriza.peanut.biz.NoticeBiz;
import cn.pelriza.peanut.biz.PointSummaryBiz;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.biz.VoteBiz;
import cn.pelriza.peanut.biz.VoteHistoryBiz;
import cn.pelriza.peanut.dao.MySQLhelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import peanutstub.host.AndroidHost;
import peanutstub.panel.PanelServer;

/**
 * Runs each test on the Android host against a freshly seeded panel server, logged out, with no
 * saved login or profile, and waits for the app's worker threads before the next test.
 */
@RunWith(AndroidHost.class)
public abstract class PeanutTestSupport {

    protected Application app;

    /** Home as startHome opened it; pause() and resume() it around another activity. */
    protected ActivityController<Home> homeController;

    /**
     * UserStatus is static and outlives a test, so every field is reset to the logged-out
     * defaults; innerUser defaults to true.
     */
    @Before
    public void startLoggedOut() {
        app = RuntimeEnvironment.getApplication();
        PanelServer.reset();
        UserStatus.token = null;
        UserStatus.panelistId = null;
        UserStatus.hasCheckToken = false;
        UserStatus.authenticate = false;
        UserStatus.innerUser = true;
        // Without this, Index would restore a login or profile saved by an earlier test.
        deleteSavedFiles();
    }

    @After
    public void finishWorkers() {
        // Waits first, so no request thread still running can write files or UserStatus after the
        // cleanup.
        waitForWorkers();
        deleteSavedFiles();
    }

    /** Waits until no request thread of the app runs. */
    protected static void waitForWorkers() {
        // Each biz class holds a static "thread" that is non-null while its request runs. It is
        // read by name, so renaming that field breaks this wait.
        waitUntil(() -> {
            for (Class<?> biz : new Class<?>[] { UserBiz.class, EnqueteBiz.class, VoteBiz.class,
                    VoteHistoryBiz.class, NoticeBiz.class, PointSummaryBiz.class }) {
                if (ReflectionHelpers.getStaticField(biz, "thread") != null) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void deleteSavedFiles() {
        new File(Index.USERSTATUS_CONFIG).delete();
        new File(UserInfo.USERINFO_CONFIG).delete();
        new File(UserInfo.USERICON_CONFIG).delete();
    }

    /** Logged in as the panelist with a token the panel issued, as after a login. */
    protected static void signIn(String panelistId) {
        // The token comes from the panel, so the server accepts it.
        UserStatus.token = PanelServer.issueToken(panelistId);
        UserStatus.panelistId = panelistId;
        UserStatus.authenticate = true;
        UserStatus.hasCheckToken = true;
    }

    /** The launcher's start: Index, then the Home it opens. */
    protected Home startHome() {
        // Index only asks for Home; the host does not launch it, so Home is built from the intent
        // Index started.
        Robolectric.buildActivity(Index.class).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        homeController = Robolectric.buildActivity(Home.class, home).setup();
        idle();
        return homeController.get();
    }

    /** The screen a tab's group shows now. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T screen(Home home, int tab) {
        home.getTabHost().setCurrentTab(tab);
        idle();
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller's
        // assignment.
        return (T) ((ActivityGroup) home.getCurrentActivity()).getCurrentActivity();
    }

    /** Rows of a local table that match the selection (null: all). */
    protected int countRows(String table, String selection) {
        SQLiteDatabase db = new MySQLhelper(app).getReadableDatabase();
        int count = db.query(table, null, selection, null, null, null, null).getCount();
        db.close();
        return count;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Allows 15 s, polling every 20 ms. Each pass runs the looper first, so results posted by
        // workers land before the check, and the condition is always checked at least once.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
