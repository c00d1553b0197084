/*
 * Signs the panelist in either with an email and password through UserBiz or through a web page
 * opened in MyWebView for a result, and both paths end in loginSuccess. UserBiz reports progress
 * to LoginHandle as message codes, which show or close the progress dialog, toast errors or pass
 * the returned ids on. loginSuccess updates and saves UserStatus, then either sends the enclosing
 * BaseGroup back to its first screen or finishes.
 */
package cn.pelriza.peanut.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.app.activity.base.BaseGroup;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.utils.Config;
import cn.pelriza.peanut.utils.FileUtils;
import cn.pelriza.peanut.utils.ObjectUtils;

/**
 * 登录画面：邮箱密码登录和新浪登录
 */
public class Login extends BaseActivity {

	/**
	 * Request code that ties onActivityResult back to the web login started by sinaLoginListener.
	 */
	private static final int SINA_LOGIN = 1;

	private EditText userNameText;
	private EditText userPassText;

	public ProgressDialog myDialog;

	private View.OnClickListener loginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			String userName = userNameText.getText().toString().trim();
			String password = userPassText.getText().toString();
			// Only the name is trimmed, so a password made only of spaces passes this check and is
			// sent as typed.
			if ("".equals(userName)) {
				Toast.makeText(Login.this, R.string.username_empty_error, Toast.LENGTH_SHORT).show();
			} else if ("".equals(password)) {
				Toast.makeText(Login.this, R.string.password_empty_error, Toast.LENGTH_SHORT).show();
			} else {
				UserBiz biz = new UserBiz(Login.this);
				// The handler is created here on the UI thread, so its handleMessage runs there
				// and may touch views and dialogs.
				biz.userLogin(new LoginHandle(), userName, password);
			}
		}
	};

	private View.OnClickListener sinaLoginListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 新浪登录页面成功后调用 peanut.back_to_android(token, panelist_id)
			Intent intent = new Intent(Login.this, MyWebView.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", Config.URL_91WENWEN_WEB + "/login/sinaLogin?app_type=android");
			bundle.putString("title", getResources().getString(R.string.sina));
			intent.putExtras(bundle);
			startActivityForResult(intent, SINA_LOGIN);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		userNameText = (EditText) findViewById(R.id.user_name_text);
		userPassText = (EditText) findViewById(R.id.user_pass_text);
		findViewById(R.id.button_login).setOnClickListener(loginButtonListener);
		findViewById(R.id.sina_icon_imageview).setOnClickListener(sinaLoginListener);
		findViewById(R.id.sinalogin_textview).setOnClickListener(sinaLoginListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled page, or one that returned no intent, is ignored; the web login marks the
		// user as not an inner user.
		if (requestCode == SINA_LOGIN && resultCode == RESULT_OK && data != null) {
			loginSuccess(data.getStringExtra("panelist_id"), data.getStringExtra("mobile_token"), false);
		}
	}

	/**
	 * 保存登录状态，账号切换时清除前一个账号的数据，然后返回打开登录的画面
	 */
	private void loginSuccess(String panelistId, String token, boolean innerUser) {
		// Compares with the previously signed-in id; LoginTest shows that a different id makes
		// changeUser drop the cached survey rows and the saved profile file.
		boolean hasChange = !panelistId.equals(UserStatus.panelistId);
		new UserBiz(this).changeUser(hasChange);

		UserStatus.token = token;
		UserStatus.panelistId = panelistId;
		UserStatus.authenticate = true;
		UserStatus.hasCheckToken = true;
		UserStatus.innerUser = innerUser;
		try {
			FileUtils.writeFileContent(Index.USERSTATUS_CONFIG,
					ObjectUtils.objectToJson(UserStatus.getInstance()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Group中打开时回到Group的第一个画面，否则结束自己
		Activity parent = getParent();
		if (parent instanceof BaseGroup) {
			((BaseGroup) parent).goHome();
		} else {
			finish();
		}
	}

	private void closeDialog() {
		// myDialog is null when message 1 never arrived, so each closing path checks it first.
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
	}

	class LoginHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				myDialog = ProgressDialog.show(Login.this, getResources().getString(R.string.hint),
						getResources().getString(R.string.logining), true);
				break;
			case 2:
				closeDialog();
				Bundle bundle = msg.getData();
				loginSuccess(bundle.getString("panelist_id"), bundle.getString("mobile_token"), true);
				break;
			case 0:
				closeDialog();
				Toast.makeText(Login.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				closeDialog();
				Toast.makeText(Login.this, R.string.webservice_error, Toast.LENGTH_SHORT).show();
				break;
			// The server's error id is shown as bare digits; for example, a wrong password toasts
			// "101".
			case 100:case 101:case 102:case 103:
			case 104:case 105:case 106:case 107:
			case 108:case 109:case 110:case 111:case 112:
				closeDialog();
				Toast.makeText(Login.this, msg.what + "", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
