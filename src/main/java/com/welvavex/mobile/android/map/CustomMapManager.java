package com.welvavex.mobile.android.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mbtileslib.MBTilesEngine;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.licenses.LicenseManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single shared manager that opens one MBTilesEngine per valid custom map of the recording trip
 * and serves map tiles from them.
 */
public class CustomMapManager {

    private static final String TAG = "CustomMapManager";

    /**
     * Set only by instantiate; getInstance returns null until then.
     */
    private static CustomMapManager instance = null;

    private Context mContext;
    private OutdoorsApplication app;
    private LicenseManager licenseManager;
    private AndroidOnlineTripManager tripManager;

    //Recording trip
    private Trip recordingTrip;

    //largest custom map size allowed (bytes)
    public static final long CUSTOM_MAP_MAX_SIZE_BYTES = 100 << 20; //100 MB

    //Preference - transparency or outline
    private boolean showTransparent = false;

    /**
     * Copy-on-write, so tile lookups that iterate this list while updateCustomMaps clears and
     * refills it see a snapshot instead of throwing ConcurrentModificationException.
     */
    public static final CopyOnWriteArrayList<MBTilesEngine> mbTileManagers = new CopyOnWriteArrayList<>();

    public static CustomMapManager getInstance() {
        return instance;
    }

    /**
     * The first call wins; later calls keep the existing instance and only report a developer
     * issue.
     */
    public static void instantiate(CustomMapManager cmm) {
        if (instance == null) {
            instance = cmm;
        } else {
            WelvavexBaseApplication.notifyDeveloperIssue("CMM", "Cannot instantiate CustomMapManager more than once. An instance already exists!", false);
        }
    }

    public CustomMapManager(Context c) {
        mContext = c;
        app = (OutdoorsApplication) mContext.getApplicationContext();
        licenseManager = LicenseManager.getInstance();
        tripManager = AndroidOnlineTripManager.getInstance();

        // Both actions lead to broadcastReceived, which re-reads the recording trip and rebuilds
        // the engine list.
        registerForLocalBroadcast("BROADCAST_ACTION_RECORDING_TRIP_CLOSED");
        registerForLocalBroadcast("BROADCAST_ACTION_RECORDING_TRIP_CREATED");
    }

