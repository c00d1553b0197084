/*
 * Shows the signed-in user's profile and keeps it in step with the server. On resume it reads the
 * cached JSON profile from USERINFO_CONFIG and fills the views. When UserStatus.authenticate is
 * set, it also fires the refresh button at once. A refresh goes through UserBiz, whose replies
 * arrive as message codes at RefreshHandle. On success the new profile is cached and shown, the
 * icon file is deleted if the image address changed, and the icon is fetched again through
 * RefreshIconHandler. The bitmap field holds the decoded icon and is recycled before each
 * replacement and on destroy.
 */
package cn.pelriza.peanut.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.User;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.utils.FileUtils;
import cn.pelriza.peanut.utils.InternetUtils;
import cn.pelriza.peanut.utils.ObjectUtils;
import cn.pelriza.peanut.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * "用户信息"界面
 */
public class UserInfo extends BaseActivity {
	
	/**
	 * Cached profile stored as JSON text; an empty read is treated as no cached user.
	 */
	public static String USERINFO_CONFIG = "/data/data/cn.pelriza.peanut/config/userinfo.txt";
	/**
	 * Local copy of the user's icon; whether this file exists decides if a download is needed.
	 */
	public static String USERICON_CONFIG = "/data/data/cn.pelriza.peanut/config/icon.jpg";
	
	private TextView userNameTextView;
	private TextView sexTextView;
	private TextView addressTextView;
	private TextView pointTextView;
	private ImageView iconImageView;
	private ImageButton refreshButton;
	private ListView changeUserListView;
	
    /**
     * Only one decoded icon is kept; destroyBitmap runs before every reassignment so the previous
     * bitmap is recycled.
     */
    private Bitmap bitmap;
    
    //更新对话框
    public ProgressDialog myDialog;
	
