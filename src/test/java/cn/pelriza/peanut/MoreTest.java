/*
 * Covers the More tab's screens inside their activity group: the user profile shown from its saved
 * file and refreshed from the server with a new avatar, change-password handling for signed-in,
 * outer and logged-out users, and the about and share rows. Rows are tapped through
 * performItemClick. Screens opened inside the group are read back with getCurrentActivity, while
 * separate activities are read from the started intents.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.About;
import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Login;
import cn.pelriza.peanut.app.activity.More;
import cn.pelriza.peanut.app.activity.MyWebView;
import cn.pelriza.peanut.app.activity.UserInfo;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends PeanutTestSupport {

    /**
     * Row positions in setting_list that are used by tap.
     */
    private static final int USER_INFO = 0, CHANGE_PASSWORD = 3, ABOUT = 4;

    private static void tap(More more, int listId, int row) {
        ((ListView) more.findViewById(listId)).performItemClick(null, row, row);
    }

    private static String text(UserInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void userInfoShowsTheSavedProfileRefreshesItAndReplacesTheAvatar() throws Exception {
        FileUtils.writeFileContent(UserInfo.USERINFO_CONFIG,
                "{\"nick_name\":\"旧名字\",\"sex\":\"女\",\"panel_region\":\"北京\",\"point\":\"1\",\"image\":\"http://old.example/a.png\"}");
        FileUtils.writeFileContent(UserInfo.USERICON_CONFIG, "old avatar");
        Home home = startHome();
        More more = screen(home, 3);
        tap(more, R.id.setting_list, USER_INFO);
        // UserInfo opens inside the group, so it is the group's current activity rather than a
        // started intent.
        UserInfo info = (UserInfo) ((ActivityGroup) more.getParent()).getCurrentActivity();
        assertEquals("旧名字", text(info, R.id.user_name));

        signIn("1001");
        homeController.pause().resume();
        // After signing in, the resume refreshes the profile and replaces the saved values with
        // the server's.
        waitUntil(() -> "小明".equals(text(info, R.id.user_name)));
        assertEquals("男", text(info, R.id.user_gender));
        assertEquals("上海", text(info, R.id.user_address));
        assertEquals("1280", text(info, R.id.user_point));
        // The saved avatar grows from the 10-byte "old avatar" text to the downloaded image, and
        // then the view shows a bitmap 64 pixels wide.
        waitUntil(() -> new File(UserInfo.USERICON_CONFIG).length() > 20);
        ImageView icon = (ImageView) info.findViewById(R.id.icon);
        waitUntil(() -> {
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            return shown != null && shown.getWidth() == 64;
        });
        byte[] png = Files.readAllBytes(new File(UserInfo.USERICON_CONFIG).toPath());
        // Bytes 1 to 3 of a PNG file spell PNG, so the stored avatar is the image itself.
        assertEquals("PNG", new String(png, 1, 3));

        ((ListView) info.findViewById(R.id.change_user_list_view)).performItemClick(null, 0, 0);
        // Row 0 of the change-user list opens Login as a separate activity.
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefreshReplacesAnUnreadableSavedProfile() throws Exception {
        FileUtils.writeFileContent(UserInfo.USERINFO_CONFIG, "{\"nick_name\":\"旧名");
        signIn("1001");
        More more = screen(startHome(), 3);
        tap(more, R.id.setting_list, USER_INFO);
        UserInfo info = (UserInfo) ((ActivityGroup) more.getParent()).getCurrentActivity();
        // Truncated JSON in the profile file still lets the refresh fill in the name and save an
        // avatar.
        waitUntil(() -> "小明".equals(text(info, R.id.user_name)) && new File(UserInfo.USERICON_CONFIG).exists());
    }

    @Test
    public void changePasswordPostsTheTokenToThePasswordPageAfterATokenCheck() {
        signIn("1001");
        More more = screen(startHome(), 3);
        ActivityGroup group = (ActivityGroup) more.getParent();
        tap(more, R.id.setting_list, CHANGE_PASSWORD);
        MyWebView page = (MyWebView) group.getCurrentActivity();
        // With the token already checked, the password page opens at once and posts the token in
        // post_data.
        assertTrue(page.getIntent().getStringExtra("post_data").startsWith("app_type=android&mobile_token=" + UserStatus.token + "&next="));

        more.onBackPressed();
        assertTrue(group.getCurrentActivity() instanceof More);
        UserStatus.hasCheckToken = false;
        tap(more, R.id.setting_list, CHANGE_PASSWORD);
        // With hasCheckToken false, the page opens only after an asynchronous token check, hence
        // the wait.
        waitUntil(() -> group.getCurrentActivity() instanceof MyWebView);
        assertTrue(group.getCurrentActivity().getIntent().getStringExtra("post_data").contains("changePassword"));
    }

    @Test
    public void aSinaUserIsToldAndALoggedOutUserLogsInInsideTheGroup() {
        Home home = startHome();
        More more = screen(home, 3);
        ActivityGroup group = (ActivityGroup) more.getParent();
        UserStatus.innerUser = false;
        tap(more, R.id.setting_list, CHANGE_PASSWORD);
        // An outer user, one who signed in on the web, gets only a toast and no password page.
        assertEquals(app.getString(R.string.not_inner_user_change_password), ShadowToast.getTextOfLatestToast());

        UserStatus.innerUser = true;
        tap(more, R.id.setting_list, CHANGE_PASSWORD);
        Login login = (Login) group.getCurrentActivity();
        ((EditText) login.findViewById(R.id.user_name_text)).setText("xiaohong@example.com");
        ((EditText) login.findViewById(R.id.user_pass_text)).setText("花生456");
        login.findViewById(R.id.button_login).performClick();
        // Login ran inside the group, so loginSuccess called goHome and the group shows More
        // again; neither Home nor the group finishes.
        waitUntil(() -> group.getCurrentActivity() instanceof More);
        assertEquals("1002", UserStatus.panelistId);
        assertFalse(home.isFinishing() || group.isFinishing());
    }

    @Test
    public void aboutOpensAndTheShareRowsOpenTheirLinks() {
        More more = screen(startHome(), 3);
        tap(more, R.id.setting_list, ABOUT);
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // About starts as a separate activity and can be built from that intent.
        assertNotNull(Robolectric.buildActivity(About.class, about).setup().get().getWindow());

        String[] hosts = { "v.t.sina.com.cn", "www.kaixin001.com", "share.renren.com" };
        // Each of the three share rows starts an ACTION_VIEW intent whose host is checked against
        // hosts in row order.
        for (int row = 0; row < 3; row++) {
            tap(more, R.id.share_list, row);
            Intent share = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, share.getAction());
            assertEquals(hosts[row], share.getData().getHost());
        }
    }
}
