package com.welvavex.mobile.android.map;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The overlay items of one map tile, loaded lazily: the loader marks the tile inflated before it
 * reads the items.
 */
public class TileItems<T> {

    private final MapTile mapTile;
    private final ArrayList<T> items = new ArrayList<T>();
    private volatile boolean inflated;

    public TileItems(MapTile mapTile) {
        this.mapTile = mapTile;
    }

    public MapTile getMapTile() {
        return mapTile;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public void addAllItems(Collection<? extends T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    public boolean isInflated() {
        return inflated;
    }

    public void setInflated(boolean inflated) {
        this.inflated = inflated;
    }
}
