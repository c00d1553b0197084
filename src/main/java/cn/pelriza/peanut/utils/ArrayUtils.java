/*
 * Linear search reporting whether any element equals the subject, stopping at the first match.
 */
package cn.pelriza.peanut.utils;

public class ArrayUtils {
	public static boolean inarray(String[] arr, String subject) {
		boolean result = false;
		for(String s : arr) {			
			if (s.equals(subject)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
