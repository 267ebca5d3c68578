/*
 * Lists the kinds of external content, currently only Web, and maps them to and from the integer
 * codes used in JSON, where Web is 0.
 */
package com.solrorix.tupinche.common.entity;

import android.common.exception.NotSupportedException;

public enum ExternalContentType {
	Web;

	public static int toInt(ExternalContentType externalContentType) {
		switch (externalContentType) {
		case Web:
			return 0;
		default:
			throw new NotSupportedException("ExternalContentType.toInt", externalContentType.toString());
		}
	}

	/**
	 * Overloads the enum's built-in valueOf(String). Any code other than 0 throws.
	 */
	public static ExternalContentType valueOf(int type) {
		switch (type) {
		case 0:
			return Web;
		default:
			throw new NotSupportedException("ExternalContentType.valueOf", String.valueOf(type) + " is an illegal type.");
		}
	}
}
