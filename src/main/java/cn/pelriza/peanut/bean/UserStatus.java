/*
 * Keeps login state in static fields that the whole process shares, such as the token that the web
 * threads send with each request. getInstance builds one instance lazily on its first call.
 */
package cn.pelriza.peanut.bean;

public class UserStatus {

	private static UserStatus userStatus;

	public static String token = null;

	public static String panelistId = null;

	public static Boolean hasCheckToken = false;

	public static Boolean authenticate = false;

	public static Boolean innerUser = true;

	private UserStatus() {

	}

	public static UserStatus getInstance() {
		if(userStatus == null) {
			userStatus = new UserStatus();
		}
		return userStatus;
	}

}
