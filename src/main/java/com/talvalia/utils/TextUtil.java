/*
 * Checks whether a string has any visible content: null, "" and "   " all give false, " a " gives
 * true.
 */
package com.talvalia.utils;

/**
 * 字符串工具
 */
public class TextUtil {

	/**
	 * @return 字符串不为null且去掉首尾空白后不为空时为true
	 */
	public static boolean isValidate(String str) {
		return str != null && str.trim().length() > 0;
	}
}
