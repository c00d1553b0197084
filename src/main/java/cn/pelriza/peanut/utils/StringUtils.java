/*
 * A single check for null or empty; whitespace-only strings count as not empty.
 */
package cn.pelriza.peanut.utils;

public class StringUtils {
	
	/**
	 * 判断是否为空字符串或NULL
	 */
	public static boolean isNotEmpty(String str) {
		if ("".equals(str) || str == null) {
			return false;
		} else {
			return true;
		}
	}
}
