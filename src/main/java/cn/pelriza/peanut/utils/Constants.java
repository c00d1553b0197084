/*
 * Fixed integer codes: 0 to 2 for the tag constants and 1 to 3 for the notification constants.
 */
package cn.pelriza.peanut.utils;

public class Constants {
	public static final int NOTICE_TAG = 2;
	public static final int VOTE_TAG = 1;
	public static final int ENQUETE_TAG = 0;
	public static final int NOTICE_NOTIFICATION = 2;
	public static final int VOTE_NOTIFICATION = 3;
	public static final int ENQUETE_NOTIFICATION = 1;
}
