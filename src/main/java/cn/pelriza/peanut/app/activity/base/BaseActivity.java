/*
 * Base for child screens hosted in a BaseGroup under Home: it reaches Home two parent levels up to
 * update tab counts, opens the settings screen, and hands the back key to the hosting group.
 */
package cn.pelriza.peanut.app.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.pelriza.peanut.app.activity.Home;
import cn.pelriza.peanut.app.activity.Setting;

public class BaseActivity extends Activity{
	/**
	 * 通过Group的Parent(Home)刷新Tab栏件数
	 */
	public void refreshTabBar(int index, int newCount){
		// The hierarchy must be child, then BaseGroup, then Home, or this cast fails.
		Home home = (Home)this.getParent().getParent();
		if(home != null){
			home.updateTabCount(index, newCount);
		}
	}
	
	public void goSetting(View view){
		Intent intent = new Intent(BaseActivity.this, Setting.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}
	
	// 覆写返回键，采用ActivityGroup的回调
	public void onBackPressed()
    {
        Activity parent = getParent(); 
        if (parent == null)
        { 
        	// 未定义父类的场合，执行默认处理
        	super.onBackPressed();
        } 
        else
        { 
        	// 如果有父类，执行父类回调
        	BaseGroup baseGroup = (BaseGroup)parent;
        	baseGroup.onBackPressed();
        } 
    }
}
