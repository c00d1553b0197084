/*
 * Builds a screen with two lists: five account entries and three share entries, each row held as a
 * map with string keys. Clicking an account row dispatches on its action key. About and setting
 * are started with startActivity. Rows without an action are pushed into the parent MoreGroup.
 * change_password checks the UserStatus flags in turn (inner user, network, authenticated, token
 * checked) before it opens MyWebView with a POST body carrying UserStatus.token. When the token
 * has not been checked yet, UserBiz checks it and ChangePasswordHandler reacts to the reply.
 * Clicking a share row opens its URL with an ACTION_VIEW intent.
 */
package cn.pelriza.peanut.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.UserBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.utils.InternetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * More
 */
public class More extends BaseActivity {

	/**
	 * Shared scratch reference that getData and the ShareListAdapter constructor each reassign for
	 * every row they build; the listeners and getView methods declare their own local map, which
	 * shadows this field.
	 */
	private Map<String, Object> map;
	private ListView listview;
	private ListView shareview;
	private SettingListAdapter adapter;
	private ShareListAdapter shareAdapter;
	/**
	 * Public so ChangePasswordHandler can show and dismiss it; it stays null until openDialog
	 * runs, and closeDialog checks for that before dismissing.
	 */
	public ProgressDialog myDialog;

	/**
	 * Row positions match the order getData builds: 0 user info, 1 point record, 2 setting, 3
	 * change password, 4 about.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) adapter
					.getItem(position);
			// The change_password row is the only one without an intent entry, so it must be
			// caught here, before the fallback branch that reads map.get("intent").
			if (map.containsKey("action")
					&& map.get("action").equals("change_password")) {
				// Users who are not inner users only get a toast; the rest of this flow needs
				// UserStatus.innerUser.
				if (!UserStatus.innerUser) {

					String message = More.this
							.getResources()
							.getString(R.string.not_inner_user_change_password);
					Toast.makeText(More.this, message, Toast.LENGTH_SHORT)
							.show();

				} else {

					// The network check comes before the auth checks, so an offline user sees only
					// the network toast, even when not logged in.
					if (InternetUtils.hasInternet(More.this) == true) {

						if (UserStatus.authenticate == true) {

							// When hasCheckToken is true, UserStatus.token is used as it stands;
							// otherwise UserBiz checks it first, and ChangePasswordHandler opens
							// the same page when it receives message 2.
							if (UserStatus.hasCheckToken == true) {

								Intent intent = new Intent(More.this,
										MyWebView.class);
								Bundle bundle = new Bundle();
								String url = "https://www.survey-panel.example/login/smartphoneLogin";
								bundle.putString("url", url);
								bundle.putString("title", More.this
										.getResources().getString(
												R.string.change_password));

								// Form body for MyWebView's postUrl path: app_type, the current
								// token and a next target; ChangePasswordHandler case 2 builds the
								// identical string, so edit both together.
								String post_data = "app_type=android&mobile_token="
										+ UserStatus.token
										+ "&next=https://www.survey-panel.example/profile/changePassword?app_type=android";
								bundle.putString("post_data", post_data);
								// The intent is pushed into the parent group instead of being
								// started, so getParent must be a MoreGroup or the cast throws
								// ClassCastException.
								intent.putExtras(bundle);
								((MoreGroup) getParent()).addActivity("child", intent);

							} else {

								UserBiz userbiz = new UserBiz(More.this);
								userbiz.checkAndUpdateMobileToken(new ChangePasswordHandler(
										More.this));

							}

						} else {

							// Not authenticated: Login opens inside the same group stack in place
							// of the password page.
							Intent intent = new Intent(More.this,
									Login.class);
							((MoreGroup) getParent()).addActivity("child", intent);

						}

					} else {

						Toast.makeText(More.this,
								R.string.networkConnectionNotAvailable,
								Toast.LENGTH_SHORT).show();

					}
				}
			} else if (map.containsKey("action")
					&& (map.get("action").equals("about") || map.get("action")
							.equals("setting"))) {
				// About and Setting start as ordinary activities, outside the MoreGroup stack that
				// holds the other entries.
				Intent intent = (Intent) map.get("intent");
				startActivity(intent);
			} else {

				// The remaining rows (user info, point record) have no action key and are pushed
				// into the group with their stored intent.
				Intent intent = (Intent) map.get("intent");
				((MoreGroup) getParent()).addActivity("child", intent);

			}
		}
	};

	/**
	 * Adapter over the row maps from getData; getView reads only the title key, so the stored
	 * image ids are not shown in this list.
	 */
	private class SettingListAdapter extends BaseAdapter {

