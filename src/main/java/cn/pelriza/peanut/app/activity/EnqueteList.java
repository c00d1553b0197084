/*
 * Shows the survey list, loading it from the local database on each resume and, when the user is
 * authenticated, refreshing it from the server through EnqueteBiz. RefreshHandle turns the server
 * result codes into UI updates. Code 1 starts the refresh button animation, 2 saves the new list,
 * redraws it and updates the tab count, and the other codes stop the animation and show an error.
 * Tapping a row starts WarningShowThread, which posts begin and end messages to WarningShowHandle
 * to play a one-second warning animation on the list header. The adapter and both refresh paths
 * share enqueteArray.
 */
package cn.pelriza.peanut.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.EnqueteBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.Constants;
import cn.pelriza.peanut.utils.InternetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EnqueteList extends BaseActivity{
	
	/**
	 * The adapter holds this same list object, so updates must clear and refill it in place and
	 * then call notifyDataSetChanged rather than assign a new list.
	 */
	private List<Survey> enqueteArray;
	private EnqueteListAdapter adapter;
	private ListView enqueteList;
	private SQLiteDatabase db;
	private MySQLhelper helper;
	private ImageButton refreshButton;
	
	//动画效果
	public ProgressDialog myDialog;
	private AnimationDrawable LoadingAnim;
	private View enqueteListHeader;
	
	/**
	 * Non-null while a warning animation is running; taps are ignored until the thread clears it
	 * at the end of run.
	 */
	private WarningShowThread warningShowThread;
	
	/**
	 * A row tap does not open the survey; it only plays the header warning for 1000 ms, and only
	 * if none is already playing.
	 */
	private AdapterView.OnItemClickListener enqueteOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(warningShowThread == null){
				Handler handler = new WarningShowHandle();
				warningShowThread = new WarningShowThread(handler, 1000);
				warningShowThread.start();
			}
		}
	};
	
