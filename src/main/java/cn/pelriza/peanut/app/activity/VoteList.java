/*
 * Shows the user's current votes and vote history as two lists in one screen, switching which one
 * is visible with two tab buttons. Both lists are first filled from the local SQLite database and,
 * when the user is authenticated, refreshed from the server through VoteBiz or VoteHistoryBiz,
 * whose results come back as messages to the WebHandler subclasses below. Those handlers write the
 * fetched votes to the database, update the in-memory lists the adapters share, and drive the
 * refresh button's loading animation and enabled state. The history list pages older votes through
 * a footer row, and opening a vote needs a checked token, which VoteOnItemClickHandler obtains
 * first if needed.
 */
package cn.pelriza.peanut.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.biz.VoteBiz;
import cn.pelriza.peanut.biz.VoteHistoryBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.InternetUtils;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 投票列表
 */

public class VoteList extends BaseActivity {

	/** 定义当前投票列表常量 */
	private static final int ACTIVE_LIST = 1;
	/** 定义历史投票列表常量 */
	private static final int INACTIVE_LIST = 2;
	/** 显示当前投票列表ListView */
	private ListView activeVoteList;
	/** 显示历史投票列表ListView */
	private ListView inactiveVoteList;
	/** 当前投票列表Button */
	private Button activeListButton;
	/** 历史投票列表Button */
	private Button inactiveListButton;
	/** 刷新列表按钮 */
	private ImageButton refreshButton;
	/** 列表底部视图 */
	private View footerView;
	/** 动画类成员变量 */
	private AnimationDrawable LoadingAnim;
	/** 当前投票列表数组 */
	private List<Vote> activeVoteArray;
	/** 历史投票列表数组 */
	private List<Vote> inactiveVoteArray;
	/** 当前投票列表Adapter */
	private VoteListAdapter adapter;
	/** 历史投票列表Adapter */
	private VoteListAdapter inactiveAdapter;
	/** 列表的状态 */
	private int status;

	/**
	 * Shared by every database access in this activity: each reader or handler creates a new
	 * helper, opens db, and closes db before returning, so neither field holds an open database
	 * between calls.
	 */
	private MySQLhelper helper;
	private SQLiteDatabase db;
	/**ProgressDialog用于显示抓取信息的时候等待画面*/
	public ProgressDialog myDialog;

	/**
	 * 初始化界面数据
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote_list);

		activeVoteList = (ListView) findViewById(R.id.active_vote_list);
		inactiveVoteList = (ListView) findViewById(R.id.inactive_vote_list);
		activeListButton = (Button) findViewById(R.id.active_vote_button);
		inactiveListButton = (Button) findViewById(R.id.inactive_vote_button);
		refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		// Inflated once and reused; onResume and the history handlers add or remove this same view
		// object, so presence is tested with getFooterViewsCount.
		footerView = LayoutInflater.from(this).inflate(
				R.layout.vote_list_foot_view, null);

		// The footer is the "load more" row of the history list. It is added before the adapter is
		// set below, because older ListView versions accept footers only before setAdapter.
		inactiveVoteList.addFooterView(footerView);

		activeListButton.setOnClickListener(activeButtonListener);
		inactiveListButton.setOnClickListener(inactiveButtonListener);
		refreshButton.setOnClickListener(refreshButtonListener);
		
		activeVoteList.setOnItemClickListener(activeVoteOnItemClick);
		inactiveVoteList.setOnItemClickListener(inactiveVoteOnItemClick);

		// Each adapter keeps a reference to the list object passed here, so later updates must
		// clear and refill these lists in place and then call notifyDataSetChanged; assigning a
		// new list would leave the adapter showing the old one.
		activeVoteArray = new ArrayList<Vote>();
		adapter = new VoteListAdapter(activeVoteArray, false);
		activeVoteList.setAdapter(adapter);
		
		inactiveVoteArray = new ArrayList<Vote>();
		inactiveAdapter = new VoteListAdapter(inactiveVoteArray,true);
		inactiveVoteList.setAdapter(inactiveAdapter);

		// Starts on the current-votes tab, which also sets status, the value the refresh listener
		// uses to pick which list to fetch.
		showVoteList(ACTIVE_LIST);
	}

	/**
	 * 刷新数据
	 */
	protected void onResume() {
		super.onResume();
		// Reloads both lists from the local database each time the screen returns, so entries
		// written by the handlers or elsewhere appear before any network refresh.
		List<Vote> voteArray = this.getActiveData();
		this.activeVoteArray.clear();
		this.activeVoteArray.addAll(voteArray);
		adapter.notifyDataSetChanged();
		
		voteArray = this.getInactiveData();
		this.inactiveVoteArray.clear();
		this.inactiveVoteArray.addAll(voteArray);
		inactiveAdapter.notifyDataSetChanged();
		
		// Keeps the load-more footer only when local history exists: for example 5 stored votes
		// with no footer adds it, and 0 stored votes with a footer removes it.
		if (this.inactiveVoteArray.size() > 0
				&& this.inactiveVoteList.getFooterViewsCount() == 0)
			this.inactiveVoteList.addFooterView(footerView);
		else if (voteArray.size() == 0
				&& this.inactiveVoteList.getFooterViewsCount() > 0)
			this.inactiveVoteList.removeFooterView(footerView);

		// performClick runs refreshButtonListener directly, which then checks connectivity and
		// fetches the list selected by status.
		if (UserStatus.authenticate) {
			refreshButton.performClick();
		}
	}

