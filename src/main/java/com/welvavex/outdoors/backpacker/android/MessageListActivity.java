/*
 * Shows the message list layout in the shared utility frame with the title "Messages", requesting
 * no window title before the base onCreate runs.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.mobile.android.UtilBaseActivity;
import com.welvavex.mobile.backpackerlib.R;

public class MessageListActivity extends UtilBaseActivity {
	
	@Override
	protected int utilViewLayout() {
		return R.layout.message_list;
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getViewTitle() {
		
		return "Messages";
	}
}
