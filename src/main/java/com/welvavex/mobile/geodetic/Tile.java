package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;

/**
 * Represents a long and lat area on a two-dimensional map -
 * informally referred to as a 'tile'.
 *
 */
public final class Tile
{
    private final int x;
    private final int y;
    private final int levelOfDetail;

    public Tile(final int x, final int y, final int levelOfDetail)
    {
        this.x = x;
        this.y = y;
        this.levelOfDetail = levelOfDetail;
    }

    /**
     *
     * @param latitude the latitude value in degrees
     * @param longitude the longitude value in degrees
     * @param levelOfDetail
     */
    public Tile(final double latitude, final double longitude, final int levelOfDetail)
    {
        final Pixel pixel = TileSystem.LatLongToPixelXY(latitude, longitude, levelOfDetail);
        // Latitude and longitude are converted to a pixel at this level, then the pixel to the
        // tile that contains it.
        final int[] tileXY = TileSystem.PixelXYToTileXY(pixel.x, pixel.y);

        this.x = tileXY[0];
        this.y = tileXY[1];
        this.levelOfDetail = levelOfDetail;
    }

    public Tile(final String quadKey)
    {
        // The array holds x, y and then the level of detail, in that order.
        int res[] = TileSystem.QuadKeyToTileXY(quadKey);
        this.x = res[0];
        this.y = res[1];
        this.levelOfDetail = res[2];
    }

    public int x()
    {
        return this.x;
    }

    public int y()
    {
        return this.y;
    }

    public int getLevelOfDetail()
    {
        return this.levelOfDetail;
    }

    public String getQuadKey()
    {
        return TileSystem.TileXYToQuadKey(this.x, this.y, this.levelOfDetail);
    }

    public Tile getParentTile()
    {
        // Each level halves the tile indices. For example, tile (5,3) at level 4 has parent (2,1)
        // at level 3. At level 0 the parent gets level -1 and no error is raised.
        return new Tile(this.x/2, this.y/2, this.levelOfDetail - 1);
    }

    public GeodeticCoordinate getLatLonCenter()
    {
        final int[] pixelXY = TileSystem.TileXYToPixelXY(this.x, this.y);
        // offset by half a tile to reach the center
        pixelXY[0] += 128;
        // Adding 128 on each axis treats a tile as 256 pixels square.
        pixelXY[1] += 128;
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], this.levelOfDetail);
    }
}
