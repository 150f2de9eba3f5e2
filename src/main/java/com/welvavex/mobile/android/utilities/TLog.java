/*
 * Writes verbose log lines under one fixed tag, formatting them first when arguments are given.
 */
package com.welvavex.mobile.android.utilities;

import android.util.Log;

public class TLog {
	public static void log(String keyOfFormatString, Object... args) {
		log(String.format(keyOfFormatString, args));
	}

	public static void log(String stringToLog) {
		Log.v("to_", stringToLog);
	}
}
