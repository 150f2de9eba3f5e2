/*
 * Sends one HTTP request over HttpURLConnection for the HttpNetworkRequest flow. openConnection
 * builds the URL and applies timeouts, user agent, method and caller-set properties. writeData
 * then sends any POST body and connects, readData reads the reply through readDataChunked, and
 * cleanUp closes the streams and disconnects. writeData uses the connection without a null check,
 * so openConnection must run first. Path, method, connection string and properties take effect
 * only when set before openConnection.
 */
package com.welvavex.mobile.android.network;

import android.net.Proxy;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.HttpNetworkRequest;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AndroidHttpNetworkRequest extends HttpNetworkRequest
{
	/**
	 * userAgent is static, so it is built once and shared by every instance. DEFAULT_RELATIVE_PATH
	 * is public and not final, and each constructor copies its current value into relativePath.
	 */
	public static String userAgent, DEFAULT_RELATIVE_PATH = "/Phone/MobileConnector.ashx";
	/**
	 * Of these keys only DEFAULT_PROXY is used, and openConnection sets it as a request property
	 * with a null value.
	 */
	private String DEFAULT_PROXY = "http.route.default-proxy", FORCED_ROUTE="http.route.forced-route", LOCAL_ADDRESS="http.route.local-address";
	protected InputStream is;
	protected OutputStream os;
	protected HttpURLConnection httpURLConnection;
	protected Hashtable<String, String> properties;
	public String relativePath = "/Phone/MobileConnector.ashx";
	private String requestMethod = "POST";
	private String connectionString = "";
	/**
	 * In milliseconds, and used as both the connect and the read timeout, so each may take up to
	 * 80 seconds.
	 */
	private int connection_Timeout = 80000;
	protected Hashtable<String,List<String>> headerFields;
	
	/**
	 * 
	 * @param url The url to be used for the connection.
	 * @param input Input to be send on request
	 * @param ioListener IO Listener
	 */
	public AndroidHttpNetworkRequest(String url, byte[] input, NetworkIOListener ioListener) 
	{
		super(url, input, ioListener);
		relativePath = DEFAULT_RELATIVE_PATH;
		properties = new Hashtable<String, String>();
		headerFields = new Hashtable<String, List<String>>();
		
		// Only this constructor builds the user agent, from the platform UA, the app display name
		// and its full version.
		if(userAgent == null){
			userAgent = ((AndroidPlatformProvider)Application.getPlatformProvider()).getUA() + " " + 
					Application.getInstance().getDisplayName() + " " + Application.getInstance().getFullVersion();
		}
	}

	/**
	 * 
	 * @param url The url to be used for the connection.
	 * @param inputStream Input stream to be send on request
	 * @param ioListener IO Listener
	 */
	public AndroidHttpNetworkRequest(String url, InputStream inputStream, NetworkIOListener ioListener) 
	{
		// This constructor does not create headerFields, so it stays null until readHeaderFields
		// runs.
		super(url, inputStream, ioListener);
		relativePath = DEFAULT_RELATIVE_PATH;
		properties = new Hashtable<String, String>();
	}	
		
	protected void openConnection() throws NetworkFailureException
	{
		try {
			// The connection string is appended as is. For a server value without a scheme, say
			// "host", this gives "host/Phone/MobileConnector.ashx", which then gets
			// ConfigurationManager.protocolName put in front.
			String tempURLString = server+relativePath+connectionString;
			if(!tempURLString.startsWith("http://") && !tempURLString.startsWith("https://")){
				tempURLString = ConfigurationManager.protocolName + tempURLString;
			}
			Debug.debugWrite(tempURLString);

			URL tempURL = new URL(tempURLString);
			httpURLConnection = (HttpURLConnection) tempURL.openConnection();
			httpURLConnection.setConnectTimeout(connection_Timeout);
			httpURLConnection.setReadTimeout(connection_Timeout);

			// specify user-agent
			httpURLConnection.setRequestProperty("User-Agent", userAgent);
			
			httpURLConnection.setDoInput(true);
			//Make sure there isn't a default proxy set.
			
			String proxyvalue = Proxy.getDefaultHost();
			int portval = Proxy.getDefaultPort();
			Debug.debugWrite("not using proxyvalue-" + "host=" + proxyvalue + " port= " + portval);
			
		    httpURLConnection.setRequestProperty(DEFAULT_PROXY, null);

			// Only "POST" sets the method and turns on output. Any other value keeps the
			// connection's default method, GET.
			if( requestMethod.equals("POST" ) ){
				httpURLConnection.setRequestMethod(requestMethod);
				httpURLConnection.setDoOutput(true);
			}

			// Caller properties are applied after the built-in ones, so a property named
			// User-Agent replaces the value set above.
			Enumeration<String> keys = properties.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				String value = properties.get(key);
				Debug.debugWrite("key= "+ key + " - value= "+value);
				httpURLConnection.setRequestProperty(key, value);
			}
		} catch ( Exception e) {
			e.printStackTrace();
			throw new NetworkFailureException("Could not open HTTP Connection.\n" + e.getMessage());
		}
    }

	/**
	 * Reads the response data from httpURLConnection.
	 */
	protected byte[] readData() throws NetworkFailureException{
		// The result is an empty array when no connection exists or the response has no status
		// message.
		byte [] retVal = new byte[0];
		if (httpURLConnection != null){
			try {
				// getResponseMessage sends the request if it has not gone out yet. getInputStream
				// throws for error statuses such as 404, and that surfaces as
				// NetworkFailureException.
				String statusLine = httpURLConnection.getResponseMessage();
				if(statusLine != null) {
					// acquire and read the response entity's content
					Debug.debugWrite("HNR:: http: open is");
					is = httpURLConnection.getInputStream();
					// Headers are copied after the input stream opens, so getHeaders reflects this
					// response.
					readHeaderFields();
	
					Debug.debugWrite("HNR:: http:readChunked");
					retVal = is != null ? readDataChunked(is) : new byte[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetworkFailureException("Error reading data from server. Please try again.\n" + e.getMessage());
			}
		}
		return retVal;
	}

	protected void writeData() throws NetworkFailureException {
		// A non-empty byte array wins and is written in one call. A stream is sent only when there
		// is no such array. Both apply to POST only.
		if( (input != null && input.length != 0) && requestMethod.equals("POST")){
			try {
				Debug.debugWrite("entering httpWriteData with input.lenght="+(input == null ? 0:input.length));
				httpURLConnection.setRequestProperty("Content-Type", "binary/octet-stream");
				// A chunk length of 0 uses the default size, so the body is streamed without a
				// Content-Length header and is not buffered in memory.
				httpURLConnection.setChunkedStreamingMode(0);

				os = httpURLConnection.getOutputStream();
				os.write(input);
				os.flush();
			}catch (Exception e) {
				e.printStackTrace();
				status = STATUS_ERROR;
				throw new NetworkFailureException("Error opening output stream. Please try again.\n" + e.getMessage());
			}
		} else if(inputStream != null && requestMethod.equals("POST")){
			try {
				Debug.debugWrite("entering httpWriteData with inputStream size="+inputStream.available());
				httpURLConnection.setRequestProperty("Content-Type", "binary/octet-stream");
				httpURLConnection.setChunkedStreamingMode(0);

				os = httpURLConnection.getOutputStream();
				writeDataChunked(os);
				os.flush();
				
			}catch (Exception e) {
				e.printStackTrace();
				status = STATUS_ERROR;
				throw new NetworkFailureException("Error opening output stream. Please try again.\n" + e.getMessage());
			}
		}        
		// connect runs even when no body was written. If getOutputStream already connected, this
		// further call has no effect.
		try {
			Debug.debugWrite("caling httpURLConnection.connect.");
			if( requestMethod.equals("POST" ) )
				Debug.debugWrite("executing request with post " + httpURLConnection);
			else
				Debug.debugWrite("executing request with get" + httpURLConnection);
			httpURLConnection.connect();
		}catch(IOException e){
			e.printStackTrace();
			status = STATUS_ERROR;
			exception = e;
		}
		Debug.debugWrite("leaving write");
	}

	/**
	 * Closes the streams and the connection.
	 * 
	 */
	protected void cleanUp() {
		// All three steps share one try, so a throw from an earlier close skips the later ones.
		// Any Throwable is logged and dropped.
		try {
			if(is != null){
				is.close();
			}

			if(os != null){
				os.close();
			}

			if(null != httpURLConnection){
				httpURLConnection.disconnect();
			}
		} catch (Throwable t1) {
			t1.printStackTrace();
			Debug.debugWrite("Exception in clean up:" + t1.toString());
			//swallow any exceptions.
		}
	}

	public void setRelativePath(String rp){
		relativePath = rp;
	}
	
	public void setRequestProperty(String propertyKey, String propertyValue){
		properties.put(propertyKey, propertyValue);
	}

	/**
	 * A new table is built on each call. Keys are lowercased, so lookups in getHeaders need
	 * lowercase names. The null key, which HttpURLConnection uses for the status line, is skipped.
	 */
	protected void readHeaderFields(){
		headerFields = new Hashtable<String, List<String>>();
		if(httpURLConnection != null){
			Map<String,List<String>> m = httpURLConnection.getHeaderFields();
			if(m != null){
				Iterator<Entry<String, List<String>>> it = m.entrySet().iterator();
				while(it.hasNext()){
					Entry<String, List<String>> entry = it.next();
					if(entry.getKey() != null && entry.getValue() != null)
						headerFields.put(entry.getKey().toLowerCase(), entry.getValue());
				}
			}
		}
	}
	
	public Hashtable<String, List<String>> getHeaders() throws IOException{
		return this.headerFields;
	}

	/**
	 * The connection is asked directly, not the lowercased copy, and null is returned before a
	 * connection exists.
	 */
	public String getHeaderField(String headerName) throws IOException{
		String value = null;
		if(httpURLConnection != null){
			value = httpURLConnection.getHeaderField(headerName);
		}
		return value;
	}

	public int getResponseCode() throws IOException{
		// -1 stands for "no connection yet".
		return httpURLConnection != null ? httpURLConnection.getResponseCode(): -1;
	}

	public String getResponseMessage() throws IOException{
		return httpURLConnection.getResponseMessage();
	}

	public void setRequestMethod(String method) throws IOException{
		requestMethod = method;
	}

	public void setConnectionString(String string){
		connectionString = string;
	}

	private String getResponse(HttpURLConnection connection)
	{
		String serverResponse = "";
		try
		{
			int contentLength = connection.getContentLength();
			StringBuffer sb = new StringBuffer(contentLength);
			InputStreamReader isr = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] chars = new char[contentLength];
			int charsRead = 0;
			while ((charsRead = isr.read(chars, 0, contentLength - 1)) > 0)
			{
				sb.append(chars, 0, charsRead);
			}
			serverResponse = sb.toString();
			isr.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return serverResponse;
	}

	public String getConnectionString(){
		return connectionString;
	}

	/**
	 * This is deliberately empty, since HttpURLConnection's own timeouts handle expiry.
	 */
	protected void processTimeout(int status, int bytesRead, int networkTimeOut){
		// not used in Android.
	}
}
