/*
 * Holds the metadata of one map pack: identity, place and product fields, a bounding rectangle, a
 * geographic region, and three parallel arrays in which index i of mapTypes, minZoomLevels and
 * maxZoomLevels describes one map type. A per-type access map, keyed by the map type char, is
 * rebuilt whenever a setter or copier replaces the type list, and the access queries read only
 * that map. Instances come from the constructors, from a copy of another MapSet, or from parsing a
 * MapPackMetaData XML document. While parsing, MapTypeSetting elements are collected first and
 * turned into the arrays only when the closing MapPackMetaData tag arrives. Two sets can be
 * combined with expand, and sets sort by name.
 */
package com.welvavex.mobile.android.map;

import android.util.Xml;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;

public class MapSet implements Comparable {

    public static final int FLAG_SET_TBL_AUTOMATIC = 0;
    public static final int FLAG_DELETING = 1;

    public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss";
    private long id;
    /**
     * Stays -1 until a caller sets it; placeId and productId likewise keep -1 when the parsed XML
     * has no PlaceID or ProductId element.
     */
    private long dmbId = -1;
    private String name;
    private String desc;
    private String filename;
    private String placeCode;
    private String parentPlaceCode;
    private String secret;
    private long lastModified = 0;
    private long downloadDate = 0;
    private String placeType;
    private int placeId = -1;
    private int productId = -1;
    private GeoRegion geoRegion;
    private boolean isOldData;

    private GeoPoint[] boundingRect;
    private int[] minZoomLevels;
    private int[] maxZoomLevels;

    /**
     * Parallel to minZoomLevels and maxZoomLevels, so index i in all three arrays refers to the
     * same map type; it is null after the no-argument constructor until a setter or copier fills
     * it.
     */
    private char[] mapTypes;

    // the key is the map type char
    // the value is the access right (true or false)
    private final HashMap<Character, Boolean> mapTypeAccessRightMap = new HashMap<Character, Boolean>();

    /**
     * Leaves mapTypes and both zoom arrays null, so setFullAccessRight, isOverlayBundle and
     * hasMapOverlay need the types set first.
     */
    public MapSet() {
    }

    public MapSet(long id, String name, boolean forceDownloadNewTile) {
        this.id = id;
        this.name = name;
        this.forceDownloadNewTile = forceDownloadNewTile;
    }

    /**
     * Every listed type gets the same access flag; a char repeated in mapTypes collapses into a
     * single map entry. The arrays are stored by reference, not copied.
     */
    public MapSet(String name, GeoPoint[] boundingRect, char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels, boolean accessRight) {
        this.name = name;
        this.boundingRect = boundingRect;
        this.minZoomLevels = minZoomLevels;
        this.maxZoomLevels = maxZoomLevels;
        this.mapTypes = mapTypes;
        int count = mapTypes.length;
        for (int i = 0; i < count; i++) {
            this.mapTypeAccessRightMap.put(mapTypes[i], accessRight);
        }
    }

