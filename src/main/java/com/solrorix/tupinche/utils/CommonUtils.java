package com.solrorix.tupinche.utils;

import collaboration.infrastructure.ui.andbase.AbViewUtil;

public class CommonUtils {

	/**
	 * True when the previous call came less than half a second ago (shared with AbViewUtil).
	 */
	public static boolean isFastDoubleClick() {
		return AbViewUtil.isFastDoubleClick();
	}
}
