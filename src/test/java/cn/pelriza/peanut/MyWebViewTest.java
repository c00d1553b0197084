/*
 * Checks how MyWebView uses its intent extras and its WebView. The url and title extras load and
 * label the page, and a post_data extra posts instead of loading. The refresh button reloads while
 * it is disabled and animating, and an SSL error is cancelled.
 */
package cn.pelriza.peanut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelriza.peanut.app.activity.MyWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import peanutstub.host.PostingWebViewShadow;

public class MyWebViewTest extends PeanutTestSupport {

    /**
     * post_data is added only when given, so open(url, null) checks the plain load.
     */
    private MyWebView open(String url, String postData) {
        Intent intent = new Intent(app, MyWebView.class).putExtra("url", url).putExtra("title", "页面");
        if (postData != null) {
            intent.putExtra("post_data", postData);
        }
        return Robolectric.buildActivity(MyWebView.class, intent).setup().get();
    }

    @Test
    public void loadsTheUrlAndTheRefreshButtonReloadsIt() {
        MyWebView page = open("https://www.survey-portal.example/help", null);
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        assertEquals("https://www.survey-portal.example/help", shadowOf(webView).getLastLoadedUrl());
        assertEquals("页面", ((TextView) page.findViewById(R.id.title_text)).getText().toString());

        ImageButton refresh = (ImageButton) page.findViewById(R.id.refresh_button);
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // One tap reloads once and leaves the button disabled with its animation running.
        assertFalse(refresh.isEnabled());
        assertTrue(((AnimationDrawable) ((StateListDrawable) refresh.getBackground()).getCurrent()).isRunning());
    }

    @Test
    public void postsTheGivenData() {
        MyWebView page = open("https://www.vote-portal.example/login/smartphoneLogin", "app_type=android&mobile_token=t");
        // The custom shadow records the posted url and body, which are read back here.
        PostingWebViewShadow webView = Shadow.extract(page.findViewById(R.id.web_view));
        assertEquals("https://www.vote-portal.example/login/smartphoneLogin", webView.getLastPostedUrl());
        assertEquals("app_type=android&mobile_token=t", new String(webView.getLastPostData()));
    }

    @Test
    public void refusesInvalidCertificates() {
        MyWebView page = open("https://www.survey-portal.example/", null);
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        final boolean[] cancelled = { false };
        // Calls the page's WebViewClient directly with a handler that records cancel; a null
        // SslError is enough, since only the handler's answer is checked.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        // cancel must have been called, so the page does not go on loading after the certificate
        // error.
        assertTrue(cancelled[0]);
    }
}