    /**
     * A null accessRight grants nothing, so every type maps to false; otherwise flag i applies to
     * mapTypes[i], and the array must be at least as long as mapTypes.
     */
    public MapSet(String name, GeoPoint[] boundingRect, char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels, boolean[] accessRight) {

        this.name = name;
        this.boundingRect = boundingRect;
        this.minZoomLevels = minZoomLevels;
        this.maxZoomLevels = maxZoomLevels;
        this.mapTypes = mapTypes;

        int count = mapTypes.length;
        for (int i = 0; i < count; i++) {
            boolean right = false;
            if (accessRight != null) {
                right = accessRight[i];
            }
            this.mapTypeAccessRightMap.put(mapTypes[i], right);
        }

    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getDmbId() {
		return dmbId;
	}

	public void setDmbId(long dmbId) {
		this.dmbId = dmbId;
	}

	/**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return the placeCode
     */
    public String getPlaceCode() {
        return placeCode;
    }

    /**
     * @param placeCode the placeCode to set
     */
    public void setPlaceCode(String placeCode) {
        this.placeCode = placeCode;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return the downloadDate
     */
    public long getDownloadDate() {
        return downloadDate;
    }

    /**
     * @param downloadDate the downloadDate to set
     */
    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    /**
     * @return the secret
     */
    public String getSecret() {
        return secret;
    }

    /**
     * @param secret the secret to set
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * @return the placeType
     */
    public String getPlaceType() {
        return placeType;
    }

    /**
     * @param placeType the placeType to set
     */
    public void setPlaceType(String placeType) {
        this.placeType = placeType;
    }

    /**
     * @return the placeId
     */
    public int getPlaceId() {
        return placeId;
    }

    /**
     * @param placeId the placeId to set
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    /**
     * @return the parentPlaceCode
     */
    public String getParentPlaceCode() {
        return parentPlaceCode;
    }

    /**
     * @param parentPlaceCode the parentPlaceCode to set
     */
    public void setParentPlaceCode(String parentPlaceCode) {
        this.parentPlaceCode = parentPlaceCode;
    }

    /**
     * @return the geoRegion
     */
    public GeoRegion getGeoRegion() {
        return geoRegion;
    }

    /**
     * @param geoRegion the geoRegion to set
     */
    public void setGeoRegion(GeoRegion geoRegion) {
        this.geoRegion = geoRegion;
    }

    /**
     * @return the isOldData
     */
    public boolean isOldData() {
        return isOldData;
    }

    /**
     * @param isOldData the isOldData to set
     */
    public void setOldData(boolean isOldData) {
        this.isOldData = isOldData;
    }

    /**
     * @return the mapTypeAccessRightMap
     */
    public HashMap<Character, Boolean> getAccessRightMap() {
        // Returns the live map, so changes made by the caller alter this set's rights directly.
        return mapTypeAccessRightMap;
    }

    /**
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * @param productId the productId to set
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }


    public GeoPoint[] getBoundingRect() {
        return boundingRect;
    }

    public void setBoundingRect(GeoPoint[] boundingRect) {
        this.boundingRect = boundingRect;
    }

    public char[] getMapTypes() {
        return mapTypes;
    }


    public int[] getMinZoomLevels() {
        return minZoomLevels;
    }

    public void setMinZoomLevels(int[] minZoomLevels) {
        this.minZoomLevels = minZoomLevels;
    }

    public int[] getMaxZoomLevels() {
        return maxZoomLevels;
    }

    public void setMaxZoomLevels(int[] maxZoomLevels) {
        this.maxZoomLevels = maxZoomLevels;
    }

    /**
     * A set that lists no map types at all counts as an overlay bundle; mapTypes must not be null.
     */
    public boolean isOverlayBundle() {
        return (this.mapTypes.length == 0);
    }

    /**
     * Fails on the first false entry. An empty map has nothing to fail on, so it returns true; for
     * example, {a=true, b=false} gives false.
     */
    public boolean hasFullAccess() {
        Iterator<Entry<Character, Boolean>> it = mapTypeAccessRightMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Character, Boolean> entry = it.next();
            if (!entry.getValue()) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * True as soon as one entry is true, so {a=false, b=true} gives true, while an empty map gives
     * false.
     */
    public boolean hasPartialAccess() {
        Iterator<Entry<Character, Boolean>> it = mapTypeAccessRightMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Character, Boolean> entry = it.next();
            if (entry.getValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A type with no entry in the map is treated as having no access.
     */
    public boolean hasAccessRightForMapType(char mapType) {
        Boolean b = mapTypeAccessRightMap.get(mapType);
        return b != null ? b.booleanValue() : false;
    }

    /**
     * Clearing first drops entries for types that are no longer in mapTypes, so afterwards the map
     * holds exactly one entry per distinct char in mapTypes.
     */
    public void setFullAccessRight(boolean value) {
        this.mapTypeAccessRightMap.clear();
        for (char mapType : mapTypes) {
            this.mapTypeAccessRightMap.put(mapType, value);
        }
    }

    /**
     * The key does not have to be in mapTypes, so the map can end up holding types the arrays
     * don't list.
     */
    public void setAccessRightForMapType(char mapType, boolean value) {
        this.mapTypeAccessRightMap.put(mapType, value);
    }

    /**
     * Entries from the given map overwrite same-keyed ones here, and keys that appear only in this
     * set are kept.
     */
    public void mergeAccessRightMap(HashMap<Character, Boolean> map) {
        this.mapTypeAccessRightMap.putAll(map);
    }

    /**
     * Replaces every right, unlike mergeAccessRightMap, which keeps keys that are missing from the
     * given map.
     */
    public void copyAccessRightMap(HashMap<Character, Boolean> map) {
        this.mapTypeAccessRightMap.clear();
        this.mapTypeAccessRightMap.putAll(map);
    }

    /**
     * A null source leaves the current rectangle unchanged; otherwise each point is cloned, so
     * later edits to the source points do not reach this set.
     */
    public void copyBoundingRect(GeoPoint[] source) {
        if (source != null) {
            this.boundingRect = new GeoPoint[source.length];
            for (int i = 0; i < source.length; i++) {
            	GeoPoint p = source[i];
                this.boundingRect[i] = p.clone();
                this.boundingRect[i].setAltitude(p.getAltitude());
            }
        }
    }

    /**
     * Copies all three arrays element by element, so the caller can go on changing its own arrays.
     * The access map is rebuilt from scratch, with a null accessRight giving false for every type.
     */
    public void copyMapTypesAndZoomLevels(char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels, boolean[] accessRight) {
        this.mapTypeAccessRightMap.clear();
        this.mapTypes = new char[mapTypes.length];
        for (int i = 0; i < mapTypes.length; i++) {
            char mapType = mapTypes[i];
            this.mapTypes[i] = mapType;
            boolean right = false;
            if (accessRight != null) {
                right = accessRight[i];
            }
            this.mapTypeAccessRightMap.put(mapType, right);
        }

        this.minZoomLevels = new int[minZoomLevels.length];
        for (int i = 0; i < minZoomLevels.length; i++) {
            this.minZoomLevels[i] = minZoomLevels[i];
        }

        this.maxZoomLevels = new int[maxZoomLevels.length];
        for (int i = 0; i < maxZoomLevels.length; i++) {
            this.maxZoomLevels[i] = maxZoomLevels[i];
        }

    }

    /**
     * Keeps the caller's arrays by reference; accessRight must have at least one flag per map
     * type.
     */
    public void setMapTypesAndZoomLevels(char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels, boolean[] accessRight) {
        this.minZoomLevels = minZoomLevels;
        this.maxZoomLevels = maxZoomLevels;
        this.mapTypes = mapTypes;
        this.mapTypeAccessRightMap.clear();
        for (int i=0; i < mapTypes.length; ++i){
            this.mapTypeAccessRightMap.put(mapTypes[i], accessRight[i]);
        }
    }

    /**
     * mapTypes has to be assigned before setFullAccessRight runs, because that method iterates the
     * field to rebuild the map.
     */
    public void setMapTypesAndZoomLevels(char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels, boolean accessRight) {
        this.minZoomLevels = minZoomLevels;
        this.maxZoomLevels = maxZoomLevels;
        this.mapTypes = mapTypes;
        this.setFullAccessRight(accessRight);
    }

    @Override
    public String toString() {
        return "MapSet [id=" + id + ", name=" + name + ", AccessRightMap=" + getAccessRightMapString() + ", boundingRect=" + Arrays.toString(boundingRect) + ", mapTypes=" + Arrays.toString(mapTypes) + ", minZoomLevels=" + Arrays.toString(minZoomLevels) + ", maxZoomLevels=" + Arrays.toString(maxZoomLevels) + ", forceDownloadNewTile=" + forceDownloadNewTile
                + ", desc=" + desc + ", productId=" + productId + ", placeId=" + placeId + ", placeCode=" + placeCode + ", secret=" + secret + "]";
    }

    /**
     * Orders sets by name using String ordering; passing anything other than a MapSet throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return this.name.compareTo(((MapSet) another).getName());
    }

    /**
     * Produces text such as "[<a,true>,<b,false>]"; the pairs follow HashMap iteration order,
     * which is not the order of mapTypes.
     */
    private String getAccessRightMapString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Character key;
        boolean isFirst = true;
        for (Iterator iterator = mapTypeAccessRightMap.keySet().iterator(); iterator.hasNext();) {
            key = (Character) iterator.next();
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            sb.append("<").append(key).append(",").append(mapTypeAccessRightMap.get(key)).append(">");
        }

        sb.append("]");
        return sb.toString();
    }


    /**
     * Linear scan over mapTypes that returns true when the char is listed, regardless of its
     * access right.
     */
    public boolean hasMapOverlay(char mapType) {
        for (char i : mapTypes) {
            if (i == mapType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each array is combined with the other set's array through ArrayUtil.expandArray. The other
     * set's rights are then merged over these, so on a type both sets list, the other set's flag
     * wins.
     */
    public void expand(MapSet mapSet) {
        minZoomLevels = ArrayUtil.expandArray(getMinZoomLevels(), mapSet.getMinZoomLevels());
        maxZoomLevels = ArrayUtil.expandArray(getMaxZoomLevels(), mapSet.getMaxZoomLevels());
        mapTypes = ArrayUtil.expandArray(getMapTypes(), mapSet.getMapTypes());
        mergeAccessRightMap(mapSet.getAccessRightMap());
    }

   /**
    * A null file gives null without opening anything, and a missing file is logged before
    * returning null. The stream is closed in finally after parsing has finished, and parse
    * failures are handled inside from(InputStream).
    */
   public static MapSet from(File mapInfoFile) {
        FileInputStream in = null;
        try {
            in = mapInfoFile != null ? new FileInputStream(mapInfoFile) : null;
            return in != null ? from(in) : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * copyMapTypesAndZoomLevels first seeds every type with false. copyAccessRightMap then
     * replaces the whole map with the source's entries, so the copy ends up with exactly the
     * source's rights, including keys the source holds outside its type list.
     */
    public static MapSet from(MapSet mapSet) {

        MapSet newMapSet = new MapSet();

        newMapSet.setName(mapSet.getName());
        newMapSet.copyBoundingRect(mapSet.getBoundingRect());
        char[] mapTypes = mapSet.getMapTypes();
        newMapSet.copyMapTypesAndZoomLevels(mapTypes, mapSet.getMinZoomLevels(), mapSet.getMaxZoomLevels(), null);
        newMapSet.setDesc(mapSet.getDesc());
        newMapSet.setFilename(mapSet.getFilename());
        newMapSet.setPlaceId(mapSet.getPlaceId());
        newMapSet.setPlaceCode(mapSet.getPlaceCode());
        newMapSet.setPlaceType(mapSet.getPlaceType());
        newMapSet.setProductId(mapSet.getProductId());
        newMapSet.setDmbId(mapSet.getDmbId());
        newMapSet.setSecret(mapSet.getSecret());
        newMapSet.copyAccessRightMap(mapSet.getAccessRightMap());
        newMapSet.setLastModified(mapSet.getLastModified());
        newMapSet.setDownloadDate(mapSet.getDownloadDate());
        newMapSet.setParentPlaceCode(mapSet.getParentPlaceCode());
        newMapSet.setOldData(mapSet.isOldData());

        return newMapSet;
    }

    /**
     * Walks the pull-parser events, matching element names without regard to case, and ignores
     * every field element until a MapPackMetaData start tag has created the set. Any exception,
     * such as a non-numeric ProductId, is logged and null is returned; a document with no
     * MapPackMetaData also returns null.
     */
    public static MapSet from(InputStream mapInfoStream) {
        try {
            XmlPullParser parser;
            parser = Xml.newPullParser();
            parser.setInput(mapInfoStream, null);

            MapSet mapSet = null;
            MapPackManager.MapTypeSetting mapTypeSetting = null;
            int eventType = parser.getEventType();

            // Settings are appended in document order, which becomes the index order of the three
            // parallel arrays.
            ArrayList<MapPackManager.MapTypeSetting> mapTypeSettings = new ArrayList<MapPackManager.MapTypeSetting>(1);
            // Bounds stay 0 when their elements are absent, and they are held here until the
            // closing MapPackMetaData tag builds the GeoRegion.
            double bottomLat = 0, topLat =0, rightLng = 0, leftLng = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("MapPackMetaData")) {
                        // A second MapPackMetaData start tag discards the set built so far and
                        // starts a new one.
                        mapSet = new MapSet();
                    } else if (name.equalsIgnoreCase("Name")) {
                        if (mapSet != null) {
                        	final String mapName = parser.nextText();
                            mapSet.setName(mapName);
                        }
                    } else if (name.equalsIgnoreCase("PlaceCode")) {
                        if (mapSet != null) {
                            mapSet.setPlaceCode(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("Description")) {
                        if (mapSet != null) {
                            mapSet.setDesc(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("ProductId")) {
                        if (mapSet != null) {
                            mapSet.setProductId(Integer.parseInt(parser.nextText()));
                        }
                    } else if (name.equalsIgnoreCase("Secret")) {
                        if (mapSet != null) {
                            mapSet.setSecret(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("MapTypeSetting")) {
                        if (mapSet != null) {
                            mapTypeSetting = new MapPackManager.MapTypeSetting();
                        }
                    } else if (name.equalsIgnoreCase("MaxZoom")) {
                        // Zoom and type values fill the MapTypeSetting opened most recently;
                        // before the first one exists, they are skipped.
                        if (mapSet != null && mapTypeSetting != null) {
                            mapTypeSetting.maxZoom = Integer.parseInt(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("MinZoom")) {
                        if (mapSet != null && mapTypeSetting != null) {
                            mapTypeSetting.minZoom = Integer.parseInt(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("MapType")) {
                        if (mapSet != null && mapTypeSetting != null) {
                            mapTypeSetting.mapType = parser.nextText();
                        }
                    } else if (name.equalsIgnoreCase("PlaceID")) {
                        if (mapSet != null) {
                            mapSet.setPlaceId(Integer.parseInt(parser.nextText()));
                        }
                    } else if (name.equalsIgnoreCase("PlaceType")) {
                        if (mapSet != null) {
                            mapSet.setPlaceType(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("BottomLat")) {
                        if (mapSet != null) {
                            bottomLat = Double.parseDouble(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("TopLat")) {
                        if (mapSet != null) {
                            topLat = Double.parseDouble(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("RightLng")) {
                        if (mapSet != null) {
                            rightLng = Double.parseDouble(parser.nextText());
                        }
                    } else if (name.equalsIgnoreCase("LeftLng")) {
                        if (mapSet != null) {
                            leftLng = Double.parseDouble(parser.nextText());
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                	String endTag = parser.getName();
                    // The setting is kept only when its element closes, after its MaxZoom, MinZoom
                    // and MapType children have been read.
                    if (endTag.equalsIgnoreCase("MapTypeSetting")) {
                        if (mapSet != null && mapTypeSetting != null) {
                            mapTypeSettings.add(mapTypeSetting);
                        }
                    } else if (endTag.equalsIgnoreCase("MapPackMetaData")) {
                        if (mapSet != null) {

                        	int size = mapTypeSettings.size();
                        	char[] mapTypes = new char[size];
                        	int[] minZoomLevels = new int[size];
                        	int[] maxZoomLevels = new int[size];

                        	for (int j =0; j <size; j ++){
                        		mapTypeSetting = mapTypeSettings.get(j);

                        		// The type name from the XML is turned into the single char used
                        		// as a key in mapTypes and in the access map.
                        		mapTypes[j] = TileSystem.getMapTypeChar(mapTypeSetting.mapType);
                        		minZoomLevels[j] = mapTypeSetting.minZoom;
                        		maxZoomLevels[j] = mapTypeSetting.maxZoom;

                        	}

                        	// Every parsed type is granted access, because the boolean overload
                        	// sets the same flag for all of them.
                        	mapSet.setMapTypesAndZoomLevels(mapTypes, minZoomLevels, maxZoomLevels, true);
                        	// The arguments go in the order top, bottom, right, left, which
                        	// matches the order MapTile.getGeoRegion uses.
                        	mapSet.setGeoRegion(new GeoRegion(topLat, bottomLat, rightLng, leftLng));
                     	}
                     }

                    break;
                }
                // nextText leaves the parser on the matching end tag, so this call steps past it;
                // end tags of text elements such as Name therefore never reach the END_TAG branch.
                eventType = parser.next();
            }

            return mapSet;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return null;
    }

    /**
     * Package-private; in this class only the (id, name, flag) constructor sets it, and toString
     * reports it.
     */
    boolean forceDownloadNewTile;



}
