/*
 * Group for the notice tab: onCreate adds NoticeList as the first child under the key first, and
 * setTag sets the tag to notice.
 */
package cn.pelriza.peanut.app.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.pelriza.peanut.app.activity.base.BaseGroup;

/**
 * @see BaseGroup  Group功能共通化
*/
public class NoticeGroup extends BaseGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 通过Intent对象打开第一个Activity
		Intent intent = new Intent(this, NoticeList.class);
		addActivity("first", intent);
	}

	@Override
	protected void setTag() {
		tag = "notice";
	}

}
