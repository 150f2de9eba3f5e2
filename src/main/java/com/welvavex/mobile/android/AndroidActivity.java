/*
 * Holds one Activity reference in a public static field that any code can read or replace.
 */
package com.welvavex.mobile.android;

import android.app.Activity;

public class AndroidActivity {
	public static Activity CurrentActivity;
}
