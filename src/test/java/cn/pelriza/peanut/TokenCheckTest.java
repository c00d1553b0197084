/*
 * Starts the app from a saved login for panelist 1001 and watches the token check that runs before
 * the survey tab's first request. A token the server issued is accepted, the surveys load and the
 * file is rewritten with hasCheckToken true. A token the server never issued ends the login, with
 * a token_error toast.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.ListView;

import cn.pelriza.peanut.app.activity.EnqueteList;
import cn.pelriza.peanut.app.activity.Index;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peanutstub.panel.PanelServer;

public class TokenCheckTest extends PeanutTestSupport {

    /**
     * The flags are written as JSON strings, matching the format that Index reads back.
     */
    private static void saveLogin(String token) throws Exception {
        FileUtils.writeFileContent(Index.USERSTATUS_CONFIG, "{\"token\":\"" + token
                + "\",\"panelistId\":\"1001\",\"hasCheckToken\":\"true\",\"authenticate\":\"true\",\"innerUser\":\"true\"}");
    }

    @Test
    public void theFirstRequestChecksTheStoredTokenAndSavesIt() throws Exception {
        saveLogin(PanelServer.issueToken("1001"));
        EnqueteList list = screen(startHome(), 0);

        waitUntil(() -> ((ListView) list.findViewById(R.id.enquete_list)).getAdapter().getCount() == 5);
        // A progress dialog must have been shown during the check and be closed once the five
        // surveys are loaded.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(UserStatus.hasCheckToken && UserStatus.authenticate);
        assertEquals("true", new JSONObject(FileUtils.readFileContent(Index.USERSTATUS_CONFIG)).getString("hasCheckToken"));
    }

    @Test
    public void aRejectedTokenLogsTheUserOut() throws Exception {
        saveLogin("token-the-panel-never-issued");
        EnqueteList list = screen(startHome(), 0);

        waitUntil(() -> !UserStatus.authenticate);
        assertEquals(app.getString(R.string.token_error), ShadowToast.getTextOfLatestToast());
        // The failed request must still give the refresh button back.
        assertTrue(list.findViewById(R.id.refresh_button).isEnabled());
    }
}