	/**
	 * 显示所选类型投票列表
	 * 
	 * @param type 列表类型
	 */
	private void showVoteList(int type) {

		// Recorded first so a refresh started after this call targets the list just shown.
		status = type;
		switch (type) {
		case ACTIVE_LIST:
			activeVoteList.setVisibility(View.VISIBLE);
			inactiveVoteList.setVisibility(View.GONE);

			// The button of the visible list is disabled, so only the other tab can be tapped.
			activeListButton.setEnabled(false);
			inactiveListButton.setEnabled(true);
			break;
		case INACTIVE_LIST:
			activeVoteList.setVisibility(View.GONE);
			inactiveVoteList.setVisibility(View.VISIBLE);

			activeListButton.setEnabled(true);
			inactiveListButton.setEnabled(false);
			break;
		}
	}

	/**
	 * 当前投票列表按钮监听
	 */
	private OnClickListener activeButtonListener = new OnClickListener() {
		public void onClick(View v) {
			// The refresh button is disabled from a handler's start message until its result or
			// error message, so tab switching is ignored while a fetch is running; this keeps
			// status matched to the request in flight.
			if (refreshButton.isEnabled()) {
				showVoteList(ACTIVE_LIST);
				if (UserStatus.authenticate) {
					refreshButton.performClick();
				}
			}
		}
	};

	/**
	 * 历史投票列表按钮监听
	 */
	private OnClickListener inactiveButtonListener = new OnClickListener() {
		public void onClick(View v) {
			if (refreshButton.isEnabled()) {
				showVoteList(INACTIVE_LIST);
				if (UserStatus.authenticate) {
					refreshButton.performClick();
				}
			}
		}
	};

