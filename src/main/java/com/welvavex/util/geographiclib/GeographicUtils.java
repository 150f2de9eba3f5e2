package com.welvavex.util.geographiclib;

import android.content.res.AssetManager;

import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GeographicUtils
 *
 * Android Java class giving access to the native interface to the geographic conversion packages
 */

public class GeographicUtils {

    /**
     * Set only after the data path has been handed to the native library. Every public conversion
     * checks it first, so the path is in place before any native transform runs.
     */
    private static boolean proj4FilesLoaded = false;

    static {
        // The shared C++ runtime is loaded before geographic-utils, so it is already in the
        // process when the second library loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("geographic-utils");
    }

    /**
     * GIS datum appropriate to coordinates where horizontal location data is given
     * WGS84 means WGS84 geographic coordinates
     * NAD27 means NAD27 geographic coordinates
     */
    public enum CoordinateBasis {
        KCB_GIS_DATUM_DEFAULT,
        KCB_GIS_DATUM_WGS84,
        KCB_GIS_DATUM_NAD27
    }

    /**
     * GeographicUtils result.
     * Latitude/longitude geographic coordinates filled in by the native conversions.
     */
    public static class LatLon {
        public double lat;
        public double lon;
    }

    /**
     * GeographicUtils result.
     * This type provides specification of UTM result coordinate type.
     */
    public static class UTMCoordinate {
        /**
         * True means northern hemisphere, so getHemisphere gives "N"; false gives "S".
         */
        public boolean northp;
        public int zone;
        public double easting;
        public double northing;

        public String getHemisphere() {
            return this.northp ? "N" : "S";
        }

        /**
         * Easting and northing are truncated toward zero by the long cast, with two spaces before
         * the northing. For example, zone 33, northp true, 500123.9 and 4649776.2 give "33N
         * 500123E  4649776N".
         */
        public String toString() {
            return this.zone + this.getHemisphere() + " " + (long)this.easting + "E  " + (long)this.northing + "N";
        }
    }

    /**
     * GeographicUtils result.
     * This type provides specification of MGRS result coordinate type.
     */
    public static class MGRSCoordinate {
        public int zone;
        public char latitudeZoneLetter;
        public char digraphEasting;
        public char digraphNorthing;
        public double gridEasting;
        public double gridNorthing;

        public String toString() {
            // String.valueOf gives the digits: a trailing ".0" is removed, then any remaining "."
            // is dropped. For example, 12345.0 gives "12345" and 123.5 gives "1235".
            String mgEasting = String.valueOf(this.gridEasting).replace(".0", "").replace(".", "");
            String mgNorthing = String.valueOf(this.gridNorthing).replace(".0", "").replace(".", "");
            StringBuilder sb = new StringBuilder();
            sb.append(zone);
            sb.append(latitudeZoneLetter);
            sb.append(digraphEasting);
            sb.append(digraphNorthing);
            sb.append(mgEasting);

            // pad the shorter of the two grid values with leading zeros
            int difference = mgEasting.length() - mgNorthing.length();

            // When the easting is longer, a space and the northing follow, padded on the left.
            // With zone 33, letters 'T', 'W', 'N', easting 12345.0 and northing 678.0, the result
            // is "33TWN12345 00678".
            if (difference > 0) {
                sb.append(" ");
                for (int i = 0; i < difference; i++)
                    sb.append("0");
                sb.append(mgNorthing);
            } else {
                // When the northing is longer or equal, no space is written and any zeros go
                // before the easting digits. For example, "678" and "12345" give "...0067812345".
                if (difference < 0) {
                    for (int i = 0; i < -difference; i++)
                        sb.insert(sb.length() - mgEasting.length(), "0");
                }
                sb.append(mgNorthing);
            }

            return sb.toString();
        }
    }

