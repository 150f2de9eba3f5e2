package com.welvavex.mobile.android.map;

/**
 * A map tile of one map type (layer).
 */
public class WelvavexMapTile extends MapTile {

    private final WelvavexMapType type;

    public WelvavexMapTile(long tileIndex, WelvavexMapType type) {
        super(tileIndex);
        this.type = type;
    }

    public WelvavexMapType getType() {
        return type;
    }
}
