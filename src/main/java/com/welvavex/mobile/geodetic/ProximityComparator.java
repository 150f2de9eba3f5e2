package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.util.Comparator;

import java.util.Hashtable;

/**
 * Comparator to sort items in the order in which they are farthest or
 * closest from a target.
 * Important- this class should created fresh for each sort operation because it caches
 * distance values which will become stale over time.
 *
 */
public class ProximityComparator implements Comparator
{
    private GeodeticCoordinate source;
    /**
     * Distances are cached per element through its equals and hashCode, so each element's distance
     * is computed once per comparator.
     */
    private Hashtable distanceCache;
    
    public ProximityComparator(GeodeticCoordinate source)
    {
        this.source = source;
        distanceCache = new Hashtable();
    }
    
    /**
     * Compares two geodetic coordinates with respect to source coordinate. 1 is returned
     * if the first is farther from source and -1 is returned if the first is nearer to source.
     * 0 is returned otherwise.<p>
     * The caller must check the sign of the response to know what proximity status the first
     * arguments has
     */
    public int compareTo(Object arg1, Object arg2)
    {
        long distance1 = 0;
        if(distanceCache.containsKey(arg1))
        {
            distance1 = ((Long)distanceCache.get(arg1)).longValue();
        }
        else
        {
            // A non-GeodeticCoordinate argument throws ClassCastException. A null argument throws
            // NullPointerException from Hashtable.containsKey.
            distance1 = GeodeticUtil.getDistance(source, (GeodeticCoordinate)arg1);
            distanceCache.put(arg1, new Long(distance1));
        }
        
        long distance2 = 0;
        if(distanceCache.containsKey(arg2))
        {
            distance2 = ((Long)distanceCache.get(arg2)).longValue();
        }
        else
        {
            distance2 = GeodeticUtil.getDistance(source, (GeodeticCoordinate)arg2);
            distanceCache.put(arg2, new Long(distance2));
        }
        // This sorts in ascending order, nearest first. Elements with equal long distances compare
        // as 0.
        return distance1 > distance2 ? 1 : distance1 < distance2 ? -1 : 0 ;
    }
}