	//刷新动画
	private AnimationDrawable LoadingAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		//设置自己的界面
		setContentView(R.layout.user_info);
		//显示标题
		((TextView)findViewById(R.id.title_text)).setText(R.string.user_info);
		//获得各种控件
		userNameTextView = (TextView)findViewById(R.id.user_name);
		sexTextView = (TextView)findViewById(R.id.user_gender);
		addressTextView = (TextView)findViewById(R.id.user_address);
		pointTextView = (TextView)findViewById(R.id.user_point);
		refreshButton = (ImageButton)findViewById(R.id.refresh_button);
		changeUserListView = (ListView)findViewById(R.id.change_user_list_view);
		iconImageView = (ImageView)findViewById(R.id.icon);
		//设置监听器
		refreshButton.setOnClickListener(refreshButtonListener);
		// Kept in a field so the item click listener can look up the tapped row's intent.
		changeUserAdapter = new ChangeUserAdapter();
		changeUserListView.setAdapter(changeUserAdapter);
		changeUserListView.setOnItemClickListener(changeUserListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//读取用户信息
		String userInfoStr = FileUtils.readFileContent(USERINFO_CONFIG);
		User user = null;
	    // An empty string from the read means nothing is cached; a parse failure is only logged
	    // and leaves user null, so the views are blanked.
	    if (!"".equals(userInfoStr)) {
	    	try
	    	{
	    		JSONObject userInfoJson = new JSONObject(userInfoStr);
	    		user = (User) ObjectUtils.jsonToObject(userInfoJson, User.class);
	    	}
	    	catch (Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
		//展示用户信息
	    showUserInfo(user);
	    //立即点击刷新按钮
	    if (UserStatus.authenticate) {
	    	// Clicking programmatically reuses the listener's network and login checks, so every
	    	// resume with a valid login starts a server update.
	    	refreshButton.performClick();
	    }
	}

	@Override
	protected void onDestroy() {
		destroyBitmap();
		super.onDestroy();
	}
	
	//显示图片和正确设置控件状态
	private void showUserInfo(User user)
	{
		if (user != null)
		{
			userNameTextView.setText(user.getNick_name());
			sexTextView.setText(user.getSex());
			addressTextView.setText(user.getPanel_region());
			pointTextView.setText(user.getPoint() + "");
			File iconFile = new File(USERICON_CONFIG);
	        // The icon is decoded only when the profile names an image and the local file already
	        // exists; otherwise the placeholder stays until loadUserIcon fetches the file.
	        if (StringUtils.isNotEmpty(user.getImage()) && iconFile.exists()) {
	        	destroyBitmap();
	        	bitmap = BitmapFactory.decodeFile(USERICON_CONFIG);
	    		iconImageView.setImageBitmap(bitmap);
	        }
	        else
	        {
	        	iconImageView.setImageResource(R.drawable.no_icon);
	        }
		}
		else
		{
			userNameTextView.setText("");
			sexTextView.setText("");
			addressTextView.setText("");
			pointTextView.setText("");
			iconImageView.setImageResource(R.drawable.no_icon);
		}
	}
	
	//本地没有头像文件时下载头像
	private void loadUserIcon(User userInfo)
	{
		// A download starts only when no local file exists, the profile names an image, the
		// network is up and the user is authenticated; RefreshIconHandler then decodes the saved
		// file.
		File iconFile = new File(USERICON_CONFIG);
		//文件不存在的话才取
		if (!iconFile.exists())
		{
		    //有图片的话才取
			if (StringUtils.isNotEmpty(userInfo.getImage()))
			{	
				if (InternetUtils.hasInternet(UserInfo.this) && UserStatus.authenticate)
				{
					UserBiz biz = new UserBiz(UserInfo.this);
					biz.loadUserIcon(new RefreshIconHandler(), userInfo.getImage());
				}
			}
		}
	}
	
    private void destroyBitmap(){
    	// The isRecycled check avoids recycling twice; setting the field to null marks that no
    	// bitmap is held.
    	if(null != bitmap && !bitmap.isRecycled()){
    		bitmap.recycle();
    		bitmap = null;
    	}
    }
    
    //监听刷新按钮
	private View.OnClickListener refreshButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			// Without a network only a toast is shown; when the user is not authenticated the
			// Login screen opens instead of an update.
			if (InternetUtils.hasInternet(UserInfo.this))
			{
				if (UserStatus.authenticate)
				{
					UserBiz biz = new UserBiz(UserInfo.this);
					biz.updateUserInfo(new RefreshHandle(UserInfo.this));
				}
				else
				{
					Intent intent = new Intent(UserInfo.this, Login.class);
					UserInfo.this.startActivity(intent);
				}
			}
			else{
				Toast.makeText(UserInfo.this,R.string.networkConnectionNotAvailable,Toast.LENGTH_SHORT).show();
			}
		}
	};
	
  //用户信息更新的hander
	class RefreshHandle extends WebHandler {
		
		public RefreshHandle(Context c) {
			super(c);
		}

		@Override
		public void openDialog() {
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			myDialog = ProgressDialog.show(UserInfo.this, strDialogTitle, strDialogBody, true);
		}

		@Override
		public void closeDialog() {
			if(myDialog!=null&&myDialog.isShowing()){
				myDialog.dismiss();
			}
		}
		