		private List<Map<String, Object>> list = null;
		private LayoutInflater inflater = LayoutInflater.from(More.this);

		public SettingListAdapter() {
			super();
		}

		/**
		 * 对外提供的构造方法
		 */
		public SettingListAdapter(List<Map<String, Object>> l) {
			// Calls the no-arg constructor, which only runs super; list must be non-null before
			// getCount is called, or getCount throws NullPointerException.
			this();
			list = l;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, Object> map = list.get(position);

			// A recycled row is reused when the ListView supplies one, so every property below,
			// the background included, is set again each time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sub_more_item, null);
			}

			// 设置信息
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			String title = map.get("title").toString();
			tv.setText(title);

			// Position 0 gets the header shape and position 4 the footer shape; with getData's
			// five rows, 4 is the last, and a different row count would put the footer on another
			// row.
			switch (position) {
			case 0:
				convertView
						.setBackgroundResource(R.drawable.list_header_selector);
				break;
			case 4:
				convertView
						.setBackgroundResource(R.drawable.list_footer_selector);
				break;
			default:
				convertView
						.setBackgroundResource(R.drawable.list_center_selector);
				break;
			}

			return convertView;
		}
	}

	/**
	 * Builds its three rows itself from the share_link and share_text strings, each with a title,
	 * an icon resource id and a share URL.
	 */
	private class ShareListAdapter extends BaseAdapter {

		private List<Map<String, Object>> list = null;
		private LayoutInflater inflater;

		public ShareListAdapter() {

			String shareLink = More.this.getResources().getString(
					R.string.share_link);
			String shareText = More.this.getResources().getString(
					R.string.share_text);

			inflater = LayoutInflater.from(More.this);
			list = new ArrayList<Map<String, Object>>();

			// Assigns the outer More.map field, not a local; onCreate calls getData first, so this
			// overwrites the last settings row reference.
			map = new HashMap<String, Object>();
			map.put("title",More.this.getResources().getString(R.string.sina));
			map.put("image",R.drawable.sina);
			// The query string is built by plain concatenation of the two resource strings.
			String url = "http://v.t.sina.com.cn/share/share.php?c=spr_web_bd_tudou_weibo&url="+shareLink+"&title="+shareText;
			
			map.put("url", url);
			list.add(map);
			
			map = new HashMap<String, Object>();
			map.put("title",More.this.getResources().getString(R.string.kaixin));
			map.put("image",R.drawable.kaixin);
			url = "http://www.kaixin001.com/repaste/share.php?c=invitation_kaixin&rtitle="+shareText+"&rurl="+shareLink+"&rcountent="+shareText;
			map.put("url", url);
			list.add(map);
			
			map = new HashMap<String, Object>();
			map.put("title",More.this.getResources().getString(R.string.renren));
			map.put("image",R.drawable.renren);
			url = "http://share.renren.com/share/buttonshare.do?c=invitation_renren&link="+shareLink+"&title="+shareText;
			map.put("url", url);
			list.add(map);
			
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, Object> map = list.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sub_share_item, null);
			}

			// 设置信息
			TextView title = (TextView) convertView.findViewById(R.id.title);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.image_web_icon);

			String titleStr = map.get("title").toString();
			// The image value is an Integer boxed from a drawable id; it passes through toString
			// and back to Integer instead of a direct cast.
			Integer imageId = Integer.valueOf(map.get("image").toString());

			title.setText(titleStr);
			imageView.setImageResource(imageId);

			// Same header and footer scheme as the settings list, with position 2 as the last of
			// the three share rows.
			switch (position) {
			case 0:
				convertView
						.setBackgroundResource(R.drawable.list_header_selector);
				break;
			case 2:
				convertView
						.setBackgroundResource(R.drawable.list_footer_selector);
				break;
			default:
				convertView
						.setBackgroundResource(R.drawable.list_center_selector);
				break;
			}

			return convertView;
		}
	}

	/**
	 * The system picks which app handles the URL; startActivity throws ActivityNotFoundException
	 * if none can.
	 */
	private OnItemClickListener shareClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) shareAdapter
					.getItem(position);
			String url = map.get("url").toString();
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(it);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		listview = (ListView) findViewById(R.id.setting_list);
		// getData runs before ShareListAdapter is constructed, so the map field ends up holding
		// the last share row.
		adapter = new SettingListAdapter(getData());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemClickListener);

		shareview = (ListView) findViewById(R.id.share_list);
		shareAdapter = new ShareListAdapter();
		shareview.setAdapter(shareAdapter);
		shareview.setOnItemClickListener(shareClickListener);

	}

	/**
	 * Builds five rows in display order; only setting, change_password and about carry an action
	 * key, and change_password has no intent.
	 */
	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		map = new HashMap<String, Object>();
		map.put("title", this.getResources().getString(R.string.user_info));
		map.put("image", R.drawable.icon);
		Intent intent = new Intent(this, UserInfo.class);
		map.put("intent", intent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", this.getResources().getString(R.string.point_record));
		map.put("image", R.drawable.icon);
		Intent pointRecordIntent = new Intent(this, PointRecord.class);
		map.put("intent", pointRecordIntent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", this.getResources().getString(R.string.setting));
		map.put("image", R.drawable.icon);
		map.put("action", "setting");
		Intent settingIntent = new Intent(this, Setting.class);
		map.put("intent", settingIntent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", this.getResources().getString(R.string.change_password));
		map.put("image", R.drawable.icon);
		map.put("action", "change_password");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", this.getResources().getString(R.string.about));
		map.put("image", R.drawable.icon);
		map.put("action", "about");
		Intent aboutIntent = new Intent(this, About.class);
		map.put("intent", aboutIntent);
		list.add(map);

		return list;
	}

	/**
	 * Handler given to UserBiz.checkAndUpdateMobileToken; it is created with More.this as context
	 * and switches on message.what.
	 */
	class ChangePasswordHandler extends WebHandler {

		public ChangePasswordHandler(Context context) {
			super(context);
		}

		public void openDialog() {

			String strDialogTitle = More.this.getResources().getString(
					R.string.hint);
			String strDialogBody = More.this.getResources().getString(
					R.string.logining);

			// Indeterminate dialog stored in myDialog so closeDialog can dismiss it later.
			myDialog = ProgressDialog.show(More.this, strDialogTitle,
					strDialogBody, true);

		}

		public void closeDialog() {

			// The null and isShowing guard lets closeDialog run even when openDialog never ran or
			// the dialog is already gone.
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}

		}

		@Override
		public void handleMessage(Message message) {

			// super runs first, so any handling in WebHandler happens before the cases below.
			super.handleMessage(message);

			switch (message.what) {
			case 0:
				closeDialog();
				Toast.makeText(More.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			// Opens the password page exactly as the direct branch of itemClickListener does, with
			// the same post body.
			case 2:
				Intent intent = new Intent(More.this, MyWebView.class);
				Bundle bundle = new Bundle();
				String url = "https://www.survey-panel.example/login/smartphoneLogin";
				bundle.putString("url", url);
				bundle.putString("title", More.this.getResources().getString(
						R.string.change_password));

				String post_data = "app_type=android&mobile_token="
						+ UserStatus.token
						+ "&next=https://www.survey-panel.example/profile/changePassword?app_type=android";
				bundle.putString("post_data", post_data);
				intent.putExtras(bundle);
				((MoreGroup) getParent()).addActivity("child", intent);
				break;
			// Marks the token as checked but not authenticated, so the next change_password click
			// takes the Login branch instead of checking again.
			case 107:
				closeDialog();
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				Toast.makeText(More.this, R.string.token_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				closeDialog();
				Toast.makeText(More.this, R.string.webservice_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

}
