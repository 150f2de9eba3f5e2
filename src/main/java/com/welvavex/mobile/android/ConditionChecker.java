package com.welvavex.mobile.android;

import android.os.Handler;

/**
 * Precondition of a tool (login, purchase ...). When the tool may start, checkConditions sends a
 * message to the handler; no message, no start.
 */
public interface ConditionChecker {
	void checkConditions(Handler handler);
}
