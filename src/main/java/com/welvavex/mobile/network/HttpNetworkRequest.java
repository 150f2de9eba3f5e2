package com.welvavex.mobile.network;

import com.welvavex.mobile.ui.resources.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;

public abstract class HttpNetworkRequest extends NetworkRequest {
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	protected boolean restartConnection;

	protected HttpNetworkRequest(String connectionString, byte[] inputData, NetworkIOListener listener) {
	    super(connectionString, inputData, listener);
	}
	
	protected HttpNetworkRequest(String resource_url, boolean writeAll, byte[] data,
			NetworkIOListener listener) {
		super(resource_url, writeAll, data, listener);
	}

	public HttpNetworkRequest(String url, InputStream inStream, NetworkIOListener listener) {
		super(url, inStream, listener);
	}
	
	public abstract String getConnectionString();
	public abstract Hashtable<String, List<String>> getHeaders() throws IOException;
	public abstract int getResponseCode() throws IOException;
	public abstract String getResponseMessage() throws IOException;
	public abstract String getHeaderField(String headerName) throws IOException;
	public abstract void setRequestMethod(String method) throws IOException;
	public abstract void setConnectionString(String connectionString);
	public abstract void setRelativePath(String path);
	public abstract void setRequestProperty(String key, String value);
	
    /**
     * Returns {exceptionClass, message} when the server sent the X-WelvavexException header, read
     * as two modified-UTF strings from getOutput(). For any other nonzero code except 200, returns
     * a two-element array with only index 1 set and index 0 null. Otherwise returns null. Code 0
     * is never treated as an error.
     */
    public String[] scanServerResponseForException() {
        String[] serverException = null;
        
        try {
            if ( getHeaderField("X-WelvavexException") != null ) {
                ByteArrayInputStream bain = new ByteArrayInputStream(getOutput());
                DataInputStream din = new DataInputStream(bain);
                
                try {
                    String eClass = din.readUTF();
                    String eMessage = din.readUTF();
    
                    // The array is built only after both strings are read, so a truncated body
                    // makes readUTF throw and leaves the result null.
                    serverException = new String[2];
                    serverException[0] = eClass;
                    serverException[1] = eMessage;
                } finally {
                    try {
                        din.close();
                        bain.close();
                    } catch ( IOException ex ) {
                        //unable to close
                    }
                }
            } else if ( getResponseCode() != 0 && getResponseCode() != HttpURLConnection.HTTP_OK ) {
                //non-success HTTP code without an exception header. treat as exception
                serverException = new String[2];
                // Index 0 stays null here, so callers cannot rely on a class name being present.
                serverException[1] = ResourceManager.getString("serverConnectionError") + ResourceManager.getString("httpCode")+ ": " + getResponseCode();
            }
        } catch ( IOException IOEx ) {
            //on I/O errors return whatever was found so far
        }
        
        return serverException;
    }
    
    /**
     * Reports the flag that subclasses set; this class never changes it.
     */
    public boolean restartConnection() {
        return this.restartConnection;
    }
}