		public void handleMessage(Message msg) {
			// Code 1 marks the start of the request and 2 is success, with the user under "user"
			// in the data bundle. Code 0 is a network failure and 107 clears the login. Code 3 and
			// the listed 100–112 codes are server errors.
			switch(msg.what){
				case 0:
					closeDialog();
					// The animation is taken from the background's current state while the button
					// is still disabled, so it is the drawable that case 1 started; fetching it
					// after re-enabling would return another state's drawable.
					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton.getBackground()).getCurrent();
					LoadingAnim.stop();
					refreshButton.setEnabled(true);
					Toast.makeText(UserInfo.this, "网络连接错误,更新失败", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// Disabling first switches the state-list background, so the drawable fetched
					// next is the one that animates.
					refreshButton.setEnabled(false);
					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton.getBackground()).getCurrent();
					LoadingAnim.start();
					break;
				case 2:
					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton.getBackground()).getCurrent();
					LoadingAnim.stop();
					refreshButton.setEnabled(true);
					//获取传递的用户信息
					// An empty User stands in when nothing was cached or the cache can't be read,
					// so the comparison below sees an address change.
					User oldUserInfo = new User();
					User userInfo = (User)msg.getData().getSerializable("user");
					//写入新的用户信息
					try
					{
						// The old profile is read before the new one overwrites the file, so the
						// image addresses can be compared below.
						String oldUserInfoStr = FileUtils.readFileContent(USERINFO_CONFIG);
						if (StringUtils.isNotEmpty(oldUserInfoStr))
						{
						    JSONObject oldUserInfoJson = new JSONObject(oldUserInfoStr);
						    oldUserInfo = (User) ObjectUtils.jsonToObject(oldUserInfoJson, User.class);
						}
						JSONObject userInfoJson = ObjectUtils.objectToJson(userInfo);
						FileUtils.writeFileContent(USERINFO_CONFIG, userInfoJson.toString());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					//显示在用户界面
					showUserInfo(userInfo);
					//如果新旧图片地址不一样,删除原文件
					if (!userInfo.getImage().equals(oldUserInfo.getImage()))
					{
						FileUtils.deleteFile(USERICON_CONFIG);
					}
					loadUserIcon(userInfo);
					break;
					
				case 100:case 101:case 102:case 103:case 104:case 105:
				case 106:case 108:case 109:case 110:case 111:case 112:
				case 3:
					closeDialog();
					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton.getBackground()).getCurrent();
					LoadingAnim.stop();
					refreshButton.setEnabled(true);
					Toast.makeText(UserInfo.this, "服务器错误,更新失败", Toast.LENGTH_SHORT).show();
					break;
					
				case 107:
					// With the token marked as checked and not authenticated, the next resume
					// skips the automatic refresh and the refresh button leads to Login.
					UserStatus.hasCheckToken = true;
					UserStatus.authenticate = false;
					closeDialog();
					LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton.getBackground()).getCurrent();
					LoadingAnim.stop();
					refreshButton.setEnabled(true);
					Toast.makeText(UserInfo.this, "用户信息更新失败,请重试", Toast.LENGTH_SHORT).show();
					break;
			}
		super.handleMessage(msg);
		}
	}
	
	//监听更改用户listview
	private ChangeUserAdapter changeUserAdapter;
	private AdapterView.OnItemClickListener changeUserListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// Each row's map holds the Intent to start under "intent".
			Map<String, Object> changeUser = (Map<String, Object>) changeUserAdapter.getItem(position);
			Intent intent = (Intent)changeUser.get("intent");
			startActivity(intent);
		}
	};
	
  //adapter
	private class ChangeUserAdapter extends BaseAdapter {
		private List<Map<String, Object>> list = null;
		private LayoutInflater inflater = LayoutInflater.from(UserInfo.this);

		/**
		 * Builds a single fixed row whose title is the change-user text and whose intent opens the
		 * Login screen.
		 */
		public ChangeUserAdapter() {
			list = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", getResources().getString(R.string.change_user));
			Intent intent = new Intent(UserInfo.this, Login.class);
			map.put("intent", intent);
			list.add(map);
		}

		public int getCount(){
			return list.size();
		}

		public Object getItem(int position){
			return list.get(position);
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> map = list.get(position);
			// A new row view is inflated on each call; convertView is not reused.
			convertView = inflater.inflate(R.layout.sub_more_item, null);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			String title = map.get("title").toString();
			titleTextView.setText(title);
			convertView.setBackgroundResource(R.drawable.list_header_footer_selector);
			return convertView;
		}
	}
	
	//单独出来的头像刷新handler
	class RefreshIconHandler extends Handler
	{		
		public void handleMessage(Message msg)
		{
			switch(msg.what){
				// Code 1 signals the icon was saved to USERICON_CONFIG; the existence check keeps
				// a missing file from being decoded.
				case 1:
				    File iconFile = new File(USERICON_CONFIG);
					if (iconFile.exists())
					{
						destroyBitmap();
			    		bitmap = BitmapFactory.decodeFile(USERICON_CONFIG);
			    		iconImageView.setImageBitmap(bitmap);
					}
					break;
			}
		}
	}
}
