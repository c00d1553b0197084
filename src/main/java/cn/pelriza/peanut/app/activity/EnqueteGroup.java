/*
 * Builds the enquete tab group: it sets the tag "enquete" and adds EnqueteList as its first child
 * under the key "first".
 */
package cn.pelriza.peanut.app.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.pelriza.peanut.app.activity.base.BaseGroup;

public class EnqueteGroup extends BaseGroup {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this,EnqueteList.class);
		addActivity("first", intent);
	}
	
	protected void setTag(){
		tag = "enquete";
	}
}
