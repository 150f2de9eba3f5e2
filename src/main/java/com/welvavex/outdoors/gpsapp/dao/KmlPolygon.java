/*
 * Stores one polygon as an outer ring plus a list of inner rings of geodetic coordinates, filled
 * by KmlPlace's parser. The getters return the live lists, so callers append to them directly.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import java.util.ArrayList;

public class KmlPolygon {

	private ArrayList<GeodeticCoordinate> outerBoundary = new ArrayList<GeodeticCoordinate>();
	private ArrayList<ArrayList<GeodeticCoordinate>> innerBoundaries = new ArrayList<ArrayList<GeodeticCoordinate>>();
	
	public ArrayList<GeodeticCoordinate> getOuterBoundary() {
		return outerBoundary;
	}

	public void setOuterBoundary(ArrayList<GeodeticCoordinate> outerBoundary) {
		this.outerBoundary = outerBoundary;
	}

	public void addOuterBoundaryCoordinate(GeodeticCoordinate cord) {
		this.outerBoundary.add(cord);
	}

	public ArrayList<ArrayList<GeodeticCoordinate>> getInnerBoundaries() {
		return innerBoundaries;
	}

	public void addInnerBoundary(ArrayList<GeodeticCoordinate> innerBoundary) {
		this.innerBoundaries.add(innerBoundary);
	}
	
	public void addNewInnerBoundary() {
		this.innerBoundaries.add(new ArrayList<GeodeticCoordinate>());
	}

	/**
	 * Returns null when no inner ring has been added yet.
	 */
	public ArrayList<GeodeticCoordinate> getLastInnerBoundary() {
		ArrayList<GeodeticCoordinate> coordsList = null;
		int lastIndex = innerBoundaries.size() - 1;
		if(lastIndex >= 0) {
			coordsList = innerBoundaries.get(lastIndex);
		}
		return coordsList;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("KmlPolygon [outerCoordinates= ").append(outerBoundary).append("]");
		for (ArrayList<GeodeticCoordinate> ic : innerBoundaries) {
			str.append("\n[innerCoordinates= ").append(ic).append("]");
		}
		return str.toString();
	}
	
	/**
	 * Uses only the outer ring. It starts with a single-point region at the first coordinate and
	 * expands it to cover each later point, so points (40, -105) and (41, -104) give a region
	 * spanning both. An empty ring returns null.
	 */
	public GeoRegion getExtents(){
		GeoRegion bounds = null;
		for(GeodeticCoordinate g : outerBoundary){
			if(bounds==null)
				bounds = new GeoRegion(g.getLatitude(),g.getLatitude(),g.getLongitude(),g.getLongitude());
			else
				bounds.expand(new GeoRegion(g.getLatitude(),g.getLatitude(),g.getLongitude(),g.getLongitude()));
		}
		return bounds;
	}
}