    /**
     * Returns the folder holding the Proj4 data files, copying them from the assets first
     * if the folder does not exist yet.
     *
     * @return The absolute path of the Proj4 data folder for this application.
     */
    public static String getProj4DataFolder() {
        // The folder existing is enough for nothing to be copied, whatever it contains.
        File proj4DataPath = new File(GeographicPlatformUtil.getInstance().getApplicationFilesDir() + "/proj-datumgrid-1.5");
        if (proj4DataPath.exists())
            return proj4DataPath.toString();

        AssetManager assetManager = GeographicPlatformUtil.getInstance().getApplicationAssets();

        // The proj4 data lives under this subfolder of the application's assets
        String subfolder = "proj-datumgrid-1.5";


        // create app folder
        proj4DataPath.mkdir();
        InputStream in = null;
        OutputStream out = null;
        try {
            // copy every file of the asset subfolder into the data folder
            String[] files = assetManager.list(subfolder);
            for (String filename : files) {
                in = assetManager.open(subfolder + "/" + filename);
                out = new BufferedOutputStream(new FileOutputStream(proj4DataPath + "/" + filename));
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream. Only the bytes actually read are written,
                // because the last chunk of each file is usually shorter than 1024.
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Copying stops at the first IOException and the folder path is still returned, but the
            // partial folder is removed so a later call copies the files again.
            e.printStackTrace();
            closeQuietly(out);
            closeQuietly(in);
            deleteFolder(proj4DataPath);
        }

        return proj4DataPath.toString();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void deleteFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children)
                child.delete();
        }
        folder.delete();
    }

    /**
     * Passes the Proj4 data folder to the native library once.
     */
    public static void ensureProj4DataFilesLoaded() {
        // The flag is set only after both calls return, so a throw from either leaves it false and
        // the next call tries again.
        if (!proj4FilesLoaded) {
            String path = getProj4DataFolder();
            _setProj4DataPath(path);
            proj4FilesLoaded = true;
        }
    }

    /**
     * Convert WGS84 to NAD27 geodetic coordinates
     * @param lat WGS84 latitude
     * @param lon WGS84 longitude
     * @param result latitude and longitude in NAD27 coordinates
     * @return true on success, false otherwise
     */
    public static boolean wgs84ToNad27(double lat, double lon, LatLon result) {
        // The conversions below each do this same first step, so the data path is set no matter
        // which one is called first.
        ensureProj4DataFilesLoaded();
        return _wgs84ToNad27(lat, lon, result);
    }

    /**
     * Convert NAD27 to WGS84 geodetic coordinates
     * @param lat NAD27 latitude
     * @param lon NAD27 longitude
     * @param result latitude and longitude in WGS84 coordinates
     * @return true on success, false otherwise
     */
    public static boolean nad27ToWgs84(double lat, double lon, LatLon result) {
        ensureProj4DataFilesLoaded();
        return _nad27ToWgs84(lat, lon, result);

    }

    /**
     * Convert latitude and longitude to UTM easting and northing.
     *
     * @param lat latitude
     * @param lon longitude
     * @param from GIS basis
     * @param to GIS basis
     * @param utm UTM easting and northing
     * @return true on success, false otherwise
     */
    public static boolean  geographicUtmForward(double lat, double lon, CoordinateBasis from, CoordinateBasis to, UTMCoordinate utm) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmForward(lat, lon, from, to, utm);
    }

    /**
     * Returns the latitude band letter
     *
     * @param lat latitude
     * @return latitude band letter
     */

    public static char geographicLatitudeBandLetter(double lat) {
        ensureProj4DataFilesLoaded();
        return _geographicLatitudeBandLetter(lat);
    }

    /**
     * Convert to latitude and longitude given UTM zone, northing, and easting.
     *
     * @param zone UTM zone
     * @param northp true means northern hemisphere
     * @param easting easting
     * @param northing northing
     * @param from GIS basis
     * @param to GIS basis
     * @param latlon latitude and longitude
     * @return true on success, false otherwise
     */
    public static boolean geographicUtmReverse(int zone, boolean northp, double easting, double northing, CoordinateBasis from, CoordinateBasis to, LatLon latlon) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmReverse(zone, northp, easting, northing, from, to, latlon);
    }

    /**
     * Parse string representing UTM coordinates.
     *
     * @param s UTM-formatted String
     * @param from GIS basis
     * @param to GIS basis
     * @param utm UTM coordinates
     * @param latlon latitude and longitude
     * @return true if the string parsed successfully, false otherwise
     */
    public static boolean geographicUtmParse(String s, CoordinateBasis from, CoordinateBasis to, UTMCoordinate utm, LatLon latlon) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmParse(s, from, to, utm, latlon);
    }

    /**
     * Convert latitude and longitude to MGRS.
     *
     * @param lat latitude
     * @param lon longitude
     * @param from GIS basis
     * @param to GIS basis
     * @param northp flag passed to the native conversion
     * @param coord MGRS coordinate
     * @return true on success, false otherwise
     */
    public static boolean geographicMgrsForward(double lat, double lon, CoordinateBasis from, CoordinateBasis to, boolean northp, MGRSCoordinate coord) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsForward(lat, lon, from, to, northp, coord);
    }

    /**
     * Convert MGRS coordinates to latitude and longitude.
     *
     * @param zoneNumber zone
     * @param latitudeZoneLetter latitude zone letter
     * @param digraphEasting easting digraph letter
     * @param digraphNorthing northing digraph letter
     * @param gridEasting grid easting
     * @param gridNorthing grid northing
     * @param from GIS basis
     * @param to GIS basis
     * @param northp flag passed to the native conversion
     * @param latlon latitude and longitude
     * @return true on success, false otherwise
     */
    public static boolean geographicMgrsReverse(int zoneNumber, char latitudeZoneLetter, char digraphEasting, char digraphNorthing, double gridEasting, double gridNorthing, CoordinateBasis from, CoordinateBasis to, boolean northp, LatLon latlon) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsReverse(zoneNumber, latitudeZoneLetter, digraphEasting, digraphNorthing, gridEasting, gridNorthing, from, to, northp, latlon);
    }

    /**
     * Parse string representing MGRS coordinates.
     *
     * @param s MGRS-formatted String
     * @param from GIS basis
     * @param to GIS basis
     * @param northp flag passed to the native parser
     * @param coord MGRS coordinate
     * @return true if string parsed successfully, false otherwise.
     */

    public static boolean geographicMgrsParse(String s, CoordinateBasis from, CoordinateBasis to, boolean northp, MGRSCoordinate coord) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsParse(s, from, to, northp, coord);
    }


    private static native void _setProj4DataPath(String proj4DataPath);
    private static native boolean _wgs84ToNad27(double lat, double lon, LatLon result);
    private static native boolean _nad27ToWgs84(double lat, double lon, LatLon result);
    private static native boolean _geographicUtmForward(double lat, double lon, CoordinateBasis from, CoordinateBasis to, UTMCoordinate utm);
    private static native char _geographicLatitudeBandLetter(double lat);
    private static native boolean _geographicUtmReverse(int zone, boolean northp, double easting, double northing, CoordinateBasis from, CoordinateBasis to, LatLon latlon);
    private static native boolean _geographicUtmParse(String s, CoordinateBasis from, CoordinateBasis to, UTMCoordinate utm, LatLon latlon);
    private static native boolean _geographicMgrsForward(double lat, double lon, CoordinateBasis from, CoordinateBasis to, boolean northp, MGRSCoordinate coord);
    private static native boolean _geographicMgrsReverse(int zone, char latitudeZoneLetter, char digraphEasting, char digraphNorthing,
        double gridEasting, double gridNorthing, CoordinateBasis from, CoordinateBasis to, boolean northp, LatLon latlon);
    private static native boolean _geographicMgrsParse(String s, CoordinateBasis from, CoordinateBasis to, boolean northp, MGRSCoordinate coord);

}
