/*
 * Restores the saved login state into the static UserStatus fields and marks the token as
 * unchecked. It then opens Home and closes itself, so Back does not return here.
 */
package cn.pelriza.peanut.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.Config;
import cn.pelriza.peanut.utils.FileUtils;
import cn.pelriza.peanut.utils.StringUtils;

import org.json.JSONObject;

/**
 * 启动画面：读取保存的登录状态后打开Home
 */
public class Index extends Activity {

	/**
	 * Saved login state, the JSON of UserStatus's fields written by WebHandler and Login.
	 */
	public static String USERSTATUS_CONFIG = Config.APP_ROOT_DIR + "config/userstatus.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);

		String userStatusStr = FileUtils.readFileContent(USERSTATUS_CONFIG);
		if (StringUtils.isNotEmpty(userStatusStr)) {
			try {
				JSONObject userStatusJson = new JSONObject(userStatusStr);
				UserStatus.token = userStatusJson.optString("token", null);
				UserStatus.panelistId = userStatusJson.optString("panelistId", null);
				// Missing keys fall back to defaults: token and panelistId become null,
				// authenticate false and innerUser true. Unparsable JSON leaves the fields as they
				// were.
				UserStatus.authenticate = userStatusJson.optBoolean("authenticate");
				UserStatus.innerUser = userStatusJson.optBoolean("innerUser", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 每次启动都重新校验一次Token
		UserStatus.hasCheckToken = false;

		startActivity(new Intent(this, Home.class));
		// Finishing removes the splash screen from the back stack.
		finish();
	}
}
