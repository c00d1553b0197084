/*
 * Hosts the four main tabs, each running one activity group, and lets other screens switch tabs,
 * send a group back to its first screen or set a tab's count badge. Groups put themselves into the
 * groups map through addActivity, keyed by their TAGS entry, and showTab looks them up by that
 * same key. An int extra "tab", whether it arrives at launch or through onNewIntent, selects that
 * tab and calls goHome on its group.
 */
package cn.pelriza.peanut.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseGroup;
import cn.pelriza.peanut.app.activity.base.BaseTabActivity;

import java.util.HashMap;

/**
 * 主画面：问卷、投票、消息、更多四个Tab，每个Tab是一个Group
 */
public class Home extends BaseTabActivity {

	/** Tab的顺序即Group的TAG顺序 */
	private static final String[] TAGS = { "enquete", "vote", "notice", "more" };

	/** 各Group在onCreate时登记自己 */
	private HashMap<String, BaseGroup> groups = new HashMap<String, BaseGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		TabHost tabHost = getTabHost();
		addTab(tabHost, TAGS[0], R.string.enquete, R.drawable.survey, EnqueteGroup.class);
		addTab(tabHost, TAGS[1], R.string.vote, R.drawable.vote, VoteGroup.class);
		addTab(tabHost, TAGS[2], R.string.notice, R.drawable.notice, NoticeGroup.class);
		addTab(tabHost, TAGS[3], R.string.more, R.drawable.more, MoreGroup.class);

		showTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a later getIntent() sees the newest tab extra rather
		// than the launch one.
		setIntent(intent);
		showTab(intent);
	}

	private void addTab(TabHost tabHost, String tag, int textId, int imageId, Class<?> group) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.sub_table_tab_item, null);
		((ImageView) indicator.findViewById(R.id.main_activity_tab_image)).setImageResource(imageId);
		((TextView) indicator.findViewById(R.id.main_activity_tab_text)).setText(textId);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, group)));
	}

	/**
	 * 通知栏打开时（extra "tab"）显示该Tab的第一个画面
	 */
	private void showTab(Intent intent) {
		if (intent.hasExtra("tab")) {
			int tab = intent.getIntExtra("tab", 0);
			getTabHost().setCurrentTab(tab);
			// A group that has not called addActivity yet is missing from the map, and then only
			// the tab switch happens.
			BaseGroup group = groups.get(TAGS[tab]);
			if (group != null) {
				group.goHome();
			}
		}
	}

	public void addActivity(String tag, BaseGroup group) {
		groups.put(tag, group);
	}

	/**
	 * 在Tab上显示件数，0件时隐藏
	 */
	public void updateTabCount(int index, int newCount) {
		// index is the tab position, so 0 is the enquete tab; a count of 0 hides the badge, and 4
		// shows "4".
		View indicator = getTabWidget().getChildTabViewAt(index);
		((TextView) indicator.findViewById(R.id.message_num)).setText(String.valueOf(newCount));
		indicator.findViewById(R.id.message_num_view).setVisibility(
				newCount > 0 ? View.VISIBLE : View.GONE);
	}
}
