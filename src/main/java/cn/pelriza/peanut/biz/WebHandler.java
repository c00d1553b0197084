/*
 * Base Handler for login screens. On code 10 it shows a dialog. On code 11 it closes the dialog,
 * copies the mobile token from the message's Bundle into UserStatus, marks the token checked and
 * authenticated, and saves the status as JSON to a file.
 */
package cn.pelriza.peanut.biz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.app.activity.Index;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.utils.FileUtils;
import cn.pelriza.peanut.utils.ObjectUtils;

import org.json.JSONObject;

public abstract class WebHandler extends Handler {

	Context context;

	public WebHandler(Context context) {
		this.context = context;
	}

	public abstract void openDialog();

	public abstract void closeDialog();

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10:
			this.openDialog();
			break;
		case 11: {
			this.closeDialog();
			Bundle bundle = msg.getData();
			UserStatus userStatus = UserStatus.getInstance();
			// If the Bundle has no "mobile_token", the token becomes null, but the flags below are
			// still set to true.
			UserStatus.token = bundle.getString("mobile_token");
			UserStatus.hasCheckToken = true;
			UserStatus.authenticate = true;

			try {
				JSONObject obj = ObjectUtils.objectToJson(userStatus);
				FileUtils.writeFileContent(Index.USERSTATUS_CONFIG,
						obj.toString());
			} catch (Exception e) {
				// A failed write is only printed; the in-memory status stays updated.
				e.printStackTrace();
			}

		}
			break;
		// Every other code, including the 1 and 2 sent by this package's threads, is ignored here.
		default:
			break;
		}
	}
}
