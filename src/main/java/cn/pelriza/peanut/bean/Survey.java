/*
 * Holds one survey row as read from the local survey table or received from the web service.
 * equals decides identity for the sync in EnqueteBiz.saveEnqueteList, and Serializable lets the
 * fetch thread pass surveys through a Bundle.
 */
package cn.pelriza.peanut.bean;

import java.io.Serializable;
import java.util.Date;

public class Survey implements Serializable {

	private Integer id;

	private String no;

	private String title;

	private Integer answer_type;

	private Integer point;

	private Date send_date;

	private Date answer_period;

	private Integer answer_status;

	/**
	 * The int getters unbox their fields, so reading id, answer_type, point or answer_status
	 * before its setter runs throws NullPointerException.
	 */
	public int getId() {
		return id.intValue();
	}

	public String getNo() {
		return no;
	}

	public void setId(int id) {
		this.id = Integer.valueOf(id);
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getAnswer_type() {
		return answer_type.intValue();
	}

	public void setAnswer_type(int answer_type) {
		this.answer_type = Integer.valueOf(answer_type);
	}

	public int getPoint() {
		return point.intValue();
	}

	public void setPoint(int point) {
		this.point = Integer.valueOf(point);
	}

	public Date getSend_date() {
		return send_date;
	}

	public void setSend_date(Date send_date) {
		this.send_date = send_date;
	}

	public Date getAnswer_period() {
		return answer_period;
	}

	public void setAnswer_period(Date answer_period) {
		this.answer_period = answer_period;
	}

	public int getAnswer_status() {
		return answer_status.intValue();
	}

	public void setAnswer_status(int answer_status) {
		this.answer_status = Integer.valueOf(answer_status);
	}

	@Override
	public boolean equals(Object obj) {
		// Two surveys are equal when both id and answer_type match; title, point, dates and status
		// are ignored. List.contains in EnqueteBiz relies on this, and its delete and update WHERE
		// clauses use the same two columns.
		if(obj instanceof Survey) {
			Survey enquete = (Survey) obj;
			return this.id.intValue() == enquete.getId()
				&& this.answer_type.intValue() == enquete.getAnswer_type();
		} else {
			return false;
		}
	}

}