	/**
	 * 刷新按钮监听
	 */
	private OnClickListener refreshButtonListener = new OnClickListener() {
		public void onClick(View v) {
			if(InternetUtils.hasInternet(VoteList.this)){
				if (UserStatus.authenticate) {
					// status decides the handler type: the current list is replaced via
					// ActiveRefreshHandle, the history list via InactiveRefreshHandle.
					switch (status) {
					case ACTIVE_LIST:
						VoteBiz biz = new VoteBiz(VoteList.this);
						biz.updateActiveVoteList(new ActiveRefreshHandle(
								VoteList.this));
						break;
					case INACTIVE_LIST:
						VoteHistoryBiz historyBiz = new VoteHistoryBiz(VoteList.this);
						// A refresh of history passes null for the id argument, unlike the
						// load-more path which passes the id from the first stored history vote.
						historyBiz.updateInactiveVoteList(new InactiveRefreshHandle(
								VoteList.this), null, null, 20);
						break;
					}
				} else {
					// 用户未登录，跳转到登录页
					Intent intent = new Intent(VoteList.this, Login.class);
					startActivity(intent);
				}
			}else{
				Toast.makeText(VoteList.this, R.string.networkConnectionNotAvailable, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 列表查看监听
	 */
	private OnItemClickListener activeVoteOnItemClick = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(InternetUtils.hasInternet(VoteList.this)){
				if (UserStatus.authenticate) {
					// adapter positions map one to one to activeVoteArray, since this list has no
					// header or footer.
					Vote vote = (Vote) adapter.getItem(position);
					// With a checked token the vote page opens at once; otherwise the token is
					// checked first and VoteOnItemClickHandler opens the same page on success.
					if (UserStatus.hasCheckToken) {
						Intent intent = new Intent(VoteList.this, MyWebView.class);
						Bundle bundle = new Bundle();
						String url = "https://www.vote-portal.example/login/smartphoneLogin";
						bundle.putString("url", url);
						bundle.putString("title", getResources().getString(R.string.vote));
						// The vote id is joined with %26 rather than a literal ampersand, so it
						// stays inside the next parameter value; for vote id 42 the tail is
						// next=.../vote/show?app_type=android%26vote_id=42.
						bundle.putString("post_data", "app_type=android&" + "mobile_token="
								+ UserStatus.token + "&next=" + "https://www.vote-portal.example/vote/show"
								+ "?app_type=android%26vote_id="
								+ vote.getVote_id());
						// The page is opened through the parent activity, which this cast requires
						// to be a VoteGroup, instead of through startActivity.
						intent.putExtras(bundle);
						((VoteGroup) getParent()).addActivity("child", intent);
					} else {
						// 调用checkAndUpdateMobileToken()对Token进行校验
						UserBiz biz = new UserBiz(VoteList.this);
						biz.checkAndUpdateMobileToken(new VoteOnItemClickHandler(
								VoteList.this, vote));
					}
				} else {
					Intent intent = new Intent(VoteList.this, Login.class);
					startActivity(intent);
				}
			}else{
				Toast.makeText(VoteList.this, R.string.networkConnectionNotAvailable, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 列表查看监听
	 */
	private OnItemClickListener inactiveVoteOnItemClick = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(InternetUtils.hasInternet(VoteList.this)){
				// The footer sits after the adapter's items, so its position equals the adapter
				// count; with 20 history votes, positions 0 to 19 are votes and 20 is the
				// load-more row.
				if (position == inactiveAdapter.getCount()) {
					if (UserStatus.authenticate) {
						//从历史记录中读取quiz
						VoteHistoryBiz historyBiz = new VoteHistoryBiz(VoteList.this);
						// The database is opened only to read the first stored history vote and is
						// closed before the request starts.
						helper = new MySQLhelper(VoteList.this);
						db = helper.getReadableDatabase();
						Vote vote = historyBiz
								.getFirstInactiveVote(db);
						db.close();
						// With no stored history, maxId stays null and the request has no id
						// bound. Otherwise paging continues from the id of the vote returned by
						// getFirstInactiveVote.
						Integer maxId = null;
						if (vote != null)
							maxId = vote.getVote_id();
		
						historyBiz.updateInactiveVoteList(
								new InactiveRefreshMoreHandle(VoteList.this), null,
								maxId, 20);
					} else {
						// 用户未登录，跳转到登录页
						Intent intent = new Intent(VoteList.this, Login.class);
						startActivity(intent);
					}
				} else {
		
					if (UserStatus.authenticate) {
						// Any position below the count is a real history vote and is opened the
						// same way as a current vote.
						Vote vote = (Vote) inactiveAdapter.getItem(position);
						if (UserStatus.hasCheckToken) {
							Intent intent = new Intent(VoteList.this,
									MyWebView.class);
							Bundle bundle = new Bundle();
							String url = "https://www.vote-portal.example/login/smartphoneLogin";
							bundle.putString("url", url);
							bundle.putString("title", getResources().getString(R.string.vote));
							bundle.putString("post_data", "app_type=android&"
									+ "mobile_token=" + UserStatus.token + "&next="
									+ "https://www.vote-portal.example/vote/show" + "?app_type=android%26vote_id="
									+ vote.getVote_id());
							intent.putExtras(bundle);
							((VoteGroup) getParent()).addActivity("child", intent);
						} else {
							// 调用checkAndUpdateMobileToken()对Token进行校验
							UserBiz biz = new UserBiz(VoteList.this);
							biz.checkAndUpdateMobileToken(new VoteOnItemClickHandler(
									VoteList.this, vote));
						}
		
					} else {
						// 用户未登录，跳转到登录页
						Intent intent = new Intent(VoteList.this, Login.class);
						startActivity(intent);
					}
				}
			} else{
				Toast.makeText(VoteList.this, R.string.networkConnectionNotAvailable, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 从数据库中取得当前投票列表数据
	 */
	private List<Vote> getActiveData() {
		// Reads the current votes that VoteBiz selects for display from the local database.
		List<Vote> voteArray = new ArrayList<Vote>();
		helper = new MySQLhelper(this);
		db = helper.getReadableDatabase();
		VoteBiz biz = new VoteBiz(this);
		try {
			// Any exception from getShowList yields an empty list, so the screen shows no current
			// votes rather than failing.
			voteArray = biz.getShowList(db);
		} catch (Exception e) {
			e.printStackTrace();
			voteArray = new ArrayList<Vote>();
		}
		db.close();
		return voteArray;
	}

	/**
	 * 从数据库中取得历史投票列表数据
	 */
	private List<Vote> getInactiveData() {
		List<Vote> voteArray = new ArrayList<Vote>();

		helper = new MySQLhelper(this);
		db = helper.getReadableDatabase();
		// Reads every row of quiz_history with no filter or ordering argument, so the list order
		// is whatever the query returns.
		Cursor cursor = db.query("quiz_history", null, null, null, null, null,
				null);
		// On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();

		try {
			while (!cursor.isAfterLast()) {
				// Each row is mapped to a Vote by ObjectUtils.dbRecordToObject and appended in
				// cursor order.
				Vote vote = (Vote) ObjectUtils.dbRecordToObject(cursor,
						Vote.class);
				voteArray.add(vote);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			// A failure stops the loop but keeps the votes already added, so a partial history can
			// be shown.
			e.printStackTrace();
		}
		cursor.close();
		db.close();
		return voteArray;
	}

	/**
	 * 内部类，投票列表Adapter
	 */
	private class VoteListAdapter extends BaseAdapter {

		/**
		 * The same list object the activity owns, not a copy; getCount and getView read it on each
		 * call.
		 */
		private List<Vote> list = null;  
		/**
		 * True for the history list, which shows a fixed not-voteable label instead of the answer
		 * status.
		 */
		private boolean isinactive;
		/**
		 * Formats dates as a two-digit year, month and day separated by slashes.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
		
		private LayoutInflater inflater = LayoutInflater.from(VoteList.this);
		
		public VoteListAdapter(){
			
		}

		public VoteListAdapter(List<Vote> list,boolean isinactive) {
			this();
			this.list = list;
			this.isinactive = isinactive;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the id; the click listeners use position, not id, to
			// look up votes.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Vote vote = list.get(position);

			// A recycled row view is reused as is, so every text field is set again below for the
			// new vote.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sub_vote_item, null);
			}

			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.title);
			TextView sendDateTextView = (TextView) convertView
					.findViewById(R.id.send_date);
			TextView answerNumTextView = (TextView) convertView
					.findViewById(R.id.answer_number);
			TextView answerPeriodTextView = (TextView) convertView
					.findViewById(R.id.answer_period);
			TextView answerStatusTextView = (TextView) convertView
					.findViewById(R.id.answer_status);

			String title = vote.getTitle();
			int answerStatus = vote.getAnswer_status();
			int answerNum = vote.getAnswer_number();
			String sendDate = null;
			String answerPeriod = null;
			// A missing start or end time is shown as the no_answer_period string instead of a
			// formatted date.
			if (vote.getStart_time() == null)
				sendDate = getResources().getString(R.string.no_answer_period);
			else
				sendDate = format.format(vote.getStart_time());

			if (vote.getEnd_time() == null)
				answerPeriod = getResources()
						.getString(R.string.no_answer_period);
			else
				answerPeriod = format.format(vote.getEnd_time());

			titleTextView.setText(title);
			answerNumTextView.setText(String.valueOf(answerNum));
			sendDateTextView.setText(sendDate);
			answerPeriodTextView.setText(answerPeriod);
			// History rows always read unvoteable regardless of answer_status.
			if (isinactive) {
				answerStatusTextView.setText(R.string.unvoteable);
			} else {
				// answer_status 1 shows the voted label in gray; any other value shows the
				// not-voted label with the orange selector colors.
				if (answerStatus == 1) {
					answerStatusTextView.setText(R.string.voted);
					answerStatusTextView.setTextColor(getResources().getColor(R.color.gray));
				} else {
					answerStatusTextView.setText(R.string.not_voteing);
					answerStatusTextView.setTextColor(getResources()
							.getColorStateList(
									R.drawable.data_list_item_orange_textview_selector));
				}
			}
			return convertView;
		}

	}

	/**
	 * 内部类，处理当前投票列表更新
	 */
	class ActiveRefreshHandle extends WebHandler {
		public ActiveRefreshHandle(Context context) {
			super(context);

		}
		/** 覆写继承的父类的openDialog()*/
		public void openDialog(){
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			// Stored in the activity's myDialog field, shared by all four handlers, so whichever
			// handler closes last dismisses the dialog shown most recently.
			myDialog = ProgressDialog.show(VoteList.this,
					strDialogTitle, strDialogBody, true);
		}
		
		@Override
		public void closeDialog() {
			// Checks for null and showing state, so closing is harmless when no dialog was opened.
			if (myDialog != null
					&& myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// On this code the user is marked as not authenticated with the token treated as
			// checked, so later taps go to the login screen until authenticate is set again.
			case 107:
				//用户登录失败
				UserStatus.hasCheckToken = true ;
				UserStatus.authenticate = false;
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.token_error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				// 开始更新
				refreshButton.setEnabled(false);
				// The button is disabled before the animation is read, so getCurrent returns the
				// drawable for the disabled state, and that animation is started.
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			case 2:

				// The drawable is read while the button is still disabled, the same state in which
				// it was started, so stop reaches the running animation before re-enabling.
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);

				Bundle bundle = msg.getData();
				// The result holds list_length plus one Serializable Vote per index key; for
				// length 3 the keys are "0", "1" and "2".
				int length = bundle.getInt("list_length");

				// 将抓取到的数据显示
				helper = new MySQLhelper(VoteList.this);
				db = helper.getReadableDatabase();
				List<Vote> voteArray = null;
				try {
					voteArray = new ArrayList<Vote>();
					for (int i = 0; i < length; i++) {
						Vote vote = (Vote) bundle.getSerializable(String
								.valueOf(i));
						voteArray.add(vote);
					}
				} catch (Exception e) {
					// If reading a vote fails, the votes read so far are kept and still saved and
					// shown below.
					e.printStackTrace();
				}

				VoteBiz biz = new VoteBiz(VoteList.this);
				// The fetched votes are saved, then the unanswered count is read from the same
				// open database before it is closed.
				biz.saveActiveVoteList(db, voteArray, 0);
				int newCount = biz.getUnAnswerCount(db);
				db.close();

				activeVoteArray.clear();
				activeVoteArray.addAll(voteArray);
				adapter.notifyDataSetChanged();
				// The tab bar badge for the vote tab is updated with the unanswered count just
				// read.
				refreshTabBar(Constants.VOTE_TAG, newCount);

				break;
			case 0:
				// 网络错误
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			// Every code listed here gets the same response: dialog closed, animation stopped,
			// button re-enabled and a server error toast.
			case 100:case 101:case 102:case 103:case 104:case 105:
			case 106:case 108:case 109:case 110:case 111:case 112:
			case 3:
				// 服务器错误
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.webservice_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// The base handler is called after this switch for every message code.
			super.handleMessage(msg);
		}
	}

	/**
	 * 内部类，处理历史投票列表更新
	 */
	class InactiveRefreshHandle extends WebHandler {
		public InactiveRefreshHandle(Context context) {
			super(context);
		}

		/** 覆写继承的父类的openDialog()*/
		public void openDialog(){
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			myDialog = ProgressDialog.show(VoteList.this,
					strDialogTitle, strDialogBody, true);
		}
		
		@Override
		public void closeDialog() {
			if (myDialog != null
					&& myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Same token handling as the current-list handler: the user must log in again before
			// further refreshes.
			case 107:
				closeDialog();
				UserStatus.hasCheckToken = true ;
				UserStatus.authenticate = false;
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.token_error, Toast.LENGTH_SHORT)
						.show();

				break;
			case 1:
				refreshButton.setEnabled(false);
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			case 2:

				// Stopped while still disabled, matching the state in which case 1 started the
				// animation.
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);

				Bundle bundle = msg.getData();
				int length = bundle.getInt("list_length");

				// 将抓取到的数据显示
				helper = new MySQLhelper(VoteList.this);
				db = helper.getReadableDatabase();
				List<Vote> voteArray = null;
				try {
					voteArray = new ArrayList<Vote>();
					for (int i = 0; i < length; i++) {
						Vote vote = (Vote) bundle.getSerializable(String
								.valueOf(i));
						voteArray.add(vote);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// History is replaced, not merged: the stored table is cleared and filled with the
				// fetched votes only.
				VoteHistoryBiz biz = new VoteHistoryBiz(VoteList.this);
				//清除旧数据
				biz.clearInactiveVoteList(db);
				//向数据库插入最新历史记录
				biz.insertVoteList(db,voteArray);
				db.close();

				inactiveVoteArray.clear();
				inactiveVoteArray.addAll(voteArray);
				// The footer is restored if onResume had removed it for an empty history, so more
				// pages can be requested again.
				if (inactiveVoteList.getFooterViewsCount() == 0) {
					inactiveVoteList.addFooterView(footerView);
				}
				inactiveAdapter.notifyDataSetChanged();

				break;
			case 0:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 100:case 101:case 102:case 103:case 104:case 105:
			case 106:case 108:case 109:case 110:case 111:case 112:
			case 3:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.webservice_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 内部类，处理历史投票列表更多
	 */
	class InactiveRefreshMoreHandle extends WebHandler {
		public InactiveRefreshMoreHandle(Context context) {
			super(context);
		}
		/** 覆写继承的父类的openDialog()*/
		public void openDialog(){
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			myDialog = ProgressDialog.show(VoteList.this,
					strDialogTitle, strDialogBody, true);
		}
		
		@Override
		public void closeDialog() {
			if (myDialog != null
					&& myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}

		/**
		 * Handles a load-more page: votes are appended to both the database and the list, and
		 * nothing is cleared.
		 */
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 107:
				closeDialog();
				UserStatus.hasCheckToken = true ;
				UserStatus.authenticate = false;
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.token_error, Toast.LENGTH_SHORT)
						.show();

				break;
			case 1:
				refreshButton.setEnabled(false);
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			case 2:

				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);

				Bundle bundle = msg.getData();
				int length = bundle.getInt("list_length");

				// 将抓取到的数据显示
				helper = new MySQLhelper(VoteList.this);
				db = helper.getReadableDatabase();
				List<Vote> voteArray = null;
				try {
					voteArray = new ArrayList<Vote>();
					for (int i = 0; i < length; i++) {
						Vote vote = (Vote) bundle.getSerializable(String
								.valueOf(i));
						voteArray.add(vote);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				VoteHistoryBiz biz = new VoteHistoryBiz( VoteList.this);
				// Unlike a full history refresh, stored history is not cleared first, so earlier
				// pages remain.
				biz.insertVoteList(db,voteArray);
				db.close();

				// Appended after the existing rows, so the footer position moves to the new count.
				inactiveVoteArray.addAll(voteArray);
				inactiveAdapter.notifyDataSetChanged();
				// A page under 10 votes removes the footer so no further load-more row is offered;
				// for example 7 removes it and 15 keeps it.
				if (length < 10) {
					inactiveVoteList.removeFooterView(footerView);
				}

				break;
			case 0:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 100:case 101:case 102:case 103:case 104:case 105:
			case 106:case 108:case 109:case 110:case 111:case 112:
			case 3:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(VoteList.this,
						R.string.webservice_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * 处理列表点击查看事件
	 */
	class VoteOnItemClickHandler extends WebHandler {
		/**
		 * The vote selected by the tap, kept so the page can be opened for it after the token
		 * check returns.
		 */
		private Vote vote;

		public VoteOnItemClickHandler(Context context, Vote vote) {
			super(context);
			this.vote = vote;
		}
		
		/** 覆写继承的父类的openDialog()*/
		public void openDialog(){
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			myDialog = ProgressDialog.show(VoteList.this,
					strDialogTitle, strDialogBody, true);
		}

		@Override
		public void closeDialog() {
			if (myDialog != null
					&& myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		public void handleMessage(Message msg) {
			// Unlike the list handlers, the base handler runs before this switch.
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				closeDialog();
				Toast.makeText(VoteList.this,
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				// Token校验完成，跳转到webview
				Intent intent = new Intent(VoteList.this, MyWebView.class);
				Bundle bundle = new Bundle();
				String url = "https://www.vote-portal.example/login/smartphoneLogin";
				bundle.putString("url", url);
				bundle.putString("title", getResources().getString(R.string.vote));
				// Builds the same login post data as the direct path, with the token value read
				// from UserStatus when the check succeeds.
				bundle.putString("post_data", "app_type=android&" + "mobile_token="
						+ UserStatus.token + "&next=" + "https://www.vote-portal.example/vote/show"
						+ "?app_type=android%26vote_id=" + vote.getVote_id());
				intent.putExtras(bundle);
				((VoteGroup) getParent()).addActivity("child", intent);
				break;
			case 3:
				closeDialog();
				Toast.makeText(VoteList.this,
						R.string.webservice_error, Toast.LENGTH_SHORT)
						.show();
				break;
			// On this code the user is marked as not authenticated, so the next tap on a vote goes
			// to the login screen.
			case 107:
				closeDialog();
				//更新Token状态
				UserStatus.hasCheckToken = true ;
				UserStatus.authenticate = false;
				Toast.makeText(VoteList.this,
						R.string.token_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
}
