/*
 * Checked exception with no data; callers tell it apart by type alone.
 */
package cn.pelriza.peanut.error;

public class NetWorkException extends Exception {
}
