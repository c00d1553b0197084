/*
 * Hosts the vote section: on creation it adds the VoteList activity under the id "first", and it
 * sets the tag to "vote".
 */
package cn.pelriza.peanut.app.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.pelriza.peanut.app.activity.base.BaseGroup;

public class VoteGroup extends BaseGroup {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent voteListIntent = new Intent(this, VoteList.class);
		addActivity("first", voteListIntent);
	}

	@Override
	protected void setTag() { 
		tag = "vote";
	}
}