private View.OnClickListener refreshButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a network the method shows a toast and returns before checking login, so no
			// request or Login screen follows.
			if(!InternetUtils.hasInternet(EnqueteList.this)){
				Toast.makeText(EnqueteList.this, R.string.networkConnectionNotAvailable, Toast.LENGTH_SHORT).show();
				return;
			}
			if(UserStatus.authenticate){
				EnqueteBiz biz = new EnqueteBiz(EnqueteList.this);
				
				biz.updateEnqueteList(new RefreshHandle(EnqueteList.this));
				
			}else{
				// An unauthenticated user is sent to Login instead of refreshing.
				Intent intent = new Intent(EnqueteList.this, Login.class);
				startActivity(intent);
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enquete_list);
    	((TextView)this.findViewById(R.id.title_text)).setText(R.string.enquete_list);
    	
    	enqueteList = (ListView) findViewById(R.id.enquete_list);
    	refreshButton = (ImageButton) findViewById(R.id.refresh_button);
    	enqueteListHeader = findViewById(R.id.list_header);
    	// The header stays disabled except while the warning animation plays; WarningShowHandle
    	// switches it on and off.
    	enqueteListHeader.setEnabled(false);
    	
    	enqueteList.setOnItemClickListener(enqueteOnItemClick);
    	refreshButton.setOnClickListener(refreshButtonListener);
    	
    	enqueteArray = new ArrayList<Survey>();
    	adapter = new EnqueteListAdapter(enqueteArray);
    	
    	enqueteList.setAdapter(adapter);
    	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//1.读取数据库中的Enquete列表
		List<Survey> enquetes = getData();
		// The database copy is shown first. An authenticated user then gets a server refresh whose
		// result replaces it.
		enqueteArray.clear();
		enqueteArray.addAll(enquetes);
		adapter.notifyDataSetChanged();
		//2.如果登陆状态是真，则模拟点击刷新按钮，判断本地列表跟服务器上列表是否一致
		if(UserStatus.authenticate){
			// performClick runs refreshButtonListener, so the network check and its toast apply
			// here too.
			refreshButton.performClick();
		}
	}

	/**
	 * Opens a new helper and readable database on each call and closes it afterwards. Any
	 * exception from getShowList yields an empty list, so the screen still shows.
	 */
	private List<Survey> getData(){
		//打开数据库
		helper = new MySQLhelper(this);
		db = helper.getReadableDatabase();
		//读取数据
		EnqueteBiz ebiz = new EnqueteBiz(EnqueteList.this);
		List<Survey> list = null;
		try {
			list = ebiz.getShowList(db);
		} catch (Exception e) {
			list = new ArrayList<Survey>();
			e.printStackTrace();
		}
		//关闭数据库
		db.close();
		return list;
	}
	
	private class EnqueteListAdapter extends BaseAdapter{
		
		private List<Survey> list = null;
		private SimpleDateFormat format;
		private LayoutInflater inflater ;
		
		public EnqueteListAdapter(){
			format = new SimpleDateFormat("yy/MM/dd");
			inflater = LayoutInflater.from(EnqueteList.this);
		}
		
		public EnqueteListAdapter(List<Survey> list){
			this();
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Row ids are just positions, not survey ids.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Survey current = list.get(position);
			// A recycled row is reused, and a new one is inflated only when none is passed in.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.sub_enquete_item, null);
			}
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			TextView pointTextView = (TextView) convertView.findViewById(R.id.point);
			TextView sendDateTextView = (TextView) convertView.findViewById(R.id.send_date);
			TextView answerPeriodTextView = (TextView) convertView.findViewById(R.id.answer_period);
			TextView answerStatusTextView = (TextView) convertView.findViewById(R.id.answer_status);
			
			String title = current.getTitle();
			Integer point = current.getPoint();
			String sendDate,answerPeriod;
			// A missing send date shows the same no_answer_period text as a missing answer period.
			if (current.getSend_date()==null){
				sendDate = getResources().getString(R.string.no_answer_period);
			}else{
				sendDate = format.format(current.getSend_date());
			}
			if (current.getAnswer_period()==null){
				answerPeriod = getResources().getString(R.string.no_answer_period);
			}else{
				answerPeriod = format.format(current.getAnswer_period());
			}
			
			// Only status 1 shows as answered. Any other value sets empty text, so a recycled row
			// does not keep an earlier row's label.
			if (current.getAnswer_status() == 1){
				answerStatusTextView.setText(R.string.answered);
			}else{
				answerStatusTextView.setText("");
			}
			
			titleTextView.setText(title);
			// String.valueOf on a null Integer resolves to the Object overload and shows "null".
			pointTextView.setText(String.valueOf(point));
			sendDateTextView.setText(sendDate);
			answerPeriodTextView.setText(answerPeriod);
			
			return convertView;
		}
	}
	
	/**
	 * Receives the refresh results posted for EnqueteBiz.updateEnqueteList, with msg.what as the
	 * status code.
	 */
	class RefreshHandle extends WebHandler{
		
		public RefreshHandle(Context context) {
			super(context);
		}

		@Override
		public void openDialog() {
			String strDialogTitle = EnqueteList.this.getResources().getString(R.string.hint);
			String strDialogBody = EnqueteList.this.getResources().getString(R.string.logining);
			myDialog = ProgressDialog.show(EnqueteList.this, strDialogTitle,
					strDialogBody, true);
		}

		@Override
		public void closeDialog() {
			// The null check lets closeDialog run even when no dialog was ever opened.
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0://网络错误
				closeDialog();
				// Takes the drawable the button's state-list background is currently showing and
				// stops it as an AnimationDrawable.
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(EnqueteList.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			case 1://开始更新时
				// Disabling the button blocks a second refresh while one is loading.
				refreshButton.setEnabled(false);
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			case 2://更新成功
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Bundle bundle = msg.getData();
				//从bundle中将survey列表解析出来
				int listLength = bundle.getInt("list_length");
				List<Survey> enqueteList = null;
				try {
					enqueteList = new ArrayList<Survey>();
					for(int i = 0; i < listLength; i++){
						Survey survey = (Survey) bundle.getSerializable(String.valueOf(i));
						enqueteList.add(survey);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//ENQUETE数据插入数据库
				helper = new MySQLhelper(EnqueteList.this);
				db = helper.getReadableDatabase();
				EnqueteBiz ebiz = new EnqueteBiz(EnqueteList.this);
				// The list is saved and the unanswered count is read on the same connection before
				// it is closed.
				ebiz.saveEnqueteList(db, enqueteList, 0);
				int unAnswerCount = ebiz.getUnAnswerCount(db);
				db.close();
				//刷新列表
				enqueteArray.clear();
				enqueteArray.addAll(enqueteList);
				adapter.notifyDataSetChanged();
				//刷新TabBar
				EnqueteList.this.refreshTabBar(Constants.ENQUETE_TAG, unAnswerCount);
				break;
			case 3://WebService连接失败
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(EnqueteList.this, R.string.webservice_error, Toast.LENGTH_SHORT).show();
				break;
			// These codes show the raw number in a toast.
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(EnqueteList.this, msg.what+"", Toast.LENGTH_SHORT).show();
				break;
			// An invalid token marks the token as checked and clears authentication, so the next
			// refresh tap opens Login.
			case 107:
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(EnqueteList.this, R.string.token_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// The base handler runs after every code, including unknown ones.
			super.handleMessage(msg);
		}
	}
	
	/**
	 * 显示提示动画的线程
	 *
	 */
	class WarningShowThread extends Thread{
		/**
		 * Sends message 1, sleeps waitTime ms, then sends message 2.
		 */
		private Handler handler;
		//等待时间
		private int waitTime;
		//消息
		private Message beginMsg;
		private Message endMsg;
		//构造函数
		public WarningShowThread(Handler handler,int waitTime){
			this.handler = handler;
			this.waitTime = waitTime;
			// Each thread makes its own two Message objects and sends each of them once.
			this.beginMsg = new Message();
			this.endMsg = new Message();
		}
		//线程运行函数
		public void run(){
			//开始
			beginMsg.what = 1;
			handler.sendMessage(beginMsg);
			//等待指定时间
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}finally{
				//到时间后通知handle
				endMsg.what = 2;
				handler.sendMessage(endMsg);			
			}
			// Clearing the field lets the next row tap start a new warning.
			warningShowThread = null;
		}
	}
	
	class WarningShowHandle extends Handler{
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AnimationDrawable warningAnim;
			switch (msg.what) {
			//开始提示动画
			case 1:
				// The header is enabled before its background's current drawable is read, so
				// getCurrent is taken in the enabled state.
				enqueteListHeader.setEnabled(true);
				warningAnim = (AnimationDrawable) ((StateListDrawable)enqueteListHeader.getBackground()).getCurrent();
				warningAnim.start();
				break;
			//提示动画结束
			case 2:
				warningAnim = (AnimationDrawable) ((StateListDrawable)enqueteListHeader.getBackground()).getCurrent();
				warningAnim.stop();
				// The animation is stopped while the header is still enabled, and only then is the
				// header disabled.
				enqueteListHeader.setEnabled(false);
				break;
			default:
				break;
			}			
		}		
	}
}
