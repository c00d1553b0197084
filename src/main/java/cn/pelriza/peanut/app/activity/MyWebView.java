/*
 * Shows one web page in an embedded WebView with a title, a progress bar and a refresh button
 * whose background animation runs while a page loads. onCreate calls loadURL, which reads the url
 * and title extras and posts the post_data extra when it is present, or loads the URL plainly when
 * it is not. The WebViewClient turns the loading state on when a page starts and off when it
 * finishes, and it cancels loads that have certificate errors. A JavaScript object exposed as
 * peanut lets the page hand back a mobile token and panelist id, which become the result intent
 * before the activity finishes.
 */
package cn.pelriza.peanut.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.InternetUtils;

import org.apache.http.util.EncodingUtils;

/**
 * 我的内部 WebView 4 Android
 * 
 */
public class MyWebView extends BaseActivity {

	private WebView webView;
	private TextView titleTextView;
	private ImageButton refreshButton;
	private ProgressBar progressBar;
	/**
	 * Read again from the refresh button's StateListDrawable before every start or stop, because
	 * the current drawable follows the button's state.
	 */
	private AnimationDrawable LoadingAnim;

	private OnClickListener refreshButtonListener = new OnClickListener() {

		public void onClick(View v) {

			// Reloads only when a connection is reported; otherwise the page stays as it is and a
			// toast explains why.
			if (InternetUtils.hasInternet(MyWebView.this) == true) {

				reloadWebView();

			} else {

				Toast.makeText(MyWebView.this,
						R.string.networkConnectionNotAvailable,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Exposed to page scripts under the name peanut in onCreate; the page calls back_to_android
	 * when its login is done.
	 */
	private class RunJavaScript {

		/**
		 * 新浪登录成功回调函数
		 */
		public void back_to_android(String mobile_token, String panelist_id) {

			// A null or empty token marks the token as checked but the user as not authenticated,
			// and the page stays open.
			if (mobile_token == null || "".equals(mobile_token)) {

				/**
				 * 注册 Token 授权 token 错误
				 */
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;

			} else {

				// Hands the token and panelist id back as the activity result.
				sinaLoginSuccess(mobile_token, panelist_id);
				MyWebView.this.finish();

			}
		}
	}

	/**
	 * Sina 登陆成功
	 */
	private void sinaLoginSuccess(String mobile_token, String panelist_id) {

		Intent returnIntent = new Intent(this, Login.class);
		Bundle bundle = new Bundle();
		bundle.putString("mobile_token", mobile_token);
		bundle.putString("panelist_id", panelist_id);
		returnIntent.putExtras(bundle);

		// RESULT_OK and the token extras reach the caller's onActivityResult only if the caller
		// started this activity for a result.
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView, so it comes first, ahead of
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		titleTextView = (TextView) findViewById(R.id.title_text);
		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_large);
		refreshButton = (ImageButton) findViewById(R.id.refresh_button);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Link clicks load in this WebView rather than an outside browser; returning true
				// tells WebView the URL was handled here.
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);

				refreshButton.setEnabled(false);

				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.start();

				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				
				progressBar.setVisibility(View.GONE);
				
				// The stop only runs while the button is disabled, so a finish callback with no
				// loading state in progress changes nothing.
				if (!refreshButton.isEnabled()) {

					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
							.getBackground()).getCurrent();
					LoadingAnim.stop();

					refreshButton.setEnabled(true);
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);

				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);

				refreshButton.setEnabled(false);

				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.start();

			}
			
			// cancel() aborts the load, so a page with a certificate error is never shown.
			@Override   
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {   
                // Reject pages with invalid certificates
                handler.cancel();   
            }   

		});

		// Registered before loadURL, so the first page can already call the interface.
		webView.addJavascriptInterface(new RunJavaScript(), "peanut");
		webView.requestFocus(View.FOCUS_DOWN);

		refreshButton.setOnClickListener(refreshButtonListener);

		loadURL();

	}

	/**
	 * This method does the jobs of loading page, including the authentication.
	 */
	private void loadURL() {

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			String url = bundle.getString("url");
			String title = bundle.getString("title");
			titleTextView.setText(title);

			// post_data turns the request into a POST whose body is that string's bytes; without
			// it a plain GET load is used.
			if (bundle.containsKey("post_data")) {

				String post_data = bundle.getString("post_data");
				webView.postUrl(url, EncodingUtils.getBytes(post_data,
						"BASE64"));

			} else {

				webView.loadUrl(url);

			}

			// The connection check runs after the load is issued, so an offline user gets the
			// failed load and a toast.
			if (InternetUtils.hasInternet(MyWebView.this) == false) {

				Toast.makeText(MyWebView.this,
						R.string.networkConnectionNotAvailable,
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * 刷新 webView
	 */
	private void reloadWebView() {

		// Sets the same loading state as onPageStarted, so the button is disabled at once;
		// onPageFinished enables it again.
		webView.reload();
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		refreshButton.setEnabled(false);

		LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
				.getBackground()).getCurrent();
		LoadingAnim.start();
	}

}
