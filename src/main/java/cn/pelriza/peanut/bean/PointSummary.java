/*
 * Holds one point-history entry: its id, a comment, the points added and when it happened. It is
 * Serializable so that PointSummaryBiz's worker thread can put each entry into a Bundle.
 */
package cn.pelriza.peanut.bean;

import java.io.Serializable;
import java.util.Date;

public class PointSummary implements Serializable {

	private Integer point_id;

	private String exec_comment;

	private Integer add_point_value;

	private Date exec_time;

	/**
	 * Unboxes the stored Integer, so calling this before setPoint_id throws NullPointerException.
	 */
	public int getPoint_id() {
		return point_id.intValue();
	}

	public void setPoint_id(int point_id) {
		this.point_id = Integer.valueOf(point_id);
	}

	public String getExec_comment() {
		return exec_comment;
	}

	public void setExec_comment(String exec_comment) {
		this.exec_comment = exec_comment;
	}

	public int getAdd_point_value() {
		return add_point_value.intValue();
	}

	public void setAdd_point_value(int add_point_value) {
		this.add_point_value = Integer.valueOf(add_point_value);
	}

	public Date getExec_time() {
		return exec_time;
	}

	public void setExec_time(Date exec_time) {
		this.exec_time = exec_time;
	}

}
