/*
 * An immutable tile address (zoom, x, y) that converts to and from osmdroid's packed long index
 * and maps the tile's corners and center to geographic coordinates. Each geographic method asks
 * TileSystem for the tile's pixel origin, offsets it by a whole or half TileSize, and converts the
 * result back at this tile's zoom.
 */
package com.welvavex.mobile.android.map;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.mapping.TileSystem;

import org.osmdroid.util.MapTileIndex;

public class MapTile {

    public final int zoomLevel;
    public final int x;
    public final int y;

    /**
     * Unpacks zoom, x and y from an osmdroid tile index; getTileIndex packs them again.
     */
    public MapTile(final long tileIndex){
        this(MapTileIndex.getZoom(tileIndex), MapTileIndex.getX(tileIndex), MapTileIndex.getY(tileIndex));
    }
    /**
     * @param z
     * @param x
     * @param y
     */
    public MapTile(final int z, final int x, final int y) {
        this.zoomLevel = z;
        this.x = x;
        this.y = y;
    }

    /**
     * @return the zoom level
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    public long getTileIndex(){
        return MapTileIndex.getTileIndex(zoomLevel, x, y);
    }

    @Override
    public String toString() {
        // Renders as "/zoom/x/y", for example "/5/17/11".
        return "/" + zoomLevel + "/" + x + "/" + y;
    }

    public GeodeticCoordinate getLatLonCenter() {
        int[] pixelXY = TileSystem.TileXYToPixelXY(x, y);
        // Half a tile in each direction from the pixel origin is the tile's center pixel.
        pixelXY[0] += TileSystem.TileSize/2;
        pixelXY[1] += TileSystem.TileSize/2;
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], zoomLevel);
    }
    
    public GeodeticCoordinate getLatLonTopLeft() {
        int[] pixelXY = TileSystem.TileXYToPixelXY(x, y);
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], zoomLevel);
    }
    
    public GeodeticCoordinate getLatLonBotRight() {
        int[] pixelXY = TileSystem.TileXYToPixelXY(x, y);
        pixelXY[0] += TileSystem.TileSize;
        pixelXY[1] += TileSystem.TileSize;
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], zoomLevel);
    }
    
    public GeodeticCoordinate getLatLonTopRight() {
        int[] pixelXY = TileSystem.TileXYToPixelXY(x, y);
        pixelXY[0] += TileSystem.TileSize;
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], zoomLevel);
    }
    
    public GeodeticCoordinate getLatLonBotLeft() {
        int[] pixelXY = TileSystem.TileXYToPixelXY(x, y);
        pixelXY[1] += TileSystem.TileSize;
        return TileSystem.PixelXYToLatLong(pixelXY[0], pixelXY[1], zoomLevel);
    }
    
    /**
     * The top-left corner gives the top latitude and left longitude, and the bottom-right corner
     * gives the bottom latitude and right longitude, passed in the order top, bottom, right, left.
     */
    public GeoRegion getGeoRegion() {
    	int[] pixelXY0 = TileSystem.TileXYToPixelXY(x, y);
    	GeodeticCoordinate p1 = TileSystem.PixelXYToLatLong(pixelXY0[0], pixelXY0[1], zoomLevel);
    	
    	GeodeticCoordinate p2 = TileSystem.PixelXYToLatLong(pixelXY0[0]+TileSystem.TileSize, pixelXY0[1]+TileSystem.TileSize, zoomLevel);
        
    	return new GeoRegion(p1.getLatitude(), p2.getLatitude(), p2.getLongitude(), p1.getLongitude());
    }

}
