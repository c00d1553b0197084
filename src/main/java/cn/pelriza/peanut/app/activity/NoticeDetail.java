/*
 * Shows one notice passed as the serializable extra notice: its title, its content and its start
 * date, or the no_answer_period text when the date is null.
 */
package cn.pelriza.peanut.app.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cn.pelriza.peanut.R;
import cn.pelriza.peanut.app.activity.base.BaseActivity;
import cn.pelriza.peanut.bean.Notice;

import java.text.SimpleDateFormat;

/**
 * 公告详情
 * 
 */
public class NoticeDetail extends BaseActivity {

	private TextView noticeTitleTextView;
	private TextView noticeContentTextView;
	private TextView noticeSendDateTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail);
		
		noticeTitleTextView = (TextView) findViewById(R.id.notice_title);
		noticeContentTextView = (TextView) findViewById(R.id.notice_content);
		noticeSendDateTextView = (TextView) findViewById(R.id.send_date);
		
		Bundle bundle = this.getIntent().getExtras();
		
		if (bundle != null) {
		
			// A bundle without a notice entry gives null here, and the next line then throws
			// NullPointerException.
			Notice notice = (Notice) bundle.getSerializable("notice");
			
			noticeTitleTextView.setText(notice.getTitle());
			noticeContentTextView.setText(notice.getContent());
			String sendDateStr = null; 
			if (notice.getStart_date() == null) {
				
				sendDateStr = this.getResources().getString(R.string.no_answer_period);
				
			} else {
			
				// Two-digit year pattern, so the century is dropped from the shown date.
				SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd");
				sendDateStr = sdf.format(notice.getStart_date());
	
			}
			noticeSendDateTextView.setText(sendDateStr);
			
		}
	}
	
}
