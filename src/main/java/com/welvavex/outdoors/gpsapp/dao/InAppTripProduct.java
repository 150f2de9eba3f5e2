/*
 * Extends an in-app product with trip data. It classifies product type strings as trips, trip
 * packs or Backpacker entries, and replaces the attached Trip while holding that trip's write
 * lock. It also assembles a product from a header object followed by a run of tagged child
 * objects.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

public class InAppTripProduct extends InAppProduct {
	
	public static final String SORT_MOST_RECENT = "MostRecent";
	public static final String SORT_MOST_POPULAR = "MostPopular";
	public static final String SORT_RECENT_POPULAR = "RecentMostPopular";
	
	private Trip trip;
	
	/**
	 * Matches the four names exactly and case-sensitively; a null type gives false because equals
	 * is called on the literals.
	 */
	public static boolean isTrip(String productType){
		if("PremiumTrip".equals(productType) ||
			"FeaturedPremiumTrip".equals(productType) ||
			"BackpackerMagazinePremiumTrip".equals(productType) ||
			"BackpackerMagazineFeaturedPremiumTrip".equals(productType)){
			return true;
		}
		return false;
	}
	
	public Trip getTrip() {
		return trip;
	}

	/**
	 * Takes the write lock of the trip being replaced, so the swap waits for whoever holds that
	 * lock. The unlock goes through temp because trip already points to the new object by then.
	 */
	public void setTrip(Trip t) {
		if(trip!=null){
			Trip temp = null;
			trip.writeLock();
			try {
				temp = trip;
				trip = t;
			} finally {
				temp.writeUnlock();
			}
		}else{
			trip = t;
		}
	}
	
	/**
	 * Case-insensitive match on three pack names; a null type gives false.
	 */
	public boolean isTripPack(){
		return productType!=null && 
			(productType.equalsIgnoreCase("PremiumTripPack") || 
					productType.equalsIgnoreCase("BackpackerMagazineTripPack") ||
					productType.equalsIgnoreCase("BackpackerMagazineFeaturedTripPack"));
	}
	
	public boolean isBackpacker(){
		return productType!=null && 
				(productType.equalsIgnoreCase("BackpackerMagazinePremiumTrip") ||
						productType.equalsIgnoreCase("BackpackerMagazineTripPack") ||
						productType.equalsIgnoreCase("BackpackerMagazineFeaturedTripPack"));
	}
	
	/**
	 * The header object carries only the child count. The loop then peeks at each type byte:
	 * product and trip records have their type byte consumed before their body is read, and
	 * unknown types are skipped. The first known type of any other kind ends the loop without
	 * being consumed, leaving it for the caller. For example, the sequence product, trip, then
	 * another known type fills the product, sets its trip and stops.
	 */
	public static InAppTripProduct deserialize(ObjectInputStream data) throws IOException {
		InAppTripProduct p = new InAppTripProduct();
		boolean doneReading = false;
		int childCount = 0;
		data.startReadingObject();
		if (data.nextFieldPresent()) {
			childCount = data.readInt();
			p.setChildCount(childCount);
		}
		data.doneReadingObject();

		while (!doneReading) {
			int type = data.peek();
			if (type == Serialization.TYPE_INAPP_PRODUCT) {
				data.read();
				deserialize(data, p);
				
			} else if (type == Serialization.TYPE_TRIP) {
				data.read();
				p.setTrip(Trip.deserialize(data, true, false));
				
			} else if (!Serialization.isKnownType(type)) {
				data.skipObject();
			} else {
				doneReading = true;
			}
		}
		return p;
	}
}
