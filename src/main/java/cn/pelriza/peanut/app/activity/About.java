/*
 * Shows the about screen by inflating R.layout.about after BaseActivity's onCreate has run.
 */
package cn.pelriza.peanut.app.activity;

import android.os.Bundle;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;

/**
 * 关于
 */
public class About extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
