/*
 * Shows the user's point records for one of four months, the current month and the three before
 * it, kept in the local "point_summary" SQLite table. onCreate fills enableMonths, deletes rows
 * older than the earliest month and wires the buttons; onResume and the previous/next buttons
 * reload the list from the database and then call refreshButtonView. When the user is
 * authenticated, that triggers a web refresh whose ActiveRefreshHandle replaces the month's rows
 * and the list contents. The adapter and the activity share one list object, so every reload
 * clears and refills pointSummaryArray and then calls notifyDataSetChanged.
 */
package cn.pelriza.peanut.app.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.PointSummaryBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.InternetUtils;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PointRecord extends BaseActivity {
	private TextView titleView;
	private ListView pointSummaryList;
	private List<PointSummary> pointSummaryArray;
	private PointListAdapter adapter;
	private ImageButton refreshButton;
	private Button preButton;
	private Button nexButton;

	private AnimationDrawable LoadingAnim;
	public ProgressDialog myDialog;
	private MySQLhelper helper;
	private SQLiteDatabase db;

	private Date currentMonth;

	/**
	 * Index 3 holds the moment the activity was created; indexes 0 to 2 hold midnight on the first
	 * day of each of the three earlier months, oldest first.
	 */
	private Date enableMonths[] = new Date[4];

	private SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
	private SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy年MM月");

	/**
	 * Starts at 3, so the screen opens on enableMonths[3], which is currentMonth.
	 */
	private int monthIndex = enableMonths.length - 1;

	private View.OnClickListener preMonthButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Month changes are ignored while the refresh button is disabled, which message 1
			// causes during a web request, so refreshMonth in the running handler still matches
			// the shown month.
			if (refreshButton.isEnabled()) {

				// No bounds check here; refreshButtonView disables the previous button when
				// monthIndex reaches 0.
				monthIndex--;

				currentMonth = enableMonths[monthIndex];

				String title = titleFormat.format(currentMonth);
				titleView.setText(title);

				List<PointSummary> list = getData(currentMonth);
				pointSummaryArray.clear();
				pointSummaryArray.addAll(list);
				adapter.notifyDataSetChanged();
				// Besides updating the previous/next buttons, this starts a web refresh of the new
				// month when the user is authenticated.
				refreshButtonView();
			}
		}
	};

	private View.OnClickListener nexMonthButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (refreshButton.isEnabled()) {
				// Relies on refreshButtonView disabling the next button once monthIndex reaches
				// the last index.
				monthIndex++;

				currentMonth = enableMonths[monthIndex];

				String title = titleFormat.format(currentMonth);
				titleView.setText(title);

				List<PointSummary> list = getData(currentMonth);
				pointSummaryArray.clear();
				pointSummaryArray.addAll(list);
				adapter.notifyDataSetChanged();
				refreshButtonView();
			}
		}
	};

	private View.OnClickListener refreshButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (InternetUtils.hasInternet(PointRecord.this)) {
				if (UserStatus.authenticate) {

					// Despite the name, this holds the "yyyyMM" month key; the same key goes to
					// the request and to the handler that later replaces that month's rows.
					String title = format.format(currentMonth);
					PointSummaryBiz pointBiz = new PointSummaryBiz(
							PointRecord.this);
					ActiveRefreshHandle activeRefreshHandle = new ActiveRefreshHandle(
							PointRecord.this, title);
					pointBiz.updatePointSummaryList(activeRefreshHandle, title,
							null, null, -1);
				} else {
					// Unauthenticated users are sent to the login screen instead of fetching.
					Intent intent = new Intent(PointRecord.this, Login.class);
					startActivity(intent);
				}
			} else {
				Toast.makeText(PointRecord.this,
						R.string.networkConnectionNotAvailable,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_record);
		titleView = (TextView) this.findViewById(R.id.title_text);
		pointSummaryList = (ListView) this.findViewById(R.id.point_record_list);
		refreshButton = (ImageButton) this.findViewById(R.id.refresh_button);
		preButton = (Button) this.findViewById(R.id.pre_button);
		nexButton = (Button) this.findViewById(R.id.nex_button);

		currentMonth = new Date();

		Calendar calendar = Calendar.getInstance();

		try {
			// Formatting to "yyyyMM" and parsing back moves the calendar to midnight on the first
			// of the current month; if parsing fails, the calendar keeps the current time and the
			// earlier months step back from now.
			calendar.setTime(format.parse(format.format(currentMonth)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		enableMonths[3] = currentMonth;

		// Each pass steps back one month before storing, so index 2 is one month before the
		// current month and index 0 is three months before it.
		for (int i = 2; i >= 0; i--) {
			calendar.add(Calendar.MONTH, -1);
			enableMonths[i] = calendar.getTime();
		}

		String title = titleFormat.format(currentMonth);
		titleView.setText(title);

		refreshButton.setOnClickListener(refreshButtonListener);
		pointSummaryArray = new ArrayList<PointSummary>();
		adapter = new PointListAdapter(pointSummaryArray);
		pointSummaryList.setAdapter(adapter);
		preButton.setOnClickListener(preMonthButtonListener);
		nexButton.setOnClickListener(nexMonthButtonListener);

		// Runs after enableMonths is filled, because the cut-off comes from enableMonths[0].
		clearNotValidData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading here means returning from another screen, such as Login, shows stored data at
		// once; refreshButtonView then fetches from the web if the user is now authenticated.
		List<PointSummary> points = getData(currentMonth);
		pointSummaryArray.clear();
		pointSummaryArray.addAll(points);
		adapter.notifyDataSetChanged();
		refreshButtonView();
	}

	/**
	 * Opens a new helper and database for each call and closes it before returning; the query is
	 * by the "yyyyMM" key of the given date.
	 */
	private List<PointSummary> getData(Date date) {
		helper = new MySQLhelper(this);
		db = helper.getReadableDatabase();
		PointSummaryBiz pointSummaryBiz = new PointSummaryBiz(this);
		String yyyyMM = format.format(date);
		List<PointSummary> list = pointSummaryBiz.getPointSummaryByMonth(db,
				yyyyMM);
		db.close();
		return list;
	}

	/**
	 * Performing the click reuses the refresh listener, so its network and login checks apply here
	 * too.
	 */
	private void refreshButtonView() {
		if (UserStatus.authenticate) {
			refreshButton.performClick();
		}
		// Keeps monthIndex inside 0..3 by disabling the button that would step outside the array.
		if (monthIndex == 0) {
			preButton.setEnabled(false);
			nexButton.setEnabled(true);
		} else if (monthIndex == (enableMonths.length - 1)) {
			preButton.setEnabled(true);
			nexButton.setEnabled(false);
		} else {
			preButton.setEnabled(true);
			nexButton.setEnabled(true);

		}
	}

	/**
	 * Deletes rows with exec_time before the first day of the earliest shown month, written as
	 * "yyyy-MM-dd" and compared by SQLite. Rows for the four reachable months are kept.
	 */
	private void clearNotValidData() {
		helper = new MySQLhelper(this);
		db = helper.getReadableDatabase();

		SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");

		String sqlIn = dbFormat.format(enableMonths[0]);
		db.delete("point_summary", "exec_time < ?",
				new String[] { sqlIn });
		db.close();
	}

	/**
	 * Receives the progress and result messages of one web refresh, bound to the "yyyyMM" month it
	 * was created for.
	 */
	class ActiveRefreshHandle extends WebHandler {

		private String refreshMonth;

		public ActiveRefreshHandle(Context context, String yyyymm) {
			super(context);

			refreshMonth = yyyymm;
		}

		@Override
		public void openDialog() {
			String strDialogTitle = getResources().getString(R.string.hint);
			// 对话框中显示的内容
			String strDialogBody = getResources().getString(R.string.logining);

			myDialog = ProgressDialog.show(PointRecord.this, strDialogTitle,
					strDialogBody, true);

		}

		/**
		 * Only dismisses a dialog that exists and is showing, so calling this when openDialog
		 * never ran does nothing.
		 */
		@Override
		public void closeDialog() {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clearing authenticate also stops refreshButtonView from starting further automatic
			// refreshes until the user logs in again.
			case 107:// token 失效
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				closeDialog();
				// Assumes the refresh button's background is a StateListDrawable whose current
				// drawable is an AnimationDrawable; any other background throws ClassCastException
				// here and in the other cases.
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(PointRecord.this, R.string.token_error,
						Toast.LENGTH_SHORT).show();
				break;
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
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				// These codes are shown as the raw number, with no mapped message.
				Toast.makeText(PointRecord.this, msg.what + "",
						Toast.LENGTH_SHORT).show();
				break;
			/************************** webservice处理 ***********************************************/
			case 3:
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(PointRecord.this, R.string.webservice_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 0: // 网络错误
				closeDialog();
				LoadingAnim = (AnimationDrawable) ((StateListDrawable) refreshButton
						.getBackground()).getCurrent();
				LoadingAnim.stop();
				refreshButton.setEnabled(true);
				Toast.makeText(PointRecord.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:// webservice开始请求
				// Disabling the button marks a request in flight; the month buttons check this
				// state.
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
				// The bundle carries "list_length" and one serialized PointSummary under each key
				// "0" to "list_length - 1".
				Bundle bundle = msg.getData();
				int listLength = bundle.getInt("list_length");

				helper = new MySQLhelper(PointRecord.this);
				db = helper.getReadableDatabase();
				List<PointSummary> pointSummaryList = new ArrayList<PointSummary>();
				try {
					// 开始事物
					db.beginTransaction();
					// Rows are matched by formatting exec_time with SQLite's strftime to the same
					// "yyyyMM" form as refreshMonth, so only the refreshed month is replaced.
					db.delete("point_summary", "strftime(\"%Y%m\",exec_time)=?",
							new String[] { refreshMonth });
					for (int i = 0; i < listLength; i++) {
						PointSummary pointSummary = (PointSummary) bundle
								.getSerializable(String.valueOf(i));
						ContentValues values = ObjectUtils
								.objectToContentValues(pointSummary);
						db.insert("point_summary", null, values);
						pointSummaryList.add(pointSummary);
					}
					// 设置事务标志为成功。
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 结束事务
					db.endTransaction();
					db.close();
				}

				pointSummaryArray.clear();
				pointSummaryArray.addAll(pointSummaryList);
				adapter.notifyDataSetChanged();

				break;
			}
			// The base handler sees every message after the case-specific handling.
			super.handleMessage(msg);
		}
	}

	/**
	 * Renders each PointSummary as a date, a comment and a point value; it reads the list passed
	 * in by reference, so changes to pointSummaryArray show after notifyDataSetChanged.
	 */
	private class PointListAdapter extends BaseAdapter {
		private List<PointSummary> list = null;
		private SimpleDateFormat format = new SimpleDateFormat("MM/dd");
		private LayoutInflater inflater;

		public PointListAdapter() {
			inflater = LayoutInflater.from(PointRecord.this);
		}

		public PointListAdapter(List<PointSummary> list) {
			this();
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given and inflates a row only when it is null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PointSummary pointSummary = this.list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sub_point_list_item,
						null);
			}
			TextView datetimeTextView = (TextView) convertView
					.findViewById(R.id.date_time);
			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.title);
			TextView pointTextView = (TextView) convertView
					.findViewById(R.id.point);

			String datetime = "";
			// Records without an exec_time show the no_answer_period text instead of a "MM/dd"
			// date.
			if (pointSummary.getExec_time() == null) {
				datetime = getResources()
						.getString(R.string.no_answer_period);
			} else {
				datetime = format.format(pointSummary.getExec_time());
			}

			String title = pointSummary.getExec_comment();
			Integer point = pointSummary.getAdd_point_value();

			datetimeTextView.setText(datetime);
			titleTextView.setText(title);
			pointTextView.setText(String.valueOf(point));

			return convertView;
		}

	}

}
