/*
 * Sends diagnostic output to four places: console lines gated by configuration, dated text files
 * under external storage, rows in a local SQLite log store through LogsDBAdapter, and one
 * registered developer listener. Console and file output are written only when forced or when the
 * configured server URL contains "vdev". debugWrite also honours the forceDebug flag, while log
 * does not. The database path creates its adapter lazily from the platform provider's context and
 * runs on a private lock, opening and closing the store around each insert. The listener is a
 * single static slot that each set call replaces.
 */
package com.welvavex.mobile.debug;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Debug {

    /**
     * Receiver for developer-facing issue reports and short toasts; the static forwarding methods
     * below call it only when one is set.
     */
    public static interface DeveloperNotificationListener {

        public void onNewIssueNotified(String title, String message, boolean sendEmail);

        public void toast(String msTitle, String msg);
    }

    /**
     * Single listener slot; setting a new one replaces the old, and setting null turns forwarding
     * off.
     */
    private static DeveloperNotificationListener devLogListener;
    /**
     * Serializes i and e so that these two never overlap on the shared adapter's open, insert and
     * close sequence.
     */
    private static Object lock = new Object();
    /**
     * Created on the first initializeLogsDBAdapter call that finds a platform provider, then
     * reused; stays null until one exists.
     */
    private static LogsDBAdapter logDb;

    public static synchronized void debugWrite(final String s) {
        debugWrite(s, false);
    }

    /**
     * Prints to standard output as thread name, " debugWrite :", epoch milliseconds and the text,
     * for example "main debugWrite :<millis>: hello". Output happens when force is true,
     * forceDebug is set, or the server URL contains "vdev"; otherwise the text is dropped.
     * Synchronized on the class, so two calls here do not interleave their lines.
     */
    public static synchronized void debugWrite(final String s, boolean force) {
        final boolean isDev = (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1);
        if (force || ConfigurationManager.forceDebug.get() || isDev) {
            System.out.print(Thread.currentThread().getName()
                    + " debugWrite :" + System.currentTimeMillis() + ": " + s
                    + "\n");
        }
    }

    /**
     * Instance method, so it needs an instance of a concrete subclass; each variable goes through
     * debugWrite and is dropped outside debug or dev configurations.
     */
    public void listEnvironmentVars() {
        Debug.debugWrite("*** Environment variables:");
        for (String key : System.getenv().keySet()) {
            Debug.debugWrite(key + " " + System.getenv(key));
        }
    }

    public static void logException(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Stores the message as a TYPE_IMPORTANT row; if no platform provider is available yet, the
     * message is dropped without error.
     */
    public static void i(String message) {
        synchronized (lock) {
            if (initializeLogsDBAdapter()) {
                // Opening and closing around every insert means no database handle is kept between
                // calls.
                logDb.open();
                logDb.insertImportantLog(message);
                logDb.close();
            }
        }
    }

    /**
     * Same flow as i, but the row is tagged TYPE_EXCEPTION, which hasLogExceptions counts.
     */
    public static void e(String message) {
        synchronized (lock) {
            if (initializeLogsDBAdapter()) {
                logDb.open();
                logDb.insertExceptionLog(message);
                logDb.close();
            }
        }
    }

    /**
     * Renders the full stack trace into a string first, so the stored row keeps the whole trace
     * rather than only the message.
     */
    public static void e(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        Debug.e(sw.toString());
    }

    /**
     * Returns true once an adapter exists. When called from i or e it runs inside lock, so the
     * lazy creation cannot happen twice on those paths.
     */
    private static boolean initializeLogsDBAdapter() {
        if (null == logDb) {
            PlatformProvider platformProvider = Application.getPlatformProvider();
            if (null != platformProvider) {
                logDb = new LogsDBAdapter(platformProvider.getContext());
            }
        }

        return (logDb != null);
    }

    public static String log(String msClass, String msMessage) {
        return log(msClass, msMessage, false);
    }

    /**
     * Appends one entry to a per-day file named log_yyyy-MM-dd.txt, dated in the device's default
     * time zone, inside the folder <applicationName>_logs on external storage, and returns the
     * file's absolute path. Returns null when neither force nor a "vdev" server URL applies, and
     * also when writing fails. The forceDebug flag is not consulted here.
     */
    public static String log(String msClass, String msMessage, boolean force) {
        final boolean isDev = (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1);
        if (force || isDev) {
            try {
                String filename;
                String applicationName = ConfigurationManager.applicationName.get();
                filename = "log_"
                        + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                .format(new Date(System.currentTimeMillis()))
                        + ".txt";
                File root = new File(Environment.getExternalStorageDirectory(), applicationName + "_logs");
                if (!root.exists()) {
                    // Creates any missing parent folders; if that fails, opening the writer below
                    // throws and the method returns null.
                    root.mkdirs();
                }
                File log = new File(root, filename);
                // Append mode, so repeated calls on the same day add to one file.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
                        log, true)));
                // The entry line reads "<timestamp with millis and zone offset> | msClass |
                // msMessage". It is followed by a dashed separator and two blank lines.
                out.println(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                        Locale.US).format(new Date(System.currentTimeMillis()))
                        + " | " + msClass + " | " + msMessage);
                out.println("-----------------------------------------------------------------------------\n\n");
                out.close();
                return log.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void setDevLogListener(DeveloperNotificationListener devLogListener) {
        Debug.devLogListener = devLogListener;
    }

    public static void notifyDeveloperIssue(String title, String message, boolean sendEmail) {
        // Copied to a local so the null check and the call use the same listener even if another
        // thread changes the field in between.
        DeveloperNotificationListener listener = devLogListener;
        if (null != listener) {
            listener.onNewIssueNotified(title, message, sendEmail);
        }
    }

    public static void toast(String msTitle, String msg) {
        DeveloperNotificationListener listener = devLogListener;
        if (null != listener) {
            listener.toast(msTitle, msg);
        }
    }

    /**
     * Writes the app's storage locations to logcat under the tag "Debug", one line per Context or
     * Environment directory.
     */
    public static void dumpDirsPaths(Context context) {
        Log.i("Debug", "ExternalStorageDirectory: " + Environment.getExternalStorageDirectory().toString());
        Log.i("Debug", "ExternalCacheDir: " + context.getExternalCacheDir().toString());
        Log.i("Debug", "CacheDir: " + context.getCacheDir().toString());
        Log.i("Debug", "FilesDir: " + context.getFilesDir().toString());
        Log.i("Debug", "ExternalFilesDirPICTURES: " + context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
        Log.i("Debug", "ExternalFilesDirDCIM: " + context.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString());
        Log.i("Debug", "ExternalFilesDirMOVIES: " + context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString());
        Log.i("Debug", "ExternalFilesDirMUSIC: " + context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString());
        Log.i("Debug", "ExternalStoragePublicDirectoryPICTURES: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
        Log.i("Debug", "ExternalStoragePublicDirectoryDCIM: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
        Log.i("Debug", "ExternalStoragePublicDirectoryMOVIES: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString());
        Log.i("Debug", "ExternalStoragePublicDirectoryMUSIC: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString());
    }
}
