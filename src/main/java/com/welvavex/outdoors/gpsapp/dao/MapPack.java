/*
 * Describes an offline map area: a lat/lon bounding box, a top zoom level and a list of map type
 * names, plus stored tile counts and disk size. getGeoRegion builds a region from the four bounds,
 * and getQuadKeys and containsQuadKeyAndType pass that region to TileSystem. getMapTypeChars,
 * getMinZoomLevels and getMaxZoomLevels each return an array whose index i matches mapTypes
 * element i, so the list's order must not change between those calls.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.ArrayList;
import java.util.Iterator;

public class MapPack {

    /**
     * Lowest zoom for every map type, reported by getMinZoomLevels; only the top zoom varies from
     * pack to pack.
     */
    public static final int MAP_PACK_MIN_ZOOM = 2;

    long id;
    long serverId;
    String clientGuid;
    String name;
    long lastUpdated;
    int maxZoom;
    /**
     * The bounds have setters but no getters; they are read only through getGeoRegion.
     */
    double upperLat;
    double leftLon;
    double lowerLat;
    double rightLon;
    ArrayList<String> mapTypes;
    private int totalTiles;
    private int downloadedTiles;
    private long packSizeOnDisk;

    public MapPack() {
        mapTypes = new ArrayList<String>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public void setClientGuid(String clientGuid) {
        this.clientGuid = clientGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setUpperLat(double upperLat) {
        this.upperLat = upperLat;
    }

    public void setLeftLon(double leftLon) {
        this.leftLon = leftLon;
    }

    public void setLowerLat(double lowerLat) {
        this.lowerLat = lowerLat;
    }

    public void setRightLon(double rightLon) {
        this.rightLon = rightLon;
    }

    /**
     * Builds a new GeoRegion on each call, with arguments in upper, lower, right, left order, so a
     * bound changed through a setter shows up on the next call.
     */
    public GeoRegion getGeoRegion() {
        return new GeoRegion(upperLat, lowerLat, rightLon, leftLon);
    }

    public int getTotalTiles() {
		return this.totalTiles;
	}

	public void setTotalTiles(int mapPackTiles) {
		this.totalTiles = mapPackTiles;
	}

	public int getDownloadedTiles() {
		return this.downloadedTiles;
	}

	public void setDownloadedTiles(int mapPackTilesDownloaded) {
		this.downloadedTiles = mapPackTilesDownloaded;
	}

	public long getPackSizeOnDisk() {
		return this.packSizeOnDisk;
	}

	public void setPackSizeOnDisk(long packSizeOnDisk) {
		this.packSizeOnDisk = packSizeOnDisk;
	}

	public ArrayList<String> getMapTypes() {
        return mapTypes;
    }

    public void addMapType(String mapType) {
        mapTypes.add(mapType);
    }

    /**
     * Keeps the caller's list object itself, so later addMapType calls change that same list.
     */
    public void setMapTypes(ArrayList<String> mapTypes) {
        this.mapTypes = mapTypes;
    }

    /**
     * Splits without trimming: "a,b" gives [a, b], "a, b" keeps the leading space in " b", and
     * "a,b," still gives two entries because String.split drops trailing empty strings.
     */
    public void setMapTypes(String mapTypesCsv) {
        mapTypes = new ArrayList<String>();
        String[] mapTypesStr = mapTypesCsv.split(",");
        for (int i = 0; i < mapTypesStr.length; i++) {
            mapTypes.add(mapTypesStr[i]);
        }
    }

    /**
     * Only maxZoom is passed, so the keys depend on that zoom and the region, not on
     * MAP_PACK_MIN_ZOOM.
     */
    public ArrayList<String> getQuadKeys() {
        ArrayList<String> quadKeys = new ArrayList<String>();
        TileSystem.getQuadKeysForBounds(getGeoRegion(),
                maxZoom, quadKeys);
        return quadKeys;
    }

    /**
     * True only when the pack has the type and the key lies inside the region; zoom bounds are not
     * checked here.
     */
    public boolean containsQuadKeyAndType(String quadKey, String mapType) {
        return mapTypes.contains(mapType)
                && TileSystem.containsQuadKey(quadKey, getGeoRegion());
    }

    /**
     * @return the maps types as an array of type-chars
     */
    public char[] getMapTypeChars() {
        // Position i is filled from mapTypes element i in iteration order, which gives the same
        // indexing as the two zoom arrays.
        char[] mapTypeChars = new char[mapTypes.size()];
        Iterator<String> iter = mapTypes.iterator();
        int i = 0;
        while (iter.hasNext()) {
            String mapType = iter.next();
            mapTypeChars[i] = TileSystem.getMapTypeChar(mapType);
            i++;
        }
        return mapTypeChars;

    }

    /**
     * One entry per map type, each set to MAP_PACK_MIN_ZOOM; with three types it returns {2, 2,
     * 2}.
     */
    public int[] getMinZoomLevels() {
        int[] zoomMins = new int[mapTypes.size()];
        for (int i = 0; i < zoomMins.length; i++) {
            zoomMins[i] = MAP_PACK_MIN_ZOOM;
        }
        return zoomMins;
    }

    /**
     * Same shape as getMinZoomLevels but filled with maxZoom; with two types and maxZoom 15 it
     * returns {15, 15}.
     */
    public int[] getMaxZoomLevels() {
        int[] zoomMax = new int[mapTypes.size()];
        for (int i = 0; i < zoomMax.length; i++) {
            zoomMax[i] = maxZoom;
        }
        return zoomMax;
    }

}
