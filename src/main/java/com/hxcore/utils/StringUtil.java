/*
 * Blank check in which null, empty and whitespace-only strings all count as empty.
 */
package com.hxcore.utils;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}
}