    /**
     * This method registers this class to receive Local Broadcast Intents of specific actions
     * spatialIntentAction.
     */
    private void registerForLocalBroadcast(String spatialIntentAction){
        BroadcastReceiver broadCastReceiver =  new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                    broadcastReceived(context, intent.getAction(), intent);
            }
        };

        IntentFilter broadCastFilters = new IntentFilter(spatialIntentAction);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadCastReceiver, broadCastFilters);
    }

    private void broadcastReceived(Context context, String action, Intent intent) {
        if("BROADCAST_ACTION_RECORDING_TRIP_CREATED".equals(action) ||
                "BROADCAST_ACTION_RECORDING_TRIP_CLOSED".equals(action)){

            // Null when no trip is recording, which leaves the engine list empty after the update.
            recordingTrip = tripManager.getRecordingTrip();
            updateCustomMaps();
        }
    }

    /**
     * Creates MBTile engines for each of the custom maps in the recording trip (if valid).
     */
    public synchronized void updateCustomMaps() {
        // Old engines are closed first, so no trip or no license always ends with an empty list.
        clearCustomMaps();

        // Custom maps load only with a construction license.
        if (recordingTrip != null && licenseManager.hasConstructionLicense()) {
            for (CustomMap map : recordingTrip.getCustomMaps()) {
                MBTilesEngine engine = new MBTilesEngine(mContext, map.getFilename());

                if (engine.isValidMBTile()) {
                    mbTileManagers.add(engine);
                }
            }
        }
    }

    /**
     * Every engine is closed before removal, so none stays open once it leaves the list.
     */
    private void clearCustomMaps() {
        for (MBTilesEngine engine : mbTileManagers) {
            engine.close();
        }

        mbTileManagers.clear();
    }

    public void setTransparency(boolean b) {
        showTransparent = b;
    }

    /**
     * Copies the stream into a new file under CustomMaps and stores that path on the map before
     * copying. The input stream is read to its end but not closed here; the caller owns it.
     */
    public static Uri saveCustomMapDataStream(Context c, CustomMap map, InputStream data) throws IOException{
        File tmp = createCustomMapOutputFile(c);
        if (tmp == null) {
            throw new IOException("Could not create custom map output file");
        }

        //Ex. CM_<yyyyMMdd_HHmmss>_<random>.mbtiles
        map.setFilename(tmp.toString());

        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            fos = new FileOutputStream(tmp);
            int nbytes;
            byte[] buffer = new byte[4096];
            while (( nbytes = data.read(buffer)) != -1) {
                fos.write(buffer, 0, nbytes);
            }
        } finally {
            if (fos != null) fos.close();
        }

        if (tmp.exists() && tmp.getName() != null) {
            String fileName = tmp.getName();
            //correct any non-existing file extension...
            if (fileName.lastIndexOf('.') == -1) {
                try{
                    bis = new BufferedInputStream(new FileInputStream(tmp));
                    // guessContentTypeFromStream needs a stream with mark support and returns null
                    // otherwise, hence the BufferedInputStream.
                    String type = URLConnection.guessContentTypeFromStream(bis);
                    if (type != null) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                        if (ext != null) {
                            File parDir = tmp.getParentFile();
                            tmp.renameTo(new File(parDir, fileName + "." + ext));
                        }
                    }
                } finally {
                    if (bis != null) bis.close();
                }
            }
        }

        return Uri.fromFile(tmp);
    }

    /**
     * Creates a uniquely named file in the "CustomMaps" directory of the app's external files
     * directory, creating that directory if needed. Returns null if external storage is not
     * mounted or the directory could not be created.
     * @return File
     * @throws IOException
     */
    public static File createCustomMapOutputFile(Context c) throws IOException {
        // Create a custom map file name prefix
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a random part after this prefix, so two maps saved in the same
        // second get different names.
        String imageFileName = "CM_" + timeStamp + "_";

        File tmpFile = null;
        // Returns null when external storage is not mounted or the directory cannot be created;
        // callers must handle that.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(c.getExternalFilesDir(null), File.separator + "CustomMaps");
            if(!file.exists()) {
                if (file.mkdirs()) {
                    tmpFile = File.createTempFile(imageFileName, ".mbtiles", file);
                }
            } else {
                tmpFile = File.createTempFile(imageFileName, ".mbtiles", file);
            }
        } else {
            String key = "TBA";
            String msg = "Attempted to create a custom map output file but no external storage was mounted.";
            Log.w(key, msg);
        }

        return tmpFile;
    }

    /**
     * Valid means the file exists and is not empty; a null filename or missing file counts as size
     * 0.
     */
    public static boolean hasValidFile(CustomMap m) {
        return getCustomMapSize(m) > 0;
    }

    /**
     * Returns the number of bytes occupied by this custom map
     * @return long
     */
    public static long getCustomMapSize(CustomMap m) {
        String s = m.getFilename();
        long l = 0;
        if (s != null) {
            File tmp = new File(s);
            if (tmp.exists()) {
                l = tmp.length();
            }
        }
        return l;
    }

    // Returns a metadata dictionary
    public CustomMap.Metadata getMetadata (CustomMap customMap) {
        CustomMap.Metadata result = null;
        MBTilesEngine engine = null;

        // Grab the existing MBTile engine for this custom map
        for (MBTilesEngine iterEngine : mbTileManagers) {
            // Matched by exact path string, as stored by saveCustomMapDataStream.
            if (iterEngine.getMBTileFilePath().equals(customMap.getFilename())) {
                engine = iterEngine;
                break;
            }
        }

        // No existing MBTile engines found (maybe custom map is not in recording trip), just open a new one temporarily
        boolean temporary = false;
        if (engine == null) {
            engine = new MBTilesEngine(mContext, customMap.getFilename());
            temporary = true;
        }

        if (engine.isValidMBTile()) {
             HashMap<String, Object> metadata = engine.getMetadataAsMap();
             if (temporary)
                 engine.close();

             if (metadata == null)
                 return result;

            result = new CustomMap.Metadata(metadata);

        } else {
            engine.close();
        }
        return result;
    }


    /**
     * Retrieves a map drawable from the loaded custom maps. If no map tile can be found
     * this method will return null.
     *
     * @param tile
     *            the map tile to fetch from the local storage source
     * @return Drawable - the Drawable image loaded from the local tile source, null if it couldn't be found
     */
    public synchronized Drawable getTileDrawableFromMBTiles(final MapTile tile) {

        Bitmap b = null;

        // The first engine whose region overlaps the tile, or that has no region, decides the
        // result; a missing tile there returns null without trying later engines.
        for (MBTilesEngine mbTileManager : mbTileManagers) {
            final GeoRegion geoRegion = tile.getGeoRegion();
            GeoRegion mbGeoRegion = mbTileManager.getGeoRegion();
            if (mbGeoRegion == null || mbGeoRegion.isOverlapping(geoRegion)) {
                // MBTiles rows are counted from the bottom (TMS), so flip y
                int y = ((int) Math.pow(2, tile.getZoomLevel())) - tile.getY() - 1;

                // Example: at zoom 3 there are 8 rows, so row 2 counted from the top becomes row
                // 5.
                Bitmap temp = mbTileManager.getTileAsBitmap(tile.getZoomLevel(), tile.getX(), y);
                if (temp == null) {
                    return null;
                }

                // Transparent mode drops near-white pixels, then applies alpha 154 of 255, about
                // 60 percent; otherwise alpha 200, about 78 percent.
                if (showTransparent) {
                    b = applyTransparency(temp, 211);
                    b = changeAlpha(b, 154);
                } else {
                    b = changeAlpha(temp, 200);
                }

                return new BitmapDrawable(b);
            }
        }
        return null;
    }

    //Code for grabbing bitmap and applying opacity

    private Bitmap changeContrast(Bitmap src, float value) {
        // image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
        //Set the value for the contrast
        ColorMatrix cm = new ColorMatrix(new float[]
                { value, 0, 0, 0, 0,
                        0, value, 0, 0, 0,
                        0, 0, value, 0, 0,
                        0, 0, 0, 1, 0 });
        // create a canvas for drawing
        Canvas c = new Canvas(bmOut);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, paint);

        return bmOut;
    }

    /**
     * Returns a grayscale copy (saturation 0); the source bitmap is not changed.
     */
    private Bitmap changeSaturation(Bitmap src, float value) {
        // image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());

        //Value for the saturation
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        // create a canvas for drawing
        Canvas c = new Canvas(bmOut);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, paint);

        return bmOut;
    }

    /**
     * Returns a copy drawn with paint alpha value (0..255); the source bitmap is not changed.
     */
    private Bitmap changeAlpha(Bitmap src, int value) {
        // image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());



        // create a canvas for drawing
        Canvas c = new Canvas(bmOut);

        Paint paint = new Paint();
        paint.setAlpha(value);
        c.drawBitmap(src, 0, 0, paint);

        return bmOut;
    }

    /**
     * Makes light pixels fully transparent and returns a new bitmap. Each channel is compared:
     * with threshold 211 it matches opaque pixels whose red, green and blue are all at least 211,
     * such as 0xFFD3D3D3 up to 0xFFFFFFFF but not 0xFFE00000, while any pixel with alpha below
     * 0xFF is never matched.
     */
    private Bitmap applyTransparency(Bitmap bmp, int threshold) {
        int rThreshold = threshold;
        int gThreshold = threshold;
        int bThreshold = threshold;

        int pixelsNum = bmp.getHeight() * bmp.getWidth();
        int[] pixels = new int[pixelsNum];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < pixelsNum; i++) {
            if (Color.alpha(pixels[i]) == 0xFF && Color.red(pixels[i]) >= rThreshold
                    && Color.green(pixels[i]) >= gThreshold && Color.blue(pixels[i]) >= bThreshold) {
                pixels[i] = Color.TRANSPARENT;
            }

        }

        bmp = Bitmap.createBitmap(pixels, bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        return bmp;
    }

    /**
     * Grayscale, then 10 percent more contrast, then light pixels made transparent.
     */
    private Bitmap showOutline(Bitmap bmp) {
        bmp = changeSaturation(bmp, 0);
        bmp = changeContrast(bmp, 1.1f);
        bmp = applyTransparency(bmp, 211);
        return bmp;
    }
}
