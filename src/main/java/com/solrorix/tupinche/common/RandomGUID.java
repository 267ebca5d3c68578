/*
 * Builds random UUID strings and converts between upper or lower case and dashed or undashed
 * forms. The generators pass a fresh UUID through the private format to apply upper case and dash
 * removal.
 */
package com.solrorix.tupinche.common;

import java.util.UUID;

public class RandomGUID {
	private static String M_GUID_DEFAULT_FORMAT = "-";

	private static String randomUUID() {
		return UUID.randomUUID().toString();
	}

	/*
	 * 生成小写UUID号(hasFormat为true时36位中间有'-'，否则32位)
	 */
	public static String randomUUIDFromLowerCase(boolean hasFormat) {
		// No lowercase step is needed, because UUID.toString already yields lowercase hex.
		return format(randomUUID(), false, hasFormat);
	}

	/*
	 * 生成大写UUID号(hasFormat为true时36位中间有'-'，否则32位)
	 */
	public static String randomUUIDFromUpperCace(boolean hasFormat) {
		return format(randomUUID(), true, hasFormat);
	}

	/*
	 * 格式化,包括大小写的转换
	 */
	private static String format(String GUID, boolean isUpperCace,
			boolean hasFormat) {
		if (isUpperCace)
			GUID = convertToUpperCace(GUID);
		if (!hasFormat)
			GUID = removeFormat(GUID);
		return GUID;
	}

	/*
	 * 转换为大写
	 */
	public static String convertToUpperCace(String GUID) {
		return GUID.toUpperCase();
	}

	/*
	 * 转换为小写
	 */
	public static String convertToLowerCase(String GUID) {
		return GUID.toLowerCase();
	}

	/*
	 * 去格式
	 */
	public static String removeFormat(String GUID) {
		return GUID.replace(M_GUID_DEFAULT_FORMAT, "");
	}

	/*
	 * 添加格式
	 */
	public static String format(String GUID) {
		// Adds dashes when none is found or when the first one sits at index 0; a string whose
		// first dash comes later is returned unchanged.
		return GUID.indexOf(M_GUID_DEFAULT_FORMAT) <= 0 ? setFormat(GUID) : GUID;
	}

	/*
	 * 添加格式
	 */
	private static String setFormat(String GUID) {
		// Needs at least 20 characters, otherwise substring throws. A 32-character input is split
		// into groups of 8, 4, 4, 4 and 12, giving 36 characters.
		StringBuilder temp = new StringBuilder(64);
		temp.append(GUID.substring(0, 8)).append(M_GUID_DEFAULT_FORMAT)
				.append(GUID.substring(8, 12)).append(M_GUID_DEFAULT_FORMAT)
				.append(GUID.substring(12, 16)).append(M_GUID_DEFAULT_FORMAT)
				.append(GUID.substring(16, 20)).append(M_GUID_DEFAULT_FORMAT)
				.append(GUID.substring(20));
		return temp.toString();
	}

}
