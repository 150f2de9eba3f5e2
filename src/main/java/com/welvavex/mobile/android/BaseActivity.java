/*
 * Requires an implementing activity to supply its LoginManager to callers.
 */
package com.welvavex.mobile.android;

import com.welvavex.mobile.android.login.LoginManager;

public interface BaseActivity {
	
	public LoginManager getLoginManager();

}
