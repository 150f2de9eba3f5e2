package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class WriteLogData extends RestAPIMethod {
	
	private String stacktrace;


	public WriteLogData(RestAPISuccessFailureListener listener, String stacktrace) {
		super(listener);
		this.stacktrace = stacktrace;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName() {
		return "Account.WriteLogData";
	}

	@Override
	protected Hashtable<String,String> getParameters() {
		// App name and version travel as request parameters, separate from the body.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("appName", ConfigurationManager.applicationName.get());
		ht.put("appVersion", Application.getInstance().getVersion());
		return ht;
	
	}

	@Override
	protected byte[] getPostData() {
		// The body is the string exactly as passed, encoded with the platform default charset,
		// while getContentType declares text/xml.
		return stacktrace.getBytes();
	}
	
	protected String getContentType() {
	    return "text/xml";
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		//do nothing
	}
	
	/**
	 * Builds a root element with escaped user id, username, app name and message. A null value is
	 * written as the text "null". Example: message "a<b" becomes "<message>a&lt;b</message>".
	 */
	public static String wrapInXml(String stacktrace) {
	    StringBuilder bldr = new StringBuilder();
        bldr.append("<root>");
        bldr.append("<userid>").append(escapeXml(ConfigurationManager.userId.get())).append("</userid>");
        bldr.append("<username>").append(escapeXml(ConfigurationManager.username.get())).append("</username>");
        bldr.append("<appname>").append(escapeXml(ConfigurationManager.applicationName.get())).append("</appname>");
        bldr.append("<message>").append(escapeXml(stacktrace)).append("</message>");
        bldr.append("</root>");
	    return bldr.toString();
	}

	// Escapes markup characters so values such as "<init>" in stack traces keep the XML well-formed.
	private static String escapeXml(Object value) {
	    String text = String.valueOf(value);
	    // "&" is replaced first, so the entities added by the later replacements are not escaped a
	    // second time.
	    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
