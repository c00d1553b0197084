package cn.pelriza.peanut.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A quick vote; field names are the JSON keys of the vote API and the columns of the quiz and
 * quiz_history tables.
 */
public class Vote implements Serializable {

	/**
	 * This must be set before getVote_id or equals is used, because unboxing null throws
	 * NullPointerException.
	 */
	private Integer vote_id;

	private String title;

	private String description;

	private Integer answer_number;

	private Integer answer_status;

	private Integer point;

	private Date start_time;

	private Date end_time;

	public int getVote_id() {
		return vote_id.intValue();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * answer_number and answer_status must also be set, because their getters unbox too.
	 */
	public int getAnswer_number() {
		return answer_number.intValue();
	}

	public int getAnswer_status() {
		return answer_status.intValue();
	}

	public Date getStart_time() {
		return start_time;
	}

	public Date getEnd_time() {
		return end_time;
	}

	/**
	 * Two votes match on vote_id, the key of the quiz table, so list contains() finds rows by it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Vote) {
			return this.vote_id.intValue() == ((Vote) obj).getVote_id();
		} else {
			return false;
		}
	}

}
