package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.Enumeration;

/**
 * Holds one TilePolygon per level from maxLevelOfDetail down to minLevelOfDetail, where index i
 * holds level maxZoomLevel - i.
 */
public final class TileRectangle {

    /**
     * An array of polygons describing the area of the TileRectangle. Each
     * polygon describes a different level of detail. The polygon at index 0 is
     * the polygon at the highest level of detail.
     *
     * @see #maxZoomLevel
     */
    private final TilePolygon[] rectangles;
    /**
     * The zoom level of the polygon at index 0 of the rectangles array
     */
    private final int maxZoomLevel;

    /**
     * Create a TileRectangle. A TileRectangle is a control polygon that forms a
     * rectangle defined by latitude/longitude coordinates of the four corners
     * of the rectangle. The rectangle is saved as one polygon per level of
     * detail. Each polygon will contain all the tiles in the rectangle for a
     * different level of detail. The polygon at the highest level of detail
     * (HLoD) (with the largest zoom level) will contain the tiles directly
     * under the rectangle. The polygons for lower levels of detail are the
     * parents of the polygon at the next higher level of detail.
     *
     * @param latitude0	The latitude of the corner identified by longitude0 in
     * decimal degrees.
     * @param longitude0	The longitude of the first upper corner of the
     * rectangle in decimal degrees.
     * @param latitude1	the latitude of the corner identified by longitude1 in
     * decimal degrees.
     * @param longitude1	The longitude of the second upper corner of the
     * rectangle in decimal degrees.
     * @param latitude2	The latitude of the corner identified by longitude2 in
     * decimal degrees.
     * @param longitude2	The longitude of the lower corner of the rectangle in
     * decimal degrees.
     * @param latitude3	The latitude of the corner identified by longitude3 in
     * decimal degrees.
     * @param longitude3	The longitude of the upper left corner of the
     * rectangle in decimal degrees.
     * @param maxLevelOfDetail	The highest level of detail to be used in the
     * TileRectangle. maxZoomLevel is the max level of detail.
     * @param minLevelOfDetail	The lowest level of detail to be used in the
     * TileRectangle.
     */
    public TileRectangle(double latitude0, double longitude0,
            double latitude1, double longitude1,
            double latitude2, double longitude2,
            double latitude3, double longitude3,
            int maxLevelOfDetail, int minLevelOfDetail) {
        rectangles = new TilePolygon[maxLevelOfDetail - minLevelOfDetail + 1];
        this.maxZoomLevel = maxLevelOfDetail;
        Pixel[] pixels = new Pixel[]{TileSystem.LatLongToPixelXY(latitude0, longitude0, maxZoomLevel),
            TileSystem.LatLongToPixelXY(latitude1, longitude1, maxZoomLevel),
            TileSystem.LatLongToPixelXY(latitude2, longitude2, maxZoomLevel),
            TileSystem.LatLongToPixelXY(latitude3, longitude3, maxZoomLevel),};

        // When the corners straddle the antimeridian, they are shifted before tracing so the edges
        // cross it instead of running the long way round the map.
        antimeridianWrap(pixels, maxZoomLevel);
        rectangles[0] = new TilePolygon(pixels, maxZoomLevel);
        for (int i = 1; i < rectangles.length; i++) {
            // Each lower level is derived from the level above it, so every level covers all tiles
            // the higher level covers.
            rectangles[i] = rectangles[i - 1].getParent();
        }
    }

    /**
     * Get the size (area) in tiles for the TileRectangle. Since tiles are
     * uneven in size, the TileRectangle size is the sum of tiles at all
     * levels of detail.
     *
     * @return the number of tiles at all levels of detail
     */
    public long size() {
        long s = 0;
        for (int i = 0; i < rectangles.length; i++) {
            s += rectangles[i].size();
        }
        return s;
    }

    /**
     * Get the size (area) in tiles for the TileRectangle at the specified level
     * of detail.
     *
     * @param levelOfDetail the level of detail
     * @return the size in tiles of the TileRectangle at the specified level of
     * detail.
     */
    public long size(int levelOfDetail) {
        // Only levels minLevelOfDetail..maxZoomLevel are stored. Other values index outside the
        // array and throw ArrayIndexOutOfBoundsException.
        return rectangles[maxZoomLevel - levelOfDetail].size();
    }

    /**
     * Get an enumeration of the tiles of the TileRectangle.
     *
     * @return An enumeration of the tiles in the TileRectangle
     */
    public Enumeration tiles() {
        return new TileEnumeration(rectangles);
    }

    private void antimeridianWrap(Pixel[] p, int levelOfDetail) {
        antimeridianWrap(p, levelOfDetail, 0);
    }

    /**
     * Points count as crossing the antimeridian when some lie in the left quarter of the map and
     * some in the right quarter. In that case, points right of the middle move one map width left:
     * with mapSize 1024, 100 and 900 qualify and 900 becomes -124. A point within 2 * tolerance
     * pixels of the right edge also forces the shift. Elements of p are replaced in place.
     */
    public static void antimeridianWrap(Pixel[] p, int levelOfDetail, int tolerance) {
        long mapSize = TileSystem.MapSize(levelOfDetail);
        boolean left = false;
        boolean right = false;
        int halfMapSize = (int) (mapSize >> 1);
        int quarterMapSize = halfMapSize >> 1;
        int halfPlusQuarterMapSize = quarterMapSize + halfMapSize;

        for (int i = 0; i < p.length; i++) {
            int x = p[i].x;
            if (mapSize - x < tolerance * 2) {
                left = true;
                right = true;
                break;
            }
            if (x < quarterMapSize) {
                left = true;
            } else if (x > halfPlusQuarterMapSize) {
                right = true;
            }
        }
        if (left && right) {
            for (int i = 0; i < p.length; i++) {
                int x = p[i].x;
                if (x > halfMapSize) {
                    int y = p[i].y;
                    p[i] = new Pixel((int) (x - mapSize), y);
                }
            }
        }
    }
}
