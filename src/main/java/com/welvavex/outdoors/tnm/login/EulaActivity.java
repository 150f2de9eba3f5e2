/*
 * Shows the bundled EULA HTML page in a web view and closes with RESULT_OK or RESULT_CANCELED,
 * depending on which of the two buttons was pressed, so the activity that started it can read the
 * choice.
 */
package com.welvavex.outdoors.tnm.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.welvavex.outdoors.tnm.android.R;

@SuppressWarnings("deprecation")
public class EulaActivity extends Activity {

	private static final String EULA_FILE_PATH = "file:///android_asset/eula.html";
	private WebView vwEula = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_eula);
		vwEula = ((WebView) findViewById(R.id.disclaim_text));
		vwEula.loadUrl(EULA_FILE_PATH);
	}

	/**
	 * Any other view id is ignored, so the activity stays open.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_eula_ok:
			setResult(RESULT_OK);
			finish();
			break;

		case R.id.btn_eula_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

}
