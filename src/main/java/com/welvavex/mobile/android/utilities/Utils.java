/*
 * Static helpers used across the app, grouped into nested classes for rounding, device and app
 * information, file and folder handling, and dialogs. init stores an application Context and its
 * default SharedPreferences in static fields that most other methods read, so init has to run
 * before them. Device partly delegates to the platform provider from Application. Files funnels
 * all whole-stream reads and writes through readDataChunked and searches storage for a folder by
 * name. UI posts each toast or dialog to the given activity's UI thread.
 */
package com.welvavex.mobile.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class Utils
{
    /**
     * Pattern for getDateFormat; the quoted 'Z' is appended as a literal letter, not formatted
     * from a time zone offset.
     */
    private final static String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Set only by init; read by nearly every helper here, including the nested classes, so calls
     * made before init dereference null (getString is the one that checks).
     */
    static Context applicationContext;
    static SharedPreferences prefs;

    /**
     * Must be called once with a Context before any other helper; a second call replaces both
     * shared fields.
     */
    public static void init(final Context theContext)
    {
        applicationContext = theContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(theContext);
    }

    public static Context getApplicationContext()
    {
        return applicationContext;
    }

    /**
     * Returns -1 when no "user_id" int has been stored in the default preferences.
     */
    public static int getUserId()
    {
        return prefs.getInt("user_id", -1);
    }

    public static SharedPreferences getPreferences()
    {
        return prefs;
    }

    public static SharedPreferences.Editor editPreferences()
    {
        return prefs.edit();
    }

    /**
     * Builds a new formatter on each call, so callers never share one SimpleDateFormat instance
     * across threads.
     */
    public static SimpleDateFormat getDateFormat()
    {
        return new SimpleDateFormat(ISO_8601_FORMAT_STRING, java.util.Locale.US);
    }

    /**
     * Sends an Intent carrying only the action, with no extras, to receivers registered with
     * LocalBroadcastManager in this process.
     */
    public static void sendLocalBroadcast(final String action)
    {
        Intent i = new Intent(action);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i);
    }

    /**
     * Asks the system to open the URL with whatever activity handles ACTION_VIEW for the parsed
     * Uri.
     */
    public static void launchUrl(String url)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        applicationContext.startActivity(intent);
    }

    /**
     * Hashes the whole file with MD5 and returns the raw 16-byte digest; an empty file yields the
     * digest of empty input.
     */
    public static byte[] getMD5Checksum(File file) throws NoSuchAlgorithmException, IOException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = new FileInputStream(file);
        try
        {
            // DigestInputStream updates md with every byte read, so draining the stream is all
            // that is needed before digest().
            DigestInputStream dis = new DigestInputStream(fis, md);
            try
            {
                byte[] dataBytes = new byte[64];

                // The loop body is empty on purpose: each read feeds the digest in chunks of up to
                // 64 bytes until end of file returns -1.
                while (dis.read(dataBytes, 0, dataBytes.length) != -1)
                {
                }
                return md.digest();
            }
            finally
            {
                dis.close();
            }
        }
        finally
        {
            fis.close();
        }
    }

    /**
     * Null or missing paths are ignored; a plain file is deleted, and a directory has each child
     * processed recursively with deleteTopLevelDir set to false.
     */
    public static void deleteFileOrDir(File fileOrDirectory,boolean deleteTopLevelDir)
    {
        if(fileOrDirectory == null)
            return;

        if(fileOrDirectory.exists())
        {
            if (fileOrDirectory.isDirectory())
            {
                File[] childRecords = fileOrDirectory.listFiles();
                // listFiles returns null when the directory cannot be listed, and then nothing
                // further is done.
                if (childRecords == null)
                    return;

                if(childRecords.length>0)
                {
                    for (File child : childRecords)
                        deleteFileOrDir(child,false);
                }
                else
                {
                    if(!deleteTopLevelDir)
                        fileOrDirectory.delete();
                }
            }
            else
            {
                if(fileOrDirectory.isFile())
                    fileOrDirectory.delete();
            }
        }
    }

    /**
     * Returns null instead of throwing when init has not run yet.
     */
    public static String getString(int id)
    {
        if(applicationContext==null)
            return null;

        return applicationContext.getString(id);
    }

    public static class Math
    {
        /**
         * Scales, adds 0.5 and floors, so halves round toward positive infinity: round(1.25, 1)
         * gives floor(12.5 + 0.5) = 13, so 1.3; round(-1.25, 1) gives floor(-12.0) = -12, so -1.2.
         */
        public static double round(double value, int places)
        {
            int val = (int) java.lang.Math.floor((value * java.lang.Math.pow(10, places)) + .5);
            return ((double)val) / java.lang.Math.pow(10, places);
        }
    }

    public static class Device
    {
        /**
         * True only when the Wi-Fi or mobile network reports CONNECTED; any other network type, or
         * a missing ConnectivityManager, gives false.
         */
        public static boolean isConnectedToNetwork()
        {
            boolean result = false;

            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
            if (cm != null)
            {
                NetworkInfo wifi = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
                NetworkInfo mobileData = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

                if ( ( wifi !=null && wifi.getState() == NetworkInfo.State.CONNECTED ) ||
                        ( mobileData !=null && mobileData.getState() == NetworkInfo.State.CONNECTED ) )
                {
                    result = true;
                }
            }

            return result;
        }

        public static String getCarrier()
        {
            return Application.getPlatformProvider().getCarrier();
        }

        public static String getManufacturer()
        {
            return Application.getPlatformProvider().getManufacturerName();
        }

        public static String getDeviceId()
        {
            return Application.getPlatformProvider().getDeviceId();
        }

        public static String getDeviceName()
        {
            return Application.getPlatformProvider().getDeviceName();
        }

        public static String getFirmwareVersion()
        {
            return Build.VERSION.RELEASE;
        }

        /**
         * Joins carrier, manufacturer and device name with single spaces; a null part appears as
         * the text "null" through string concatenation.
         */
        public static String getUserAgent()
        {
            return getCarrier() + " " + getManufacturer() + " " + getDeviceName();
        }

        public static String getAppName()
        {
            return Utils.getApplicationContext().getString(R.string.app_name);
        }

        /**
         * Returns the versionName from this package's PackageInfo, or the empty string when the
         * lookup throws NameNotFoundException.
         */
        public static String getAppVersion()
        {
            String appVersion ="";
            try
            {
                appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            return appVersion;
        }

        /**
         * Screen density in dots per inch from the current resources' DisplayMetrics.
         */
        public static int getDisplayDensity()
        {
            return applicationContext.getResources().getDisplayMetrics().densityDpi;
        }
    }

    /**
     *  Contains file and folder write, read and lookup methods
     */

    public static class Files
    {
        /**
         * Picks the app-specific external or internal files directory and ensures the map bundles
         * subfolder exists; mkdirs returns false when the folder already exists, hence the
         * isDirectory check, and null is returned only when it can be neither created nor found.
         */
        public static File getWelvavexMapBundlesFolder(boolean useExternalStorage)
        {
            File rootDir = useExternalStorage ? applicationContext.getExternalFilesDir(null) : applicationContext.getFilesDir();
            File d = new File(rootDir, Constants.MAP_BUNDLES_FOLDER_NAME);
            return (d.mkdirs() || d.isDirectory()) ? d : null;
        }

        /**
         * Percent-encodes characters that are unsafe in a file name as two or more lowercase hex
         * digits. For example ".a/b" becomes "%2ea%2fb", a newline becomes "%0a" (zero padded),
         * and "50%" becomes "5025"-style "50%25"; a dot after the first position is kept.
         */
        public static String encodeFilename(String str)
        {
            int length = str.length();
            StringBuilder newName = new StringBuilder(length);
            char temp;
            for (int i = 0 ; i < length ; i++)
            {
                temp = str.charAt(i);
                // the following characters are percent-encoded,
                // everything else is kept as is
                if (temp < 0x20 ||  // space
                        temp >= 0x7f ||
                        temp == '/' || // non-delimited slash
                        (temp == '.' && i == 0) || // beginning dot
                        temp == '%') // percent
                {
                    newName.append('%');
                    // Control characters below 0x10 give a single hex digit, so a leading zero
                    // keeps the code two digits wide.
                    if (temp < 0x10)
                        newName.append('0');
                    newName.append(Integer.toHexString(temp));
                }
                else
                {
                    newName.append(temp);
                }
            }
            return newName.toString();
        }

        /**
         * Public Downloads directory on shared storage, created if absent; the mkdirs result is
         * not checked, so the returned directory may not exist.
         */
        public static File getDownloadsDirectory()
        {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory ( Environment.DIRECTORY_DOWNLOADS );
            if (!downloadsDirectory.exists())
                downloadsDirectory.mkdirs();
            return downloadsDirectory;
        }
        /**
         * Subfolder of the app cache directory, created if it is not already a directory.
         */
        public static File getCacheDirectory(String cacheDirName)
        {
            File cacheDir = new File(applicationContext.getCacheDir(), cacheDirName);
            if (!cacheDir.isDirectory())
            {
                cacheDir.mkdirs();
            }
            return cacheDir;
        }

        /**
         * Reads the whole file at the given path into memory; the stream is closed in finally even
         * when reading throws.
         */
        public static byte[] readFileContents(String filename)throws IOException
        {
            byte[] buf = null;
            FileInputStream in = null;
            try
            {
                in = new FileInputStream(filename);
                buf = readDataChunked(in);

            }
            finally
            {
                if (in != null)
                     in.close();
            }

            return buf;
        }

        /**
         * Same as readFileContents but opens the name through openFileInput, which resolves it in
         * the app's private files directory.
         */
        public static byte[] readPrivateFileContents(String filePath) throws IOException
        {
            FileInputStream is = null;
            try
            {
                is = applicationContext.openFileInput(filePath);
                return readDataChunked(is);
            }
            finally
            {
                if (is!=null)
                {
                    is.close();
                }
            }
        }

        /**
         * Opens (creating or truncating) the file and hands off to the shared writeToFile, which
         * closes the output stream.
         */
        public static void writeToFile(File file, InputStream is, boolean closeInputStream) throws IOException
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            writeToFile(fileOutputStream, is, closeInputStream);
        }

        /**
         * Writes into the app's private files directory with MODE_PRIVATE, which replaces any
         * existing content.
         */
        public static void writeToPrivateFile(String filePath, InputStream is, boolean closeInputStream) throws IOException
        {
            FileOutputStream fileOutputStream = applicationContext.openFileOutput(filePath, Context.MODE_PRIVATE);
            writeToFile(fileOutputStream, is, closeInputStream);
        }

        /**
         * Buffers the entire input in memory before writing it in one call. The output stream is
         * always closed, while the input is closed only when the caller asks; exceptions from
         * either close are swallowed, but a read or write failure still propagates.
         */
        static void writeToFile(FileOutputStream fos, InputStream is, boolean closeInputStream) throws IOException
        {
            try
            {
                byte[] fileBytes = readDataChunked(is);
                fos.write(fileBytes);
            }
            finally
            {
                try
                {
                    if (fos != null)
                        fos.close();
                    if (closeInputStream)
                        is.close();
                }
                catch (Exception ex)
                {}
            }
        }

        /**
         * Drains the stream to end of input in 1024-byte reads and returns everything read; an
         * empty stream gives a zero-length array. The stream is not closed here, so callers own
         * closing it.
         */
        public static byte[] readDataChunked(InputStream in) throws IOException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = in.read(data)) != -1)
            {
                // Only the nRead bytes filled by this read are copied, since a short read leaves
                // stale bytes at the end of data.
                baos.write(data, 0, nRead);
            }

            return  baos.toByteArray();
        }

        /**
         * Builds the external storage root plus the app name with spaces removed plus "Gpx", e.g.
         * an app name "My App" gives "<root>/MyApp/Gpx"; the folder is created if missing but the
         * result of mkdirs is not checked.
         */
        public static File getGpxFolder()
        {
            String DEST_EXT_PUB_DIR = Environment.DIRECTORY_DCIM;
            File file = null;
            File gpxFileDirectory = null;

            file = new File(Environment.getExternalStorageDirectory() + "/"+Utils.getApplicationContext().getString(R.string.app_name).replace(" ", ""));
            gpxFileDirectory = new File(file,"Gpx");
            if (!gpxFileDirectory.exists())
                gpxFileDirectory.mkdirs();

            return gpxFileDirectory;
        }

        /**
         * "Export" subfolder of the Gpx folder, created on demand the same way.
         */
        public static File getExportGpxFolder()
        {
            File gpxFolder = getGpxFolder();
            File exportFolder = new File (gpxFolder, "Export");
            if (!exportFolder.exists())
                exportFolder.mkdirs();
            return exportFolder;
        }

        /**
         * Searches storage for folders named folder, ignoring case, in three stages. First it
         * checks every ancestor of each app-specific external files directory and returns if that
         * finds anything. Otherwise it scans the mounted external storage root three levels deep
         * and then tries fixed mount points, returning as soon as that last stage adds one match.
         * A match is skipped when its canonical path contains "emulated/legacy/" or equals one
         * already accepted, so several paths leading to one real folder are kept once.
         */
        public static ArrayList<File> parseFolders(Context context, String folder)
        {
            ArrayList<File> folders = new ArrayList<File>();
            File external = null;
            // Holds the canonical Files of accepted matches; folders holds them as found, so
            // folders.contains catches identical paths and this list catches different paths
            // resolving to the same place.
            ArrayList fileUrls = new ArrayList<>();
            // One entry per storage volume; an entry is null when that volume is not available,
            // hence the skip below.
            File[] fileDirs = ContextCompat.getExternalFilesDirs(context, null);
            for (File f : fileDirs)
            {
                if (f==null)
                    continue;

                ArrayList<File> parentFolders = parseFoldersAlongPath(folder,f);
                for (File parentFolder : parentFolders) {
                    Log.d("DMBM", "parseFolders -  candidate found: " + parentFolder.getAbsolutePath());
                    if (folders.contains(parentFolder))
                        continue;
                    {
                        File normalizedPath = null;
                        try{ normalizedPath = parentFolder.getCanonicalFile();}
                        catch (IOException e){ e.printStackTrace(); }
                        // If getCanonicalFile failed, normalizedPath stays null and the match is
                        // accepted without the canonical checks.
                        if ((normalizedPath != null )&& (normalizedPath.getAbsolutePath().contains("emulated/legacy/") || fileUrls.contains(normalizedPath)))
                            continue;

                        folders.add(parentFolder);
                        if (normalizedPath != null)
                            fileUrls.add(normalizedPath);
                    }
                }
            }

            if (!folders.isEmpty())
            {
                Log.d("DMBM", "parseFolders:  " + folder + " found");
                for (File f : folders)
                    Log.d("DMBM", "parseFolders:  " + f.getAbsolutePath());
                return folders;
            }

            // Second stage runs only when stage one found nothing and shared storage is mounted;
            // it collects every match up to three levels below the storage root.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                File defaultFolder = Environment.getExternalStorageDirectory();

                ArrayList<File> parentFolders = parseFolders(folder,defaultFolder,false);
                for (File parentFolder : parentFolders) {
                        if (folders.contains(parentFolder))
                            continue;
                        {
                            File normalizedPath = null;
                            try{ normalizedPath = parentFolder.getCanonicalFile();}
                            catch (IOException e){ e.printStackTrace(); }
                            if ((normalizedPath != null )&& (normalizedPath.getAbsolutePath().contains("emulated/legacy/") || fileUrls.contains(normalizedPath)))
                                continue;

                            folders.add(parentFolder);
                            if (normalizedPath != null)
                                fileUrls.add(normalizedPath);
                        }
                }
                // Remembered so the fixed mount point loop below does not search this root a
                // second time.
                external = defaultFolder;
            }

            // Every base is combined with every subdirectory, e.g. "/storage/" + "sdcard0" + "/"
            // gives "/storage/sdcard0/"; the empty entry gives the base itself ("/storage/" or
            // "/") and is searched with anyMatch true, so only its first match is taken.
            String[] baseDirectories = new String[]{"/storage/", "/"};
            String[] subDirectories = new String[]{"extSdCard", "sdcard", "sdcard0", "sdcard1", "sdcard2", "sdcard3", "emulated/0","mnt","external_sd","ext_sd", ""};

            for (int i = 0; i < baseDirectories.length; i++) {
                for (int j = 0; j < subDirectories.length; j++) {
                    boolean isNullCase = subDirectories[j].equals("");
                    String prefix = isNullCase ? "" : "/";
                    File path = new File(baseDirectories[i] + subDirectories[j] + prefix);

                    // Paths that do not exist are skipped, as is the storage root already searched
                    // in the second stage.
                    if (!(path.exists()) || (external != null && path.equals(external)))
                        continue;
                    ArrayList<File> parentFolders = parseFolders(folder,path,isNullCase);
                    for (File parentFolder : parentFolders) {
                        if (folders.contains(parentFolder))
                            continue;
                        {
                            File normalizedPath = null;
                            try{ normalizedPath = parentFolder.getCanonicalFile();}
                            catch (IOException e){ e.printStackTrace(); }
                            if ((normalizedPath != null )&& (normalizedPath.getAbsolutePath().contains("emulated/legacy/") || fileUrls.contains(normalizedPath)))
                                continue;

                            if (normalizedPath != null)
                                fileUrls.add(normalizedPath);

                            folders.add(parentFolder);
                            Log.d("DMBM", "parseFolders:  " + folder + " found");
                            Log.d("DMBM", "parseFolders:  " + parentFolder.getAbsolutePath());
                            // This stage stops at the first newly accepted match and returns it
                            // together with any second-stage results.
                            return folders;
                        }
                    }
                }
            }

            if (!folders.isEmpty()) {
                Log.d("DMBM", "parseFolders:  " + folder + " found");
                for (File f : folders)
                    Log.d("DMBM", "parseFolders:  " + f.getAbsolutePath());
            }
            return folders;
        }

        /**
         * Looks for entries whose name equals candidate, ignoring case, directly in rootDir, in
         * each of its subdirectories, and in each of their subdirectories (three levels). The name
         * filter does not require a directory, so a matching file also counts. With anyMatch the
         * first new match is returned at once; otherwise all are collected in listing order.
         */
        protected static ArrayList<File> parseFolders(final String candidate, File rootDir, boolean anyMatch) {
            ArrayList<File> folders = new ArrayList<File>();
            FileFilter directoryFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };

            FileFilter folderFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().equalsIgnoreCase(candidate);
                }
            };

            // Level one: matches directly inside rootDir; listFiles returns null for unreadable
            // directories, so every listing below is null-checked.
            File[] files = rootDir.listFiles(folderFilter);
            if (files!=null)
                for (int i = 0; i < files.length; i++)
                    if (!folders.contains(files[i])) {
                        folders.add(files[i]);
                        if (anyMatch)
                            return folders;
                    }

            files = rootDir.listFiles(directoryFilter);
            if (files != null) {
                for (File child : files) {
                    // Level two: matches inside each immediate subdirectory of rootDir.
                    File[] files2 = child.listFiles(folderFilter);
                    if (files2!=null)
                        for (int i = 0; i < files2.length; i++)
                            if (!folders.contains(files2[i])) {
                                folders.add(files2[i]);
                                if (anyMatch)
                                    return folders;
                            }

                    File[] files3 = child.listFiles(directoryFilter);
                    if (files3!=null && files3.length>0) {
                        for (File child2 : files3) {
                            // Level three: matches inside each grandchild directory.
                            File[] files4 = child2.listFiles(folderFilter);
                            if (files4!=null)
                                for (int i = 0; i < files4.length; i++)
                                    if (!folders.contains(files4[i])) {
                                        folders.add(files4[i]);
                                        if (anyMatch)
                                            return folders;
                                    }
                        }
                    }
                }
            }
            return folders;
        }

        /**
         * Checks each ancestor of rootDir, from the filesystem root down to rootDir itself, for a
         * direct child named candidate, ignoring case. For "/storage/emulated/0/Android" the
         * levels are "/", "/storage/", "/storage/emulated/", "/storage/emulated/0/" and
         * "/storage/emulated/0/Android/".
         */
        protected static ArrayList<File> parseFoldersAlongPath(final String candidate, File rootDir) {
            ArrayList<File> folders = new ArrayList<File>();
            FileFilter folderFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().equalsIgnoreCase(candidate);
                }
            };

            StringBuilder pathSoFar = new StringBuilder();
            for (String segment : rootDir.getAbsolutePath().split("/")) {
                // The first split segment of an absolute path is empty, so the first level built
                // is "/".
                pathSoFar.append(segment).append("/");
                Log.d("DMBM", "parseFoldersAlongPath -  pathSoFar: " + pathSoFar.toString());
                File level = new File(pathSoFar.toString());
                // Stops at the first level that is missing or not a directory, so deeper levels
                // are never reached.
                if (!level.exists() || !level.isDirectory())
                    break;

                File[] files = level.listFiles(folderFilter);
                if (files != null)
                    for (int i = 0; i < files.length; i++)
                        if (!folders.contains(files[i]))
                            folders.add(files[i]);
            }
            return folders;
        }
    }

    public static class UI
    {
        /**
         * Resolves the string resource on the calling thread, then shows it like the String
         * overload.
         */
        public static void showToast(Activity context, int msgId)
        {
            showToast(context, context.getString(msgId));
        }

        /**
         * Posts the long toast to the activity's UI thread, so it can be called from any thread.
         */
        public static void showToast(final Activity context, final String msg)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        public static void showDialog(Activity context, int titleId, int messageId)
        {
            showDialog(context, context.getString(titleId), context.getString(messageId));
        }

        /**
         * Builds and shows a title/message dialog on the UI thread, skipped when the activity is
         * finishing.
         */
        public static void showDialog(final Activity context, final String title, final String msg)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                // The OK listener does nothing itself; AlertDialog closes the
                                // dialog when the button is clicked.
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });

                    if (!context.isFinishing())
                        builder.show();
                }
            });
        }

        /**
         * Callback for showEditDialog: ok receives the field's text when the positive button is
         * pressed, cancel runs on the negative button.
         */
        public interface EditDialogListener
        {
            public void ok(String value);
            public void cancel();
        }

        /**
         * Uses -1 for the positive button text, which selects the default R.string.ok.
         */
        public static void showEditDialog(Activity context, int titleId, int msgId, String initialValue, final EditDialogListener listener, int inputType)
        {
            showEditDialog(context, titleId, msgId, initialValue, -1, listener, inputType);
        }

        /**
         * A value of -1 for titleId or msgId leaves that part out, and -1 for posButtonTxtId picks
         * R.string.ok. The title and message are set on the calling thread; the input field,
         * buttons and dialog are created and shown on the UI thread.
         */
        public static void showEditDialog(final Activity context, final int titleId, final int msgId, final String initialValue, final int posButtonTxtId, final EditDialogListener listener, final int inputType)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final int posButtonTxtIdFinal = (posButtonTxtId == -1) ? R.string.ok : posButtonTxtId;

            if (titleId != -1)
                builder.setTitle(titleId);

            if (msgId != -1)
                builder.setMessage(msgId);

            // alert is the same builder object, so create() below includes the view and buttons
            // added inside the Runnable.
            final AlertDialog.Builder alert = builder;

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Defaults to text
                    final EditText valueField = new EditText(context);
                    // An explicit inputType will override the above default
                    valueField.setInputType(inputType);
                    valueField.setText(initialValue);
                    builder.setView(valueField);
                    builder.setPositiveButton(posButtonTxtIdFinal, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reads the field at click time, so edits made after the dialog opened
                            // are passed on.
                            listener.ok(valueField.getText().toString());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            listener.cancel();
                        }
                    });
                    // The dialog must exist before the focus listener is attached, because the
                    // listener reaches its window.
                    final AlertDialog dialog = alert.create();
                    // auto-prompt for keyboard
                    valueField.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            // On focus, the dialog window's soft input mode is set to always
                            // visible, so the keyboard opens together with the dialog.
                            if (hasFocus)
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });
                    valueField.requestFocus();

                    if (!context.isFinishing())
                        dialog.show();
                }
            });
        }

        /**
         * Returns the ProgressDialog at once, before the UI thread has configured or shown it. It
         * is cancelable only when a cancel listener is passed, and it is not shown if the activity
         * is finishing by the time the Runnable runs.
         */
        public static ProgressDialog showProgressDialog(Activity context, String msg, DialogInterface.OnCancelListener listener)
        {
            final ProgressDialog progress = new ProgressDialog(context, android.R.style.Theme_Dialog);

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        progress.setCancelable(true);
                        progress.setOnCancelListener(listener);
                    }
                    else
                    {
                        progress.setCancelable(false);
                    }

                    progress.setMessage(msg);

                    if (!context.isFinishing())
                        progress.show();
                }
            });
            return progress;
        }

        /**
         * Dismisses on the UI thread only when the dialog is non-null and showing and the activity
         * is not finishing; any exception thrown while dismissing is ignored.
         */
        public static void dismissProgressDialog(Activity context, final ProgressDialog progress)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (!context.isFinishing())
                        {
                            if (progress != null && progress.isShowing())
                                progress.dismiss();
                        }
                    }
                    catch(Exception ex)
                    {

                    }
                }
            });
        }
    }
}
