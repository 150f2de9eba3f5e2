/*
 * Walks the tiles of several TilePolygons, one polygon after another in array order, as a single
 * Enumeration. It always reads one element ahead.
 */
package com.welvavex.mobile.geodetic;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration of tiles from a bunch of related TilePolygons with different LOD levels.
 *
 */
public class TileEnumeration implements Enumeration
{
    private TilePolygon polygons[];
    private int zoomIndex;
    private Enumeration polygonTileEnumeration;
    private Object next;

    public TileEnumeration(TilePolygon [] polygons)
    {
        this.polygons = polygons;
        zoomIndex = 0;
        polygonTileEnumeration = null;
        // Fetching the first element in the constructor lets hasMoreElements answer by checking
        // for null alone.
        next = getNext();
    }

    public boolean hasMoreElements()
    {
        return next != null;
    }

    public Object nextElement()
    {
        if(next == null)
        {
            throw new NoSuchElementException();
        }

        Object res = next;

        next = getNext();

        return res;
    }

    private Object getNext()
    {
        // Loops past polygons whose tiles() enumeration is empty, so an empty polygon never ends
        // the walk early. An empty array gives no elements.
        while(polygonTileEnumeration == null || !polygonTileEnumeration.hasMoreElements())
        {
            if(zoomIndex >= polygons.length)
            {
                //no more tiles, no more polygons
                return null;
            }
            polygonTileEnumeration = polygons[zoomIndex].tiles();
            zoomIndex ++;
        }

        return polygonTileEnumeration.nextElement();
    }
}
