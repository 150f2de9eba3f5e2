package com.welvavex.mobile.util;

/**
 * Utility class for parsing / converting operations
 * 
 *
 */
public class ConversionUtil {
	
	/**
	 * Converts an int value to a short value
	 * @param n Input
	 * @return resulting output
	 */
	public static short intToShort(int n) {
		// Keeps only the low 16 bits: 70000 becomes 4464.
		return (new Integer(n)).shortValue();
	}
	
	/**
	 * Converts a double value to a short value
	 * @param n Input
	 * @return resulting output
	 */
	public static short doubleToShort(double n) {
		// Truncates to int first, then keeps the low 16 bits.
		return (new Double(n)).shortValue();
	}
	
	/**
	 * Converts a double value to an int value. Value retrieved is truncated towards zero
	 * @param n Input
	 * @return resulting output
	 */
	public static int doubleToInt(double n) {
		// NaN gives 0; values beyond the int range clamp to Integer.MAX_VALUE or
		// Integer.MIN_VALUE.
		return (new Double(n)).intValue();
	}
}
