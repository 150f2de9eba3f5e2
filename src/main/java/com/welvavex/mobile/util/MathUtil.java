package com.welvavex.mobile.util;

/**
 * Math helpers of the J2ME port.
 */
public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * Rounds half up to the given number of decimal places.
	 */
	public static double round(double value, int places) {
		double factor = Math.pow(10, places);
		return Math.floor(value * factor + .5) / factor;
	}

	public static double pow(double base, int exponent) {
		return Math.pow(base, exponent);
	}

	public static double acos(double a) {
		return Math.acos(a);
	}

	public static double atan(double a) {
		return Math.atan(a);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static double exp(double a) {
		return Math.exp(a);
	}

	public static double log(double a) {
		return Math.log(a);
	}
}
