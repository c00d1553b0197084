package cn.pelriza.peanut.bean;

import java.io.Serializable;

/**
 * The panelist's profile; field names are the JSON keys of the profile API and of the cached
 * profile file.
 */
public class User implements Serializable {

	private String nick_name;

	private String sex;

	private String panel_region;

	private Integer point;

	private String image;

	public String getNick_name() {
		return nick_name;
	}

	public String getSex() {
		return sex;
	}

	public String getPanel_region() {
		return panel_region;
	}

	public int getPoint() {
		// Unboxing throws NullPointerException when point was never set.
		return point.intValue();
	}

	public String getImage() {
		return image;
	}

}
