/*
 * Packs a map type into an osmdroid tile index alongside zoom, x and y, reusing osmdroid's
 * mMaxZoomLevel as the bit width of each field after range checks.
 */
package com.welvavex.mobile.android.map;

import org.osmdroid.util.MapTileIndex;

public class MyMapTileIndex extends MapTileIndex {

    public static long getTileIndex(final int zoom, final int x, final int y,
            final int mapType) {
        checkValues(zoom, x, y, mapType);
        // Because * binds tighter than <<, the type sits 3*mMaxZoomLevel bits up and the zoom
        // 2*mMaxZoomLevel bits up; with zoom 2, x 1 and y 3, x lands at 1 << mMaxZoomLevel.
        long tileType = ((long) mapType << mMaxZoomLevel * 3);
        long tileZoom = ((long) zoom << mMaxZoomLevel * 2);
        long tileX = ((long) x << mMaxZoomLevel);
        long tileY = (long) y;

        return tileType + tileZoom + tileX + tileY;
    }

    private static void checkValues(final int zoom, final int x, final int y,
            final int mapType) {
        if (zoom < 0 || zoom > mMaxZoomLevel) {
            throwIllegalValue(zoom, zoom, "Zoom");
        }
        // At zoom z there are 2^z tiles per axis, so x and y must lie in [0, 2^z); at zoom 2, that
        // range is 0..3.
        long mapTileUpperBound = 1 << zoom;
        if (x < 0 || x >= mapTileUpperBound) {
            throwIllegalValue(zoom, x, "X");
        }

        if (y < 0 || y >= mapTileUpperBound) {
            throwIllegalValue(zoom, y, "Y");
        }
        if (mapType < 0) {
            throwIllegalValue(zoom, mapType, "Map Type");
        }
    }

    private static void throwIllegalValue(int zoom, int value, String name) {
        throw new IllegalArgumentException("MapTileIndex: " + name + " ("
                + value + ") is too big (zoom=" + zoom + ")");
    }

}
