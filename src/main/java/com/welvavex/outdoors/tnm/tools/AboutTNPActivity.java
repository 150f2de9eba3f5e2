/*
 * About screen that adds showEula, which opens the login pop-up activity in EULA display mode with
 * a flag saying it was opened from here.
 */
package com.welvavex.outdoors.tnm.tools;

import android.content.Intent;
import android.view.View;

import com.welvavex.mobile.android.AboutActivity;
import com.welvavex.outdoors.tnm.login.LoginPopUpsActivity;
import com.welvavex.outdoors.tnm.login.LoginTNPActivity;

public class AboutTNPActivity extends AboutActivity {

	public void showEula(View view) {
		Intent i = new Intent(this, LoginPopUpsActivity.class);
		i.putExtra("displayMode", LoginTNPActivity.POP_EULA);
		i.putExtra("eulaCalledFrom", true);
		startActivity(i);
	}
}
