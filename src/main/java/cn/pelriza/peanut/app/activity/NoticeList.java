/*
 * Shows a list of notices that is filled from the local SQLite store on each resume and then, when
 * the user is logged in, refreshed from the web service. Refresh and delete both check for a
 * network connection and UserStatus.authenticate, sending an unauthenticated user to Login.
 * Otherwise they hand NoticeBiz a WebHandler subclass whose handleMessage reacts to the what codes
 * it receives. RefreshHandle saves the fetched notices to the database and replaces the shared
 * noticeArray, while DeleteHandle removes a notice from the database and from that list only after
 * the service reports success. The adapter reads the same noticeArray instance, so each change is
 * followed by notifyDataSetChanged.
 */
package cn.pelriza.peanut.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.biz.NoticeBiz;
import cn.pelriza.peanut.biz.WebHandler;
import cn.pelriza.peanut.dao.MySQLhelper;
import cn.pelriza.peanut.utils.InternetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoticeList extends BaseActivity {
    /**
     * Backing list shared by reference with the adapter; every reload clears and refills this same
     * instance instead of replacing it, so the adapter keeps seeing the current rows.
     */
    private List<Notice> noticeArray;
    
    private NoticeListAdapter adapter;
    private ImageButton refreshButton;
    private ListView noticeList;
    /**
     * Reassigned from the refresh button's background each time a handler starts or stops the
     * loading animation.
     */
    private AnimationDrawable LoadingAnim;
    /**
     * Recreated for each database use, and db is closed right after each read or write.
     */
    private MySQLhelper helper;
    /**
     * Progress dialog shared by both handlers; closeDialog checks it for null and for showing
     * before dismissing.
     */
    public ProgressDialog myDialog; 
    private SQLiteDatabase db;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list);
		
		TextView headerTitle = (TextView)this.findViewById(R.id.title_text);
		headerTitle.setText(R.string.notice_list);
		
        noticeList = (ListView)findViewById(R.id.notice_list);
        
        refreshButton =  (ImageButton) this.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(refreshButtonListener);
        
        // The adapter gets this list itself, so later changes to noticeArray appear after
        // notifyDataSetChanged.
        noticeArray = new ArrayList<Notice>();
        adapter = new NoticeListAdapter(noticeArray);
        noticeList.setAdapter(adapter);
        noticeList.setOnItemClickListener(noticeOnItemClickListener);
        // Long-pressing a row opens the delete context menu built in onCreateContextMenu.
        this.registerForContextMenu(noticeList);
	}
	
    /**
     * Starts a web refresh only when a connection exists and the user is authenticated; an
     * unauthenticated user is sent to Login instead, and no connection only shows a toast.
     */
    private View.OnClickListener refreshButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Check Internet
			if (InternetUtils.hasInternet(NoticeList.this)) {
				// Check Login
				if (UserStatus.authenticate) {
					// Refresh List
					NoticeBiz biz = new NoticeBiz(NoticeList.this);
					biz.updateNoticeList(new RefreshHandle(NoticeList.this));
				} else {
					Intent intent = new Intent(NoticeList.this, Login.class);
					startActivity(intent);
				}
			} else {
				Toast.makeText(NoticeList.this, R.string.networkConnectionNotAvailable,Toast.LENGTH_SHORT).show();
			}
		}
    };
    
    private AdapterView.OnItemClickListener noticeOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes noticeArray through the adapter, so the row's own Notice is
			// passed on.
			Notice notice = (Notice) adapter.getItem(position);
			// Transfer to detail
			Intent intent = new Intent(NoticeList.this, NoticeDetail.class);
			// The notice travels as a Serializable extra under the key "notice", and the intent is
			// handed to the parent activity, which must be a NoticeGroup, instead of being started
			// here.
			Bundle bundle = new Bundle();
			bundle.putSerializable("notice", notice);
			intent.putExtras(bundle);
			
			((NoticeGroup)getParent()).addActivity("child", intent);
		}
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Update data
		List<Notice> notices = this.getData();
		// Locally stored notices are shown first, so the list is filled before any network reply;
		// a failed database read leaves it empty.
		noticeArray.clear();
		noticeArray.addAll(notices);
		adapter.notifyDataSetChanged();
		
		// Refresh
		if (UserStatus.authenticate) {
			// performClick runs refreshButtonListener, which repeats the network and login checks
			// before fetching.
			refreshButton.performClick();
		}
	}
	
	/**
	 * Opens a readable database, asks NoticeBiz.getShowList for the notices to show and closes the
	 * database; any exception is printed and yields an empty list.
	 */
	private List<Notice> getData() {
        helper = new MySQLhelper(NoticeList.this);
        db = helper.getReadableDatabase();

        List<Notice> list;
        NoticeBiz biz = new NoticeBiz(NoticeList.this);
        try {
			list = biz.getShowList(db);
		} catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<Notice>();
		}
        db.close();
        
		return list;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.contextmenu_title);
        // Single item with group 0, id 0 and order 0; onContextItemSelected matches on that id 0.
        menu.add(0, 0, 0, R.string.delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
            	deleteNotice(item);
                break;  
        }
        // The superclass is called for every item, including after a delete was started.
        return super.onContextItemSelected(item);
    }
    
    /**
     * Checks network and login before showing the confirm dialog and again when OK is pressed,
     * since either can change while the dialog is open.
     */
    private void deleteNotice(MenuItem item){
    	// Check Internet
		if (InternetUtils.hasInternet(this)) {
			// Check Login
			if (UserStatus.authenticate) {
		    	// Get position
		    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    	// info.id comes from getItemId, which returns the row position, so it indexes
		    	// noticeArray directly; long-pressing the third row gives id 2 and
		    	// noticeArray.get(2).
		    	final int id = (int) info.id;
		    	final Notice notice = noticeArray.get(id);
		    	
		    	// Pop up dialog
		    	AlertDialog.Builder b = new AlertDialog.Builder(this.getParent());
		    	b.setTitle(R.string.warning);
		    	b.setMessage(R.string.confrim_delete);
		    	b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Check Internet
		    			if (InternetUtils.hasInternet(NoticeList.this)) {
		    				// Check Login
		    				if (UserStatus.authenticate) {
		    					// The notice was taken from noticeArray when the menu was chosen,
		    					// so a refresh while the dialog is open does not change it.
		    					// Remove by Web Service
		    					NoticeBiz biz = new NoticeBiz(NoticeList.this);
		    					biz.httpDeleteNotice(new DeleteHandle(NoticeList.this), notice);
		    				} else {
		    					Intent intent = new Intent(NoticeList.this, Login.class);
		    					startActivity(intent);
		    				}
		    			} else {
		    				Toast.makeText(NoticeList.this, R.string.networkConnectionNotAvailable,Toast.LENGTH_SHORT).show();
		    			}
		    		}
		    	});  
		    	b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Cancel only dismisses the dialog; nothing is sent or deleted.
		    			dialog.cancel(); 
		    		}
		    	});
		    	b.show();
			} else {
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
			}
		} else {
			Toast.makeText(this, R.string.networkConnectionNotAvailable,Toast.LENGTH_SHORT).show();
		}    	
    }
    
	/**
	 * Adapter over the list passed in; row ids are positions, which deleteNotice relies on.
	 */
	private class NoticeListAdapter extends BaseAdapter {
		private List<Notice> list = null;
		/**
		 * Two-digit year, month and day, separated by slashes.
		 */
		private SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");

		private LayoutInflater inflater;
		
		/**
		 * The one-argument constructor calls this first and then assigns the list.
		 */
		public NoticeListAdapter() {
			inflater = LayoutInflater.from(NoticeList.this);
		}
		
		public NoticeListAdapter(List<Notice> notices) {
			this();
			list = notices;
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
			Notice notice = list.get(position);
			
			// A recycled row view is reused when given, and sub_notice_item is inflated only when
			// none is passed; all three text fields are set below, so no value from a recycled row
			// remains.
			if (convertView==null) {
				// Generate Object
				convertView = inflater.inflate(R.layout.sub_notice_item, null);
			}
			
			TextView titleTextView = (TextView)convertView.findViewById(R.id.title);
			TextView contentTextView = (TextView)convertView.findViewById(R.id.content);
			TextView startDateTextView = (TextView)convertView.findViewById(R.id.start_date);
			
			String title;
			String content;
			String startDate;
			
			title = notice.getTitle();
			content = notice.getContent();
			// A notice without a start date shows the no_answer_period text instead of a formatted
			// date.
			if(notice.getStart_date() == null){
				startDate = getResources().getString(R.string.no_answer_period);
			} else {
				startDate = format.format(notice.getStart_date());
				}
			titleTextView.setText(title);
			contentTextView.setText(content);
			startDateTextView.setText(startDate);
			
			return convertView;
		}
	}
	
	/**
	 * Receives the outcome of updateNoticeList: what 1 marks the start, 2 carries the notices, and
	 * 0, 3, 107 and the listed 100 to 112 codes are failures that stop the animation, re-enable
	 * the button and show a toast.
	 */
	class RefreshHandle extends WebHandler {
		
		public RefreshHandle(Context context) {
			super(context);
		}

		@Override
		public void openDialog() {
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			// Indeterminate progress dialog with the logining text, kept in myDialog so
			// closeDialog can dismiss it.
			myDialog = ProgressDialog.show(NoticeList.this, strDialogTitle, strDialogBody, true);
		}

		@Override
		public void closeDialog() {
			if(myDialog!=null && myDialog.isShowing())
				myDialog.dismiss();
		}
		 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Network error
			case 0:
				closeDialog();
				
				// The background must be a StateListDrawable whose current drawable is an
				// AnimationDrawable, or these casts throw.
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			// Communication start
			case 1:
				// Disabling the button blocks a second refresh until a reply re-enables it.
				refreshButton.setEnabled(false);
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			// Get data from web service
			case 2:
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Bundle bundle = msg.getData();
				// Notices are stored under the keys "0" to list_length-1; with list_length 3 the
				// keys "0", "1" and "2" are read in that order.
				int listLength = bundle.getInt("list_length");
				List<Notice> noticeList = new ArrayList<Notice>();
				for (int i=0; i<listLength; i++) {
					Notice notice = (Notice)bundle.getSerializable(String.valueOf(i));
					noticeList.add(notice);
				}
				
				// The fetched notices are saved to the local database before they replace the
				// shown list.
				helper = new MySQLhelper(NoticeList.this);
		        db = helper.getReadableDatabase();
		        
		        NoticeBiz biz = new NoticeBiz(NoticeList.this);
		        biz.saveNoticeList(db, noticeList, 0);
		        db.close();
		        
		        noticeArray.clear();
		        noticeArray.addAll(noticeList);
				adapter.notifyDataSetChanged();
				break;
			// Web service error
			case 3:
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.webservice_error, Toast.LENGTH_SHORT).show();
				break;
			// User authentication error
			case 107:
				// Marks the token as checked and the user as not authenticated, so later refresh
				// or delete attempts go to Login.
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.token_error, Toast.LENGTH_SHORT).show();
				break;
			// Other error codes: show the code
			case 100:case 101:case 102:case 104:
			case 105:case 106:case 108:case 109:
			case 110:case 111:case 112:case 103:
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				// Shows the bare numeric code, for example "104".
				Toast.makeText(NoticeList.this, msg.what+"", Toast.LENGTH_SHORT).show();
				break;
			}

			// Every message, including codes not matched above, is then passed on to WebHandler.
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Receives the outcome of httpDeleteNotice with the same codes as RefreshHandle, except that
	 * what 2 carries a success flag and the affected notice.
	 */
	class DeleteHandle extends WebHandler {

		public DeleteHandle(Context context) {
			super(context);
		}
		
		@Override
		public void openDialog() {
			String strDialogTitle = getResources().getString(R.string.hint);
			String strDialogBody = getResources().getString(R.string.logining);
			
			myDialog = ProgressDialog.show(NoticeList.this, strDialogTitle, strDialogBody, true);
		}

		@Override
		public void closeDialog() {
			if(myDialog!=null && myDialog.isShowing())
				myDialog.dismiss();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Network error
			case 0:
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				break;
			// Communication start
			case 1:
				refreshButton.setEnabled(false);
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.start();
				break;
			// Delete result from web service
			case 2:
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Bundle bundle = msg.getData();
				boolean result = bundle.getBoolean("result");
				Notice notice = (Notice)bundle.getSerializable("notice");
				// When result is false nothing changes locally and no message is shown.
				if(result){
					// Remove by local DB
			        helper = new MySQLhelper(NoticeList.this);
			        db = helper.getReadableDatabase();
			        
			        NoticeBiz biz = new NoticeBiz(NoticeList.this);
			        biz.deleteNotice(db, notice);
			        db.close();
			        
					// List.remove(Object) drops the first element that Notice.equals finds equal
					// to the deserialized notice.
					noticeArray.remove(notice);
					adapter.notifyDataSetChanged();
				}
				break;
			// Web service error
			case 3:
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.webservice_error, Toast.LENGTH_SHORT).show();
				break;
			// User authentication error
			case 107:
				UserStatus.hasCheckToken = true;
				UserStatus.authenticate = false;
				
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, R.string.token_error, Toast.LENGTH_SHORT).show();
				break;
			// Other error codes: show the code
			case 100:case 101:case 102:case 104:
			case 105:case 106:case 108:case 109:
			case 110:case 111:case 112:case 103:
				closeDialog();
				
				LoadingAnim = (AnimationDrawable)((StateListDrawable)refreshButton.getBackground()).getCurrent();
				LoadingAnim.stop();
				
				refreshButton.setEnabled(true);
				
				Toast.makeText(NoticeList.this, msg.what+"", Toast.LENGTH_SHORT).show();
				break;
			}

			super.handleMessage(msg);
		}
	}
}
