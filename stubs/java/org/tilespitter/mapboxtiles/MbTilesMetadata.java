// Part of the MBTiles reader that stands in for the MBTilesDroidSpitter library (no served
// artefact): the rows of an MBTiles file's metadata table.
package org.tilespitter.mapboxtiles;

import java.util.Arrays;
import java.util.HashMap;

public class MbTilesMetadata {
    public String name;
    public String description;
    public String type;
    public String version;
    public String format;
    public String attribution;
    /** left, bottom, right, top */
    public Float[] bounds;
    /** longitude, latitude, zoom */
    public Float[] center;
    public Integer minzoom;
    public Integer maxzoom;

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("description", description);
        map.put("type", type);
        map.put("version", version);
        map.put("format", format);
        map.put("attribution", attribution);
        map.put("bounds", bounds);
        map.put("center", center);
        map.put("minzoom", minzoom);
        map.put("maxzoom", maxzoom);
        return map;
    }

    @Override
    public String toString() {
        HashMap<String, Object> map = toMap();
        map.put("bounds", Arrays.toString(bounds));
        map.put("center", Arrays.toString(center));
        return map.toString();
    }
}
