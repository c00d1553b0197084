package cn.pelriza.peanut.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A notice; field names are the JSON keys of the notice API and the columns of the notice table.
 */
public class Notice implements Serializable {

	/**
	 * This must be set before getNotice_id or equals is used, because unboxing null throws
	 * NullPointerException.
	 */
	private Integer notice_id;

	private String title;

	private Date start_date;

	private Date show_at;

	private String content;

	public int getNotice_id() {
		return notice_id.intValue();
	}

	public String getTitle() {
		return title;
	}

	public Date getStart_date() {
		return start_date;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Two notices match on notice_id, the key the delete and update queries use.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Notice) {
			return this.notice_id.intValue() == ((Notice) obj).getNotice_id();
		} else {
			return false;
		}
	}

}
