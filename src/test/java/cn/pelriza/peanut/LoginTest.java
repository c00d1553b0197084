/*
 * Exercises Login end to end against the stub panel server: field checks, a rejected password, an
 * email login that switches accounts and clears the previous account's cache, and the web login
 * that returns through MyWebView's JavaScript callback. Each test reads the outcome from
 * UserStatus, the saved status file, the survey table and whether Login finishes.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import cn.pelriza.peanut.app.activity.EnqueteList;
import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Index;
import cn.pelriza.peanut.app.activity.Login;
import cn.pelriza.peanut.app.activity.MyWebView;
import cn.pelriza.peanut.app.activity.UserInfo;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import peanutstub.panel.PanelServer;

public class LoginTest extends PeanutTestSupport {

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.user_name_text)).setText(email);
        ((EditText) login.findViewById(R.id.user_pass_text)).setText(password);
        // Tapping the button runs the same listener a user would, including the empty-field
        // checks.
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void anEmptyFieldIsRefusedAWrongPasswordShowsTheServersErrorIdAndAChinesePasswordLogsIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, "", "peanut123");
        assertEquals(app.getString(R.string.username_empty_error), ShadowToast.getTextOfLatestToast());
        type(login, "xiaoming@example.com", "");
        assertEquals(app.getString(R.string.password_empty_error), ShadowToast.getTextOfLatestToast());
        // No UserBiz thread has started, which shows that the empty-field checks stop before any
        // request is made.
        assertNull(ReflectionHelpers.getStaticField(UserBiz.class, "thread"));

        type(login, "xiaoming@example.com", "wrong");
        // The wrong password comes back as error id 101, which LoginHandle toasts as bare digits
        // while Login stays open.
        waitUntil(() -> "101".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserStatus.authenticate);
        assertFalse(login.isFinishing());

        type(login, "xiaohong@example.com", "花生456");
        // Opened outside any group, a successful login finishes Login; the password with Chinese
        // characters still logs in as 1002.
        waitUntil(login::isFinishing);
        assertEquals("1002", UserStatus.panelistId);
    }

    @Test
    public void anEmailLoginIsSavedDropsTheOtherAccountsCacheAndTheListRefreshes() throws Exception {
        Home home = startHome();
        EnqueteList list = screen(home, 0);
        SQLiteDatabase db = new MySQLhelper(list).getWritableDatabase();
        db.execSQL("INSERT INTO survey (id, answer_type, title, answer_status, point) VALUES (1, 1, 'old', 0, 1)");
        db.close();
        FileUtils.writeFileContent(UserInfo.USERINFO_CONFIG, "{\"nick_name\":\"小红\"}");
        // Seeds a cached survey row, a saved profile and a previous panelistId, so the login below
        // is an account switch.
        UserStatus.panelistId = "1002";

        list.findViewById(R.id.refresh_button).performClick();
        // Home is paused as it would be when Login covers it, so the later resume triggers the
        // list reload.
        homeController.pause();
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
        type(login, "xiaoming@example.com", "peanut123");
        waitUntil(login::isFinishing);

        assertEquals("1001", UserStatus.panelistId);
        assertTrue(UserStatus.authenticate && UserStatus.hasCheckToken && UserStatus.innerUser);
        JSONObject saved = new JSONObject(FileUtils.readFileContent(Index.USERSTATUS_CONFIG));
        assertEquals(UserStatus.token, saved.getString("token"));
        assertEquals("1001", saved.getString("panelistId"));
        // Switching from 1002 to 1001 made changeUser clear the survey table and delete the saved
        // profile.
        assertEquals(0, countRows("survey", null));
        assertFalse(new File(UserInfo.USERINFO_CONFIG).exists());

        homeController.resume();
        // Resuming Home then fetches the new account's five surveys.
        waitUntil(() -> countRows("survey", null) == 5);
    }

    @Test
    public void aSinaLoginReturnsThroughTheWebViewAsAnOuterUser() throws Exception {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        login.findViewById(R.id.sina_icon_imageview).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MyWebView.class.getName(), forResult.intent.getComponent().getClassName());

        MyWebView page = Robolectric.buildActivity(MyWebView.class, forResult.intent).setup().get();
        // The page exposes a JavaScript interface named peanut; calling its back_to_android
        // through reflection does what the login page's script would do.
        Object peanut = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("peanut");
        Method callback = peanut.getClass().getMethod("back_to_android", String.class, String.class);
        callback.setAccessible(true);
        String token = PanelServer.issueToken("1003");
        callback.invoke(peanut, token, "1003");
        assertTrue(page.isFinishing());

        // The page's result is handed to Login through receiveResult, which runs onActivityResult
        // with SINA_LOGIN's request.
        shadowOf(login).receiveResult(forResult.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(token, UserStatus.token);
        assertEquals("1003", UserStatus.panelistId);
        assertTrue(UserStatus.authenticate);
        assertFalse(UserStatus.innerUser);
        // innerUser false is saved, and getString reads the boolean back as "false".
        assertEquals("false", new JSONObject(FileUtils.readFileContent(Index.USERSTATUS_CONFIG)).getString("innerUser"));
    }
}
