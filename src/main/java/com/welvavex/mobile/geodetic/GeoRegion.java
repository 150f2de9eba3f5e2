package com.welvavex.mobile.geodetic;

/**
 * Defines a region described by north, south, east and west boundaries.
 */
public class GeoRegion {
    
    /**
     * The fields are not checked: north may be below south and east may be west of west.
     */
    private double northLat, southLat, eastLng, westLng;
    
    /**
     * Instantiates a region using 4 geographic coordinates
     * @param _northLat Northern boundary
     * @param _southLat Southern boundary
     * @param _eastLng Eastern boundary
     * @param _westLng Western boundary
     */
    public GeoRegion(double _northLat, double _southLat, double _eastLng, double _westLng)
    {
        northLat = _northLat;
        southLat = _southLat;
        eastLng = _eastLng;
        westLng = _westLng;
    }
    
    /**
     * Checks if the region is a point, i.e. northLat == southLat and eastLng == westLng
     * @return True if the region is a point, false otherwise
     */
    public boolean isAPoint()
    {
        return (northLat == southLat) && (eastLng == westLng);
    }
    
    /**
     * Retrieves the north boundary of the region
     * @return northern boundary, max latitude
     */
    public double getNorthBoundary()
    {
        return northLat;
    }
    
    /**
     * Retrieves the south boundary of the region
     * @return Southern boundary, min latitude
     */
    public double getSouthBoundary()
    {
        return southLat;
    }
    
    /**
     * Retrieves the east boundary of the region
     * @return east boundary, max longitude
     */
    public double getEastBoundary()
    {
        return eastLng;
    }
    
    /**
     * Retrieves the west boundary of the region
     * @return west boundary, min longitude
     */
    public double getWestBoundary()
    {
        return westLng;
    }
    
    /**
     * Retrieves the center latitude and longitude point of the region.
     * @return GeodeticCoordinate of the center latitude and longitude point of the region.
     */
    public GeodeticCoordinate getCenterPoint() {
        // Midpoint of each span. For example, south 10 and north 20 give 15, and west -5 and east
        // 5 give 0.
        double avgLat = southLat + ((northLat - southLat) / 2);
        double avgLng = westLng + ((eastLng - westLng) / 2);
        return new GeodeticCoordinate(avgLat, avgLng);
    }
    
    /**
     * Expands the boundaries of this region, 
     * if necessary, to include another region's boundaries
     * @param other     Another geo region to include in this one
     */
    public void expand(GeoRegion other)
    {
        // A null region leaves this one unchanged.
        if ( other == null )
        {
            return;
        }
        
        // Each edge widens on its own, so the result is the smallest box that holds both regions.
        if ( other.getNorthBoundary() > northLat )
        {
            northLat = other.getNorthBoundary();
        }
        
        if ( other.getSouthBoundary() < southLat )
        {
            southLat = other.getSouthBoundary();
        }
        
        if ( other.getEastBoundary() > eastLng )
        {
            eastLng = other.getEastBoundary();
        }
        
        if ( other.getWestBoundary() < westLng )
        {
            westLng = other.getWestBoundary();
        }
    }
    
    /**
     * Checks if a coordinate is within the current region
     * @param coordinate    coordinate to check
     * @return              true if the coordinate is within this region
     */
    public boolean isInRegion(GeodeticCoordinate coordinate)
    {
        // All bounds are inclusive, so points on an edge count as inside. The coordinate must not
        // be null.
        return ( (coordinate.getLatitude() <= northLat) 
                && (coordinate.getLatitude() >= southLat) 
                && (coordinate.getLongitude() <= eastLng) 
                && (coordinate.getLongitude() >= westLng) );
    }
    
    /**
     * Checks if this geo region is overlapping with another region.
     * Either region is considered to be within the other if any corner is within the other region.
     * @param other  another geo region
     * @return true if the regions overlap.
     */
    public boolean isOverlapping( GeoRegion other )
    {
        // A null region never overlaps.
        boolean ret = false;
        
        if ( other != null )
        {
            GeodeticCoordinate nw = new GeodeticCoordinate(other.northLat, other.westLng);
            GeodeticCoordinate se = new GeodeticCoordinate(other.southLat, other.eastLng);
            GeodeticCoordinate ne = new GeodeticCoordinate(other.northLat, other.eastLng);
            GeodeticCoordinate sw = new GeodeticCoordinate(other.southLat, other.westLng);
            
            // Corners of the other region are tested first. A touching edge counts as overlap
            // because the bounds are inclusive.
            if ( isInRegion(nw) || isInRegion(se) || isInRegion(ne) || isInRegion(sw) )
            {
                ret = true;
            }
            else
            {
                // If none of its corners fall inside, this region's corners are tested against the
                // other. That catches the case where this region lies inside the other one.
                nw = new GeodeticCoordinate(northLat, westLng);
                se = new GeodeticCoordinate(southLat, eastLng);
                ne = new GeodeticCoordinate(northLat, eastLng);
                sw = new GeodeticCoordinate(southLat, westLng);

                if ( other.isInRegion(nw) || other.isInRegion(se) || other.isInRegion(ne) || other.isInRegion(sw) )
                {
                    ret = true;
                }
                else
                {
                    // Regions crossing each other share a point built from one's latitude and the other's longitude.
                    GeodeticCoordinate a = new GeodeticCoordinate(other.northLat, westLng);
                    GeodeticCoordinate b = new GeodeticCoordinate(northLat, other.westLng);
                    ret = ( isInRegion(a) && other.isInRegion(a) ) || ( isInRegion(b) && other.isInRegion(b) );
                }
            }
        }
        
        return ret;
    }
    
    @Override
    public String toString()
    {
        // Lists only two corners; NE and SW follow from them.
        return "NW: (" + northLat + ", " + westLng + ") SE: (" + southLat + ", " + eastLng + ")";
    }
}
