// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, which also keeps the last page POSTed to it (it renders none). */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {

    private String lastPostedUrl;
    private byte[] lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Only records; WebView.postUrl would load the page.
        lastPostedUrl = url;
        lastPostData = postData;
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public byte[] getLastPostData() {
        return lastPostData;
    }
}
