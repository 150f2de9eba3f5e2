/*
 * Shows either general help or help for one tool in the web view activity. onCreate copies the
 * tool name and an optional URL from the intent extras before the base onCreate runs. getUrltoShow
 * then chooses among four URL forms based on which of those two values are set.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;

import com.welvavex.mobile.config.ConfigurationManager;

public class HelpActivity extends WebViewActivity {
	/**
	 * The help url to use
	 */
	public static final String HELP_URL = "HELP_URL";
	public static final String TOOL_NAME = "toolName";

	private String helpUrl;

	private String toolName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		if(b != null) {
			toolName = b.getString(TOOL_NAME);
			helpUrl = b.getString(HELP_URL);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getUrltoShow() {
		if(toolName == null) { // no tool
			if(helpUrl != null) {
				return helpUrl;
			} else {
				String toReturn = getString(R.string.url_help);
				// A string starting with "http" is used as an absolute URL. Anything else is
				// treated as a path, so "/help" would become protocolName + server + "/help?" +
				// online args.
				if(toReturn.indexOf("http") == 0) {
					return toReturn + "?" + onlineArgs();
				} else {
					return ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + toReturn + "?" + onlineArgs();
				}
			}
		} else { // tool help requested
			if(helpUrl != null) {
				// A caller-supplied URL acts as a format pattern for the tool name and gets no
				// online arguments appended.
				return String.format(helpUrl, toolName);
			} else {
				String toReturn = String.format(getString(R.string.url_help_tool), toolName);
				if(toReturn.indexOf("http") == 0) {
					return toReturn + "?" + onlineArgs();
				} else {
					return ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + toReturn + "?" + onlineArgs();
				}
			}
		}
	}

	@Override
	protected String getViewTitle() {
		return "Help";
	}
}
