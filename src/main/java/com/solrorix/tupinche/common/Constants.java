/*
 * Holds pixel sizes for portrait images at six steps, which initialize computes once from fixed
 * base values scaled by Heart.density.
 */
package com.solrorix.tupinche.common;

import android.app.Application;
import android.common.Heart;

public class Constants {
	public static int portraitSizeXS;
	public static int portraitSizeS;
	public static int portraitSizeM;
	public static int portraitSizeL;
	public static int portraitSizeXL;
	public static int portraitSizeXXL;
	
	/**
	 * Must run before any size is read, because until then every field holds 0. The int cast
	 * truncates, so a density of 1.5 gives portraitSizeXS = 75 and portraitSizeM = 120.
	 */
	public static void initialize(Application application) {
		portraitSizeXS = (int) (50 * Heart.density);
		portraitSizeS = (int) (60 * Heart.density);
		portraitSizeM = (int) (80 * Heart.density);
		portraitSizeL = (int) (120 * Heart.density);
		portraitSizeXL = (int) (160 * Heart.density);
		portraitSizeXXL = (int) (200 * Heart.density);
	}
}
