/*
 * Builds one HTTP request against a configured REST endpoint and routes the outcome back to a
 * subclass. A subclass supplies the method name, parameters, optional body, formats and flags;
 * makeNetworkRequest checks connectivity, assembles the query (adding an auth token and optionally
 * encrypting it), opens an HttpURLConnection while holding wake and wifi locks, writes any body,
 * then calls readServerResponse. That method reads the status and any error header, turning a
 * server-reported error into an exception or passing the body to processData, and then notifies
 * the optional listener. Retries call execute(false) again on the same thread, either advancing
 * through targetServers or, once, after an auth-token error. The connection, lock and status
 * fields are per instance and are overwritten by each attempt.
 */
package com.welvavex.mobile.network.restapi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.Log;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.Exceptions;
import com.welvavex.mobile.exceptions.ExpiredAuthTokenException;
import com.welvavex.mobile.exceptions.InvalidAuthTokenException;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.exceptions.NoWifiException;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Base64;
import com.welvavex.mobile.util.Base64DecoderException;
import com.welvavex.mobile.util.URLEncoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for Welvavex REST API calls.
 * 
 * The caller creates an instance and then calls {@link #execute()} or {@link #execute(boolean)}. If the parameter
 * specified to {@link #execute(boolean)} is true, the request is made on a background task; otherwise it is made in
 * the current thread. Either {@link #processData(byte[])} (or {@link #processData(InputStream)}) or
 * {@link #failure(Exception)} is then called.
 */
public abstract class RestAPIMethod {
    
    /**
     * Process-wide hook: makeNetworkRequest consults checkWifi and checkInternetConnection before
     * building the request, and sendLog and sendThrowable forward diagnostics to it.
     */
    public static interface InternetConnectionChecker {
        public boolean checkInternetConnection();
        public boolean checkWifi();
        public void sendLog(String log);
        public void sendThrowable(Throwable t);
    }
    
    /**
     * Shared by all instances. When it is null the connectivity checks are skipped, but sendLog
     * and sendThrowable call it directly, so error paths need it set.
     */
    protected static InternetConnectionChecker internetConnectionChecker;

    /** field formats */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatOption {
    }

    /**
     * Format codes returned by getPostFormat and getAcceptFormat. FORMAT_NONE matches no branch,
     * so it behaves like the defaults: no format suffix in the query, and an error body is parsed
     * as XML.
     */
    protected final static int FORMAT_NONE = 0;
    protected final static int FORMAT_BINARY = 1;
    protected final static int FORMAT_XML = 2;
    protected final static int FORMAT_JSON = 3;

    /**
     * A request that has a body is always sent as POST whatever getRequestMethod returns. DELETE
     * is honored only for bodyless requests, and every other value becomes GET.
     */
    protected static final String HTTP_GET = "GET";
    protected static final String HTTP_POST = "POST";
    protected static final String HTTP_DELETE = "DELETE";
    
    /**
     * Static and filled in lazily by the first constructor call; CR and LF are stripped because
     * the value goes into the User-Agent header.
     */
    public static String userAgent;

    protected abstract String getMethodName();

    /**
     * It's legal for {@link #getParameters()} to return null or an empty Hashtable; in this case, only the initial
     * query string returned by {@link #getInitialQueryString()} will be contained in the query string submitted to
     * the server.
     */
    protected abstract Hashtable<String, String> getParameters();

    /**
     * When non-null this wins over the Content-Type derived from getPostFormat; it is consulted
     * only when a body is sent.
     */
    protected String getOverridingPostContentType(){
        return null;
    }
    
    /**
     * @return the data to post, or null if the post data is read from {@link #getInputStream()} or if no data is
     * posted.
     */
    protected abstract byte[] getPostData();

    /**
     * @return An input stream from which the post data is read if {@link #getPostData()} returns null. This method
     * returns null by default
     * 
     */
    public InputStream getInputStream() {

        return null;

    }

    /**
     * Receives the whole buffered body when acceptsInputStream returns false. An exception thrown
     * here is reported through failure and the listener's success callback is skipped.
     */
    protected abstract void processData(byte[] data) throws Exception;

    /**
     * The default ignores the stream; subclasses that return true from acceptsInputStream are
     * expected to override it.
     */
    protected void processData(InputStream in) throws Exception {

    };

    /**
     * When true, the token for this method name is appended to the query, and an expired or
     * invalid token response triggers a single retry after the stored session key is cleared.
     */
    protected abstract boolean isAuthTokenRequired();

    /**
     * When true, the whole query, including method name, token and parameters but not the format
     * suffix, is sent as a single encryptedData parameter.
     */
    protected abstract boolean isEncryptionRequired();

    protected String getRequestMethod(){
        return HTTP_GET;
    }
    
    /**
     * Read only when a body is sent; FORMAT_BINARY sets no Content-Type header at all.
     */
    protected @FormatOption int getPostFormat(){
        return FORMAT_BINARY;
    }
    
    /**
     * Decides the format suffix in the query, whether an Accept header for JSON is sent, and how
     * an error body is parsed.
     */
    protected @FormatOption abstract int getAcceptFormat();
    
    protected String getRelativePath(){
        return "/WebServices/Api/Rest/";
    }
    
    /**
     * First component of the query; the token and parameters are appended after it, each prefixed
     * with '&'.
     */
    protected String getInitialQueryString(){
        return "method=" + getMethodName();
    }

    /**
     * For example FORMAT_XML gives "&format=xml". JSON and NONE add nothing; JSON is signalled
     * with an Accept header instead. The suffix is appended after encryption, so it stays
     * readable.
     */
    protected String getFormatString() {
        if (getAcceptFormat() == FORMAT_BINARY) {
            return "&format=binary";
        } else if (getAcceptFormat() == FORMAT_XML) {
            return "&format=xml";
        } else {
            return "";
        }
    }
    
    /**
     * When true, processData(InputStream) receives the live response stream instead of a fully
     * buffered byte array.
     */
    protected boolean acceptsInputStream(){
        return false;
    }
    
    /**
     * If this method returns true, then the response stream passed to {@link #processData(InputStream)} is left open;
     * {@link #acceptsInputStream()} must return true to take advantage of this feature.
     * @return whether or not to defer closing the input stream after processing has completed; this method returns
     * false by default.
     */
    protected boolean deferClosingResponseStreamOnComplete(){
        return false;
    }
    
    public static void setInternetConnectionChecker(InternetConnectionChecker checker) {

        internetConnectionChecker = checker;

    }
    
    /**
     * If this method returns true, then the REST API call cannot be completed if no wifi is detected.
     */
    protected boolean requireWifi() {

        return false;

    }
    
    /**
     * When false, keys are still URL-encoded but values are inserted exactly as returned by
     * getParameters.
     */
    protected boolean urlEncodeParams() {
        return true;
    }

    /**
     * Set only by the asynchronous path; isFailed and getException warn when it is set, because
     * failure is then recorded on the background thread.
     */
    private boolean executedAsynchronously = false;
    
    private RestMethodTask restMethodTask;
    /**
     * Runs makeNetworkRequest on the AsyncTask background executor and returns no result, so
     * processData, failure and the listener callbacks run on that background thread.
     */
    private class RestMethodTask extends AsyncTask<Object, Object, Object> {
        
        @Override
        protected Object doInBackground(Object... args) {
            makeNetworkRequest();
            return null;
        }
        
    }
    
    private RestAPISuccessFailureListener listener;
    /**
     * failed and requestExecuted are volatile because isCancelable can be read from another thread
     * than the one running the request.
     */
    private volatile boolean failed = false;
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private volatile boolean requestExecuted = false;
    /**
     * Allows only one auth retry: it is set before the nested execute(false) and cleared in a
     * finally block, so a second token error inside the nested attempt takes the ordinary failure
     * path.
     */
    private boolean authTokenRetrying = false;
    private Exception exception = null;
    
    /**
     * Cannot be null!
     */
    private String[] targetServers = new String[] {""};
    /**
     * Only ever increases. A failing attempt moves to the next entry of targetServers, and the
     * last entry reports failure. With the default single empty entry, length - 1 is 0, so every
     * retry branch falls through to failure.
     */
    private int currentTargetServerIdx = 0;
    
    /**
     * Initializes this RestAPIMethod without a listener.
     * 
     * @see RestAPIMethod#RestAPIMethod(RestAPISuccessFailureListener)
     */
    public RestAPIMethod() {
        this(null);
    }

    /**
     * Initializes this RestAPIMethod.
     * @param listener a RestAPISuccessFailureListener instance that will receive only notification of success or failure of
     * this RestAPIMethod; may be null.
     */
    public RestAPIMethod(RestAPISuccessFailureListener listener) {
        // listener may be null; all notification points check for it.
        this.listener = listener;
        // The User-Agent is built only once per process, from platform UA, display name and full
        // version joined by spaces.
        if(userAgent == null){
            userAgent = (Application.getPlatformProvider().getUA() + " " + Application.getInstance().getDisplayName() + " " + Application.getInstance().getFullVersion()).replace("\n", "").replace("\r", "");
        }
    }

    public void execute() {
        // Runs on a background task when called from the main thread and synchronously on any
        // other thread, which keeps network I/O off the UI thread.
        execute(Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    /**
     * Each asynchronous call creates a new task and replaces restMethodTask, so cancel and
     * isCanceled refer to the latest task.
     */
    public void execute(boolean asynchronously) {
        if (asynchronously) {
            executedAsynchronously = true;
            restMethodTask = new RestMethodTask();
            restMethodTask.execute();
        } else {
            makeNetworkRequest();
        }
    }

    public void executeInCurrentThread() {
    	execute(false);
    }
    
    public boolean isAsynchronouslyExecuted() {
        return executedAsynchronously;
    }
    
    /**
     * With a task, the canceled flag is set only while the request is still cancelable, and the
     * task is interrupted only in that case. For a synchronous run the flag is set from a new
     * thread. The flag is checked once before connecting, and failure stops reporting once it is
     * set.
     */
    public void cancel() {
        if (restMethodTask != null) {
            boolean cancelable = isCancelable();
            if (cancelable) {
                canceled.set(true);
            }
            restMethodTask.cancel(cancelable);
        } else if (isCancelable()) {
            Log.w("RestAPIMethod", "Cannot cancel " + getMethodName() + "; failed = " + failed + "; requestExecuted = " + requestExecuted );
            
            new Thread() {
                @Override
                public void run() {
                    canceled.set(true);
                }
            }.start();
        }
    }
    
    /**
     * @return whether or not the request associated with this RestAPIMethod instance has neither failed nor been
     * executed yet, so that cancel may still halt it.
     */
    public boolean isCancelable() {
        
        // requestExecuted is set after the body is written or the bodyless request is connected,
        // just before the response is read.
        return !failed && !requestExecuted;
        
    }
    
    /**
     * @return whether or not this REST API call was canceled
     * @see RestAPIMethod#cancel()      
     */
    public boolean isCanceled() {
        // For an asynchronous run this reports the AsyncTask's own cancelled state, which becomes
        // true after cancel() even when the request was no longer cancelable.
        if (restMethodTask != null) {
            return restMethodTask.isCancelled();
        } else {
            return canceled.get();
        }
    }
    
    public boolean isFailed() {
        if (executedAsynchronously) {
            Debug.notifyDeveloperIssue("RestAPIMethod", "isFailed() is not reliable if this Rest API method is executed asynchronously!", true);
        }
        return failed;
    }
    
    /**
     * @return The exception that caused this RestAPIMethod to fail; this method returns null if isFailed() returns false.
     */
    public Exception getException() {
        if (executedAsynchronously) {
            Debug.notifyDeveloperIssue("RestAPIMethod", "getException() is not reliable if this Rest API method is executed asynchronously!", true);
        }
        return exception;
    }

    /**
     * Encrypts the query, converts the bytes to base64 with MD5.toBase64, then URL-encodes the
     * result as UTF8 so it fits in a single query value.
     */
    private String encryptQueryString(String src) throws GeneralSecurityException {
        Encryptor encryptor = new Encryptor();
        byte[] encryptedBytes = encryptor.encryptString(src);
        String base64String = MD5.toBase64(encryptedBytes);
        String query;
		query = "encryptedData=" + URLEncoder.encode(base64String, "UTF8");
        return query;
    }

    /**
     * Takes the reverse direction for a base64 string; decode errors are rethrown as
     * GeneralSecurityException, so callers handle one exception type.
     */
    protected String decryptString(String ss) throws GeneralSecurityException {
        Encryptor encryptor = new Encryptor();
        byte[] rawBytes;
        try {
            rawBytes = Base64.decode(ss);
            return encryptor.decryptString(rawBytes);
        } catch (Base64DecoderException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }
    
    protected void sendLog(String log) {
        internetConnectionChecker.sendLog(log);
    }

    protected void sendThrowable(Throwable t) {
        internetConnectionChecker.sendThrowable(t);
    }


    /**
     * Renders the stack trace into an in-memory buffer using the default charset and returns it as
     * text.
     */
    public static String getStackTraceString(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream(baos);
            t.printStackTrace(ps);
            ps.close();
            return baos.toString();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * A partial wake lock keeps the CPU running during the request. Each call creates a new lock
     * and overwrites the field, so every acquire must be matched by releaseWakeLock before the
     * next one.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) Application.getPlatformProvider().getContext().getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getMethodName() + ".wakeLock");
        wakeLock.acquire();
    }

    /**
     * The null check and reset make release idempotent. readServerResponse releases before an auth
     * retry, and the finally block of makeNetworkRequest releases again afterwards.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private WifiManager.WifiLock wifiLock;

    /**
     * The application context is used to obtain WIFI_SERVICE; a high-performance lock keeps wifi
     * fully active for the duration of the request.
     */
    private void acquireWifiLock() {
        WifiManager wm = (WifiManager) Application.getPlatformProvider().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getMethodName() + ".wifiLock");
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }	

    /**
     * Always writes a debug line; also logs at error level when the restApiLogging preference is
     * on. Once canceled is set, nothing is recorded and the listener is not notified. Setting
     * failed also makes isCancelable return false.
     */
    protected void failure(Exception e) {
        Debug.debugWrite("REST Method Failure:" + getMethodName());
        if(PreferenceManager.getDefaultSharedPreferences(Application.getPlatformProvider().getContext()).getBoolean("restApiLogging", false)){
            Debug.e("REST Method Failure:" + getMethodName());
        }
        e.printStackTrace();
        if (!canceled.get()) {
            failed = true;
            exception = e;
            if (listener != null) {
                listener.onRestAPIMethodCallFailure(this, e);
            }
        }
    }


    /**
     * Copies until read returns -1 and returns the byte count; it flushes but does not close
     * either stream. Example: 20000 bytes with an 8192-byte buffer arrive as 8192, 8192 and 3616,
     * giving a total of 20000.
     */
    public static int flow(InputStream in, OutputStream out, byte[] buf) throws IOException {
        int total = 0;
        int chunk = in.read(buf);
        while (chunk >= 0) {
            out.write(buf, 0, chunk);
            total += chunk;
            chunk = in.read(buf);
        }
        out.flush();
        return total;
    }
    
    /**
     * Runs one attempt: connectivity checks, query assembly, URL construction, connection setup,
     * body upload, then response handling. Every early return after a failure has already reported
     * that failure.
     */
    protected void makeNetworkRequest() {
        if (internetConnectionChecker != null) {
            // Wifi is checked before general connectivity, so a wifi-only call without wifi
            // reports the wifi error rather than the connection error.
            if (requireWifi() && !internetConnectionChecker.checkWifi()) {
                failure(new NoWifiException(ResourceManager.getString("no_wifi_msg")));
                return;
            }
            if (!internetConnectionChecker.checkInternetConnection()) {
                failure(new NoInternetConnectionException(ResourceManager.getString("no_internet_connection_msg")));
                return;
            }
        }

        String relativePath = getRelativePath();
        String query = getInitialQueryString();
        if (isAuthTokenRequired()) {
            try{
                // The token is fetched per method name. Any exception while fetching or encoding
                // it fails the call before any network traffic.
                query += "&authToken=" + URLEncoder.encode(Application.getInstance().getAuthToken(getMethodName()));
            }catch(Exception e){
                sendThrowable(e);
                failure(e);
                return;
            }
        }

        // Parameters follow the Hashtable's enumeration order, not insertion order. A
        // NullPointerException raised while gathering or encoding them is reported as failure.
        try{
            Hashtable<String, String> params = getParameters();
            if (params != null) {
                Enumeration<String> en = params.keys();
                while (en.hasMoreElements()) {
                    String key = en.nextElement();
                    String value = params.get(key);
                    if (urlEncodeParams()){
                        query += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
                    }else{
                        query += "&" + URLEncoder.encode(key) + "=" + value;
                    }
                }
            }
        }catch(NullPointerException e){
            sendThrowable(e);
            failure(e);
            return;
        }

        String requestQuery = query;
        // Encryption covers method name, token and parameters together, replacing the whole query
        // with encryptedData=...
        if (isEncryptionRequired()) {
            try {
                requestQuery = encryptQueryString(query);
            } catch (GeneralSecurityException e) {
                sendThrowable(e);
                failure(e);
                return;
            }
        }

        // Unencrypted example: "/WebServices/Api/Rest/?method=Foo&authToken=T&id=7&format=xml";
        // encrypted, it becomes "?encryptedData=...&format=xml".
        relativePath += "?" + requestQuery + getFormatString();
       

        try {
            String path = relativePath;
            // This only raises a developer warning; the request still proceeds on the main thread.
            if(Looper.getMainLooper().getThread() == Thread.currentThread()){
                Debug.notifyDeveloperIssue("RestAPIMethod", "Network request made on main thread!", true);
            }
            String protocolName = ConfigurationManager.protocolName;

            // A non-empty entry becomes a host prefix followed by a dot; an empty entry leaves the
            // configured host unchanged.
            String targetServer = targetServers[currentTargetServerIdx];
            if(!"".equals(targetServer)){
                targetServer += ".";
            } 

            // The pieces are concatenated with nothing inserted between them.
            urlString = protocolName + targetServer + ConfigurationManager.serverUrl.get() + path;
            
            Debug.debugWrite("REST Method Call:" + getMethodName() + ": " +  urlString);
            if(PreferenceManager.getDefaultSharedPreferences(Application.getPlatformProvider().getContext()).getBoolean("restApiLogging", false)){
                Debug.e("REST Method Call:" + getMethodName() + ": " +  urlString);
                if (isEncryptionRequired()) {
                    Debug.e("Encrypted data: " + query);
                }
            }

            // This is the last cancel check. Returning here reports neither success nor failure,
            // and the finally block releases nothing because no lock is held yet.
            if (canceled.get()) {
                return;
            }

            // Both locks are held until the finally block of this method.
            acquireWakeLock();
            acquireWifiLock();

            URL url = new URL(urlString);

            httpURLConnection = (HttpURLConnection) url.openConnection();
            // The same 60 second limit applies to connect and read; a SocketTimeoutException goes
            // to its own catch branch below.
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(CONNECTION_TIMEOUT);
            httpURLConnection.setRequestProperty("User-Agent", userAgent);

            // Both sources are read. The byte array takes precedence, and any stream returned is
            // still closed in the finally block even when it was not used.
            byte[] input = getPostData();
            InputStream inputStream = getInputStream();

            try {
                // A body forces POST with output enabled, regardless of getRequestMethod.
                if (input != null || inputStream != null) {
                    httpURLConnection.setRequestMethod(HTTP_POST);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    if(getAcceptFormat() == FORMAT_JSON){
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                    }
                    // Content-Type precedence: the override, then JSON, then XML; binary posts
                    // send none.
                    if(getOverridingPostContentType() != null){
                        httpURLConnection.setRequestProperty("Content-Type", getOverridingPostContentType());
                    }else if (getPostFormat() == FORMAT_JSON) {
                        httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    } else if (getPostFormat() == FORMAT_XML) {
                        httpURLConnection.setRequestProperty("Content-Type", "application/xml");
                    }
                    try {
                        if (input != null) {
                            Debug.debugWrite("entering httpWriteData with input.length=" + (input == null ? 0 : input.length));
                            // The length is known, so fixed-length streaming sends the body
                            // without HttpURLConnection buffering it first.
                            httpURLConnection.setRequestProperty("Content-Length", "" + input.length);
                            httpURLConnection.setFixedLengthStreamingMode(input.length);
                            OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
                            InputStream in = new ByteArrayInputStream(input);
                            try {
                                flow(in, out, new byte[8192]);
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                }
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                            }
                        } else {
                            Debug.debugWrite("entering httpWriteData with inputStream size=" + inputStream.available());
                            // The stream length is unknown, so chunked mode with chunk length 0
                            // uses the default chunk size.
                            httpURLConnection.setChunkedStreamingMode(0);
                            OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
                            try {
                                flow(inputStream, out, new byte[8192]);
                            } finally {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A write error retries against the next target server or reports failure.
                        // The return skips reading the response, while the finally blocks still
                        // close the stream, disconnect and release the locks.
                        ex.printStackTrace();

                        // Try the next target server, if any
                        if(currentTargetServerIdx < targetServers.length - 1){
                            currentTargetServerIdx++;
                            try {
                                execute(false);
                            } catch (Exception e) {
                                sendThrowable(e);
                                failure(e);
                            }
                        }else{
                            sendThrowable(ex);
                            ex.printStackTrace();
                            failure(ex);
                        }
                        return;
                    }

                } else {
                    // Bodyless requests use DELETE or GET, and connect() sends them explicitly;
                    // for a POST, getOutputStream has already connected.
                    if (HTTP_DELETE.equals(getRequestMethod())) {
                        httpURLConnection.setRequestMethod(HTTP_DELETE);
                    } else {
                        httpURLConnection.setRequestMethod(HTTP_GET);
                    }
                    httpURLConnection.setDoInput(true);
                    if(getAcceptFormat() == FORMAT_JSON){
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                    }
                    
                    httpURLConnection.connect();
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Set before reading, so cancel no longer takes effect once response handling begins.
            requestExecuted = true;
            readServerResponse();
        } catch (SocketTimeoutException e){
            // On timeout, retry synchronously against the next target server, or report a generic
            // timeout failure once none remain.
            if(currentTargetServerIdx < targetServers.length - 1){
                currentTargetServerIdx++;
                try {
                    execute(false);
                } catch (Exception ex) {
                    sendThrowable(ex);
                    failure(ex);
                }
            }else{
                sendThrowable(e);
                e.printStackTrace();
                failure(new WelvavexNetworkException("Timeout while waiting for data!"));
            }


        } catch (Throwable t) {
            // Any other throwable from URL building, connection setup or response handling takes
            // the same retry-or-fail path, reported with a localized unexpected-error message.
            if(currentTargetServerIdx < targetServers.length - 1){
                currentTargetServerIdx++;
                try {
                    execute(false);
                } catch (Exception ex) {
                    sendThrowable(ex);
                    failure(ex);
                }
            }else{
                sendThrowable(t);
                t.printStackTrace();
                failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
            }

        } finally {
            // Nested retries run this same finally block first, so by the time the outer call gets
            // here the field may already be null.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
            releaseWifiLock();
            releaseWakeLock();
        }
    }
    
    /**
     * Reads the server response and reports success or failure of this REST API call.
     */
    private void readServerResponse() {
        // Reached after makeNetworkRequest has connected; the null check covers the case where the
        // connection has already been cleared.
        if (httpURLConnection == null) {
            sendLog("httpURLConnection == null when trying to read response");
            failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
            return;
        }

        InputStream is = null;
        try {
            // A 204 counts as success at once: processData is not called and no body is read.
            final int httpResponseCode = httpURLConnection.getResponseCode();
            Debug.debugWrite("Response code to method " + getMethodName() + ": " + httpResponseCode);
            if (httpResponseCode == HTTP_OK_NO_CONTENT) {
                // Server does not have to send anything at all with this response code.
                Debug.debugWrite("REST Method Success:" + getMethodName());
                if (listener != null) {
                    listener.onRestAPIMethodCallSuccess(this);
                }
                return;
            }
            Debug.debugWrite("Response msg: " + httpURLConnection.getResponseMessage());
        } catch (IOException e1) {
            e1.printStackTrace();
        } 

        is = httpURLConnection.getErrorStream();
        if (is != null) {
            Log.i("mydebug", "errorStream != null");
        } else {
            try{
                is = httpURLConnection.getInputStream();
            } catch (IOException e) {
                sendThrowable(e);
                failure(new WelvavexNetworkException(e.getMessage()));
                return;
            }
        }
        // Becomes true only when the subclass asks to keep the stream open, which stops the
        // finally block from closing it.
        boolean isClosed = false;
        try {
            if (is == null) {
                sendLog("is == null");
                failure(new WelvavexNetworkException(
                        ResourceManager.getString("networkUnexpectedError")));
            } else {
                // Returns null for a successful response, or a two-element array holding error
                // type and detail.
                String[] messages = parseServerResponseForException(is);
                if (messages != null) {
                    if (messages[0] != null) {
                        Debug.debugWrite("RESTAPIMethod.readServerResponse() " + messages[0] + " : " + messages[1]);
                        // Maps the server's error type and text to a matching exception instance.
                        WelvavexException te = Exceptions.getExceptionType(messages[0], messages[1]);
                        
                        Debug.debugWrite("RESTAPIMethod.readServerResponse() te= " + te.getClass().getName());
                        // Token errors retry once: the stored session key and its timestamp are
                        // cleared, and both locks are released because the nested attempt acquires
                        // new ones and overwrites the fields.
                        if(((te instanceof ExpiredAuthTokenException) || (te instanceof InvalidAuthTokenException)) && isAuthTokenRequired() && !authTokenRetrying){
                            ConfigurationManager.sessionKey.set("");
                            ConfigurationManager.sessionKeyTimeStamp.set(-1L);
                            releaseWifiLock();
                            releaseWakeLock();
                            authTokenRetrying = true;
                            try {
                                execute(false);
                            } catch (Exception ex) {
                                sendThrowable(ex);
                                failure(ex);
                            } finally {
                                authTokenRetrying = false;
                            }
                        }else{
                            // Other server errors move on to the next target server, or report the
                            // mapped exception when none remain.
                            if(currentTargetServerIdx < targetServers.length - 1){
                                currentTargetServerIdx++;
                                try {
                                    execute(false);
                                } catch (Exception ex) {
                                    sendThrowable(ex);
                                    failure(ex);
                                }
                            }else{
                                sendThrowable(te);
                                failure(te);
                            }
                        }
                    } else {
                        // A null type means the error body could not be parsed, or the status was
                        // an error without the exception header; messages[1] carries the text.
                        sendLog("messages[0] == null");
                        failure(new WelvavexNetworkException(messages[1]));
                    }
                } else {
                    // Stream-based processing hands over the open stream, while the default reads
                    // the whole body into memory first.
                    if (acceptsInputStream()) {
                        processData(is);
                        isClosed = deferClosingResponseStreamOnComplete();
                    } else {
                        processData(readDataChunked(is));
                    }
                    Debug.debugWrite("REST Method Success:" + getMethodName());
                    if (listener != null) {
                        listener.onRestAPIMethodCallSuccess(this);
                    }
                }
            }
        } catch (IOException e) {
            sendThrowable(e);
            e.printStackTrace();
            failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
        } catch (Exception e) {
            sendThrowable(e);
            e.printStackTrace();
            failure(e);
        } catch (OutOfMemoryError e) {
            sendThrowable(e);
            e.printStackTrace();
            failure(new WelvavexException(ResourceManager.getString("error_outOfMemory")));
        } finally {
            // Closes the response unless the subclass kept it open; an error stream is closed here
            // too.
            if (is != null && !isClosed) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads all the data from the input stream.
     * 
     * @param in
     * @return the data read
     * @throws IOException
     */
    public static byte[] readDataChunked(InputStream in) throws IOException {
        // Reads in CHUNK_SIZE blocks until end of stream; an empty stream yields an empty array.
        // The caller still owns the stream and must close it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK_SIZE];
        int readBytes = 0;
        while ((readBytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, readBytes);
        }

        return out.toByteArray();
    }

    /**
     * Set by each attempt in makeNetworkRequest and read by the response and header methods; it is
     * null outside an attempt.
     */
    private HttpURLConnection httpURLConnection;
    private String urlString;

    /**
     * Usable only while an attempt is running, for example inside processData, because the
     * connection is cleared after each attempt.
     */
    protected Map<String, List<String>> getResponseHeaderFields(){
        if(httpURLConnection != null){
            return httpURLConnection.getHeaderFields();
        }else{
            return null;
        }
    }
    /**
     * Returns the values stored under exactly this key, or null when the key is absent or there is
     * no connection.
     */
    protected List<String> getResponseHeaderVal(String key){
        Map<String, List<String>> map = getResponseHeaderFields();
        if(map != null){
            return map.get(key);
        }else{
            return null;
        }
    }

    /**
     * The exception header marks an error regardless of the status code. A plain status other than
     * 200 or 204 is also treated as an error.
     */
    private String[] parseServerResponseForException(InputStream is) {
        if (httpURLConnection == null) {
            return null;
        }
        
        String errorType = null;
        String errorDetail = null;
        String[] messages = null;
        try {
            Map<String, List<String>> map = httpURLConnection.getHeaderFields();
            if (map != null) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    for (String header : entry.getValue()) {
                        Log.i("mydebug", "Header: " + entry.getKey() + ", " + header);
                    }
                }
                
                // Header values are only logged here; the decision is made on map membership
                // below.
                List<String> exceptionHeaders = getResponseHeaderVal("x-trimbleexception");
                if (exceptionHeaders != null) {
                    for (String exceptionHeader : exceptionHeaders) {
                        String s = "x-trimbleexception: " + exceptionHeader;
                        Log.i("mydebug", s);
                    }
                }
            }
            
            if (map.containsKey("x-trimbleexception")) {
                messages = new String[2];
                // A binary error body holds two modified-UTF-8 strings, type then detail. Closing
                // the DataInputStream also closes the underlying response stream.
                if (getAcceptFormat() == RestAPIMethod.FORMAT_BINARY) {
                    DataInputStream dataInput = new DataInputStream(is);
                    try {
                        errorType = dataInput.readUTF();
                        errorDetail = dataInput.readUTF();
                    } finally {
                        try {
                            dataInput.close();
                        } catch (IOException e) {
                        }
                    }
                } else if (getAcceptFormat() == FORMAT_JSON) {
                    // Expects a single JSON object with "exception" and "message" string fields;
                    // any other field is skipped.
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    try {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("exception")) {
                                errorType = reader.nextString();
                            } else if (name.equals("message")) {
                                errorDetail = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } finally {
                        reader.close();
                    }
                } else {
                    // Scans the children of the XML root for the first err element and reads its
                    // type and msg attributes.
                    XmlPullParser xmlpp = Xml.newPullParser();
                    try {
                        xmlpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        xmlpp.setInput(is, null);

                        xmlpp.nextTag();
                        // Look for an "err" element among the children of the root element
                        while (xmlpp.next() != XmlPullParser.END_TAG) {
                            if (xmlpp.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            if (xmlpp.getName().equals("err")) {
                                errorType = xmlpp.getAttributeValue(null, "type");
                                errorDetail = xmlpp.getAttributeValue(null, "msg");
                                break;
                            }
                            // Skip the current element together with its children
                            if (xmlpp.getEventType() != XmlPullParser.START_TAG) {
                                throw new IllegalStateException();
                            }
                            // Skips a non-matching child with a depth counter. For <a><b/></a>:
                            // start a gives 1, start b gives 2, end b gives 1, end a gives 0, and
                            // the scan moves on.
                            int depth = 1;
                            while (depth != 0) {
                                int event = xmlpp.next();
                                if (event == XmlPullParser.START_TAG) {
                                    depth++;
                                } else if (event == XmlPullParser.END_TAG) {
                                    depth--;
                                }
                            }
                        }
                    } catch (XmlPullParserException e) {
                        // A parse error resets both values, so the fallback text is used.
                        Debug.debugWrite("RestAPIMethod:: Error scanning response for exception");
                        e.printStackTrace();
                        errorType = null;
                        errorDetail = null;
                    }
                }

                // If either value is missing, messages[0] stays null, so readServerResponse
                // reports a generic network error instead of a mapped exception type.
                if ((errorType == null) || (errorDetail == null)) {
                    messages[1] = "Unable to process error in HTTP response.";
                } else {
                    messages[0] = errorType;
                    messages[1] = errorDetail;
                }

            } else if ((httpURLConnection.getResponseCode() != HTTP_OK) &&
                    (httpURLConnection.getResponseCode() != HTTP_OK_NO_CONTENT)) {
                // Error response code and no exception header, so
                // just give the general error message with the error code.
                messages = new String[2];
                // Example: a 500 with no exception header produces the localized connection-error
                // text, the code label, and ": 500".
                messages[1] = ResourceManager.getString("serverConnectionError")
                        + ResourceManager.getString("httpCode") + ": " + httpURLConnection.getResponseCode();
            }
        } catch (IOException e) {
            // An I/O failure while inspecting the response also produces the fallback error text.
            Debug.debugWrite("RestAPIMethod:: Error scanning response for exception");
            e.printStackTrace();
            messages = new String[2];
            messages[1] = "Unable to process error in HTTP response.";
        } 

        return messages;
    }

    /**
     * Logs each line under the method name as tag; it consumes the stream and closes it, so the
     * stream cannot be read again afterwards.
     */
    protected void dumpInputStreamToConsole(InputStream is) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;
        try {
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            Log.i(getMethodName(), "\n------------ Printing input stream... -----------------\n");
            while ((line = br.readLine()) != null) {
                Log.i(getMethodName(), line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * CHUNK_SIZE is the buffer size for readDataChunked only; uploads through flow use 8192-byte
     * buffers.
     */
    private static final int CHUNK_SIZE = 4096;
    private static final int HTTP_OK = 200;
    private static final int HTTP_OK_NO_CONTENT = 204;

    /**
     * 60000 ms, that is 60 seconds, applied to both the connect and read timeouts.
     */
    public static final int CONNECTION_TIMEOUT = 60000 /* milliseconds */;
}
