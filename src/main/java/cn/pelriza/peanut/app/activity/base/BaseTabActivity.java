/*
 * Base tab host whose click handlers open Home or the settings screen, each with
 * FLAG_ACTIVITY_SINGLE_TOP so that an instance already on top of the task gets the Intent instead
 * of a new one being created; back uses the default handling.
 */
package cn.pelriza.peanut.app.activity.base;

import android.app.TabActivity;
import android.content.Intent;
import android.view.View;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Setting;

public class BaseTabActivity extends TabActivity{
	
	public void goHome(View view){
		Intent intent = new Intent(BaseTabActivity.this, Home.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}
	
	public void goSetting(View view){
		Intent intent = new Intent(BaseTabActivity.this, Setting.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}
	
	public void onBackPressed()
    {
        super.onBackPressed();
        
    }
}
