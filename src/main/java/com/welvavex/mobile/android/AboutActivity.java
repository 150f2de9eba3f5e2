package com.welvavex.mobile.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.Application;

public class AboutActivity extends UtilInfoBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById only finds R.id.version once a layout holding it is attached; without it, v
		// is null and setText throws.
		setVersion();
	} 
	
	@Override
	protected int utilViewLayout() {
		return R.layout.about;
	}

	private void setVersion() {
		String version = "Version " + Application.getInstance().getVersion();
		TextView v = (TextView) findViewById(R.id.version);
		v.setText(version);
	}

	@Override
	protected String getViewTitle() {
		return "About";
	}
	
	public void showCopyright(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(getString(R.string.copyright_url)));
		startActivity(i);
	}
}
