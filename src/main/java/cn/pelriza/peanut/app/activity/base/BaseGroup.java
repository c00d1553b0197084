/*
 * Shows one child activity at a time inside its container, each started by tag through the
 * LocalActivityManager. On creation it registers itself with its Home parent under the tag a
 * subclass assigns in setTag. Each addActivity swaps the container's content for the new child's
 * window and keeps that child's Intent. The child tagged "first" acts as the group's home: back
 * from any other child returns to it, and back on it asks before leaving.
 */
package cn.pelriza.peanut.app.activity.base;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.Home;

import java.util.HashMap;

public abstract class BaseGroup extends ActivityGroup {
    // TAG
    protected String tag;
    
    protected String currentTag;

    // Activity容器布局
    protected LinearLayout container;
    
    // Intent集合
    protected HashMap<String, Intent> intents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group);

        {
            // 定义LinearLayout
            container = (LinearLayout)findViewById(R.id.containerBody);
            intents = new HashMap<String, Intent>();
            // 获取Perant
            Home home = (Home) this.getParent();
            // 定义当前Activity的TAG
            setTag();
            // 将当前Activity添加到Group
            home.addActivity(tag, this);
        }
    }

    public void addActivity(String tag, Intent intent) {
    	// 设置模式
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.currentTag = tag;
        // 保存Intent
        intents.put(tag, intent);
        container.removeAllViews();
        Window window = getLocalActivityManager().startActivity(tag, intent);
        container.addView(window.getDecorView());
    }

    public void goHome() {
    	// 确认不是home Activity
        if (!"first".equals(currentTag)) {
        	// 获取第一个Activity的Intent
        	Intent intent = intents.get("first");
            this.addActivity("first", intent);
        }
    }

    @Override
    public void onBackPressed() {
        // 如果是第一个画面，点击后弹出提示画面
        if (!"first".equals(currentTag)) {
            goHome();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.warning);
            b.setMessage(R.string.app_exit);
            b.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Calling onBackPressed() here would reopen this dialog, so the
                            // inherited handling is invoked directly.
                            BaseGroup.super.onBackPressed();
                        }
                    });
            b.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	dialog.cancel();
                        }
                    });
            b.show();
        }
    }
    
    protected abstract void setTag();
}
