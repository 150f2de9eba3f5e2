/*
 * Gives the app one shared TripManager, installed with setInstance, whose subclasses store trips,
 * thumbnails, media, points of interest and tracks. The base class keeps a registry of trip-change
 * observers keyed by trip id, where key -1 means every trip. Each notify method calls the
 * observers under -1 first and then those under the given trip id, dropping cleared weak
 * references and removing a key once its list is empty. An observer registered under both -1 and a
 * trip id is called twice for that trip.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.util.SparseArray;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class TripManager {
	private static TripManager instance;
	/**
	 * Observers are held through weak references, so registering does not keep an observer alive;
	 * a cleared reference is removed the next time its list is walked by a register or notify
	 * call.
	 */
	protected final SparseArray<ArrayList<WeakReference<TripChangeObserver>>> tripChangeObservers= new SparseArray<ArrayList<WeakReference<TripChangeObserver>>>();
	
	public static void setInstance(TripManager instance) {
		TripManager.instance = instance;
	}
	/**
	 * Returns null until setInstance has been called.
	 */
	public static TripManager getInstance() {
		return instance;
	}

	
	public abstract void saveThumbnail(final byte[] data, int dataLength, int imageWidth, int tripId);
	public abstract Trip  getFullTrip(int tripId);
	public abstract boolean exists(int tripId);
	public abstract InputStream getMedia(int tripId);
	
	public abstract void saveTrip(Trip trip);
	public abstract void deleteTrip(int tripId);
	public abstract int getTripLocalIdByServerId(int serverId);
	public abstract void setServerOwnerIdByTripId(int tripId, int serverId);
	public abstract int[] getTripIdsByFlags(int[][] flags);
	public abstract void removeGpsData(Trip trip);
	public abstract void removePOIFromTrip(PointOfInterest poi, Trip trip);
	public abstract void removeTrackFromTrip(Track track, Trip trip);

	
	public static interface TripChangeObserver{
		//observers registered with tripId -1 are notified about every trip.
		boolean isActivelyObservingTripChange(); //if false, this observer is skipped when notifying
		void notifyTripUpdate(int tripId, long nowMillis, boolean viaSync);
		void notifyTripDeletion(int tripId, boolean viaSync) ;
		void notifyTripRevisionChange(int tripId, int oldRevisionId);
			
	}
	    
	
	/**
	 * Adds the observer under tripId unless the same instance, compared by identity, is already
	 * there, so registering twice for trip 5 leaves one entry. A null observer is ignored. While
	 * scanning, cleared references before the match are pruned; the break leaves any after it for
	 * a later walk.
	 */
	public void registerTripChangeObserver(TripChangeObserver observer, int tripId){
		if(observer != null){
			ArrayList<WeakReference<TripChangeObserver>> observers = tripChangeObservers.get(tripId);
			if (observers!=null){
				boolean found=false;
				Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
				while (it.hasNext()){
					WeakReference<TripChangeObserver> observerRef= it.next();
					TripChangeObserver o= observerRef.get();
					if (o==null){
						it.remove();
					}
					else if(o==observer)
					{
						found=true;
						break;
					}
				}
				if (!found){ 
					observers.add(new WeakReference<TripChangeObserver>(observer));
				}
			}else
			{
				// There is no list for this key yet, or it was deleted when it emptied, so a fresh
				// one is started.
				observers=new ArrayList<WeakReference<TripChangeObserver>>();
				observers.add(new WeakReference<TripChangeObserver>(observer));
				tripChangeObservers.put(tripId, observers);
			}
		}
	}
	
	public void notifyTripUpdate(int tripId, long nowMillis, boolean viaSync){
		// Observers under -1 run before trip-specific ones, so the all-trips listeners always see
		// the event first.
		ArrayList<WeakReference<TripChangeObserver>> observers = tripChangeObservers.get(-1); //observers registered for all trips
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			// A callback must not register an observer under the key being walked, because adding
			// to the ArrayList during this iteration makes the iterator throw
			// ConcurrentModificationException.
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();
				if (o==null)
				{
					it.remove();
				}else {
					// An inactive observer stays registered and is only skipped, so it is notified
					// again once isActivelyObservingTripChange returns true.
					if (o.isActivelyObservingTripChange())
					o.notifyTripUpdate(tripId, nowMillis, viaSync);					
				}
			}

			// Deleting the emptied key keeps dead lists out of the map; the next registration for
			// it builds a new list.
			if (observers.isEmpty()){
				tripChangeObservers.delete(-1);
			}
		}
		
		observers = tripChangeObservers.get(tripId);
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();

				if (o==null){
					it.remove();
				}else {
					if (o.isActivelyObservingTripChange())
						o.notifyTripUpdate(tripId, nowMillis, viaSync);
				}
			}

			if (observers.isEmpty()){
				tripChangeObservers.delete(tripId);
			}
		}
	}

	public void notifyTripDeletion(int tripId, boolean viaSync){
		ArrayList<WeakReference<TripChangeObserver>> observers = tripChangeObservers.get(-1); //observers registered for all trips
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();
				if (o==null)
				{
					it.remove();
				}
				else {
					if (o.isActivelyObservingTripChange())
						o.notifyTripDeletion(tripId, viaSync);					
				}
			}

			if (observers.isEmpty()){
				tripChangeObservers.delete(-1);
			}
		}
	
		// Deletion does not remove this trip's observers; its list goes only when all of its
		// references have been cleared.
		observers = tripChangeObservers.get(tripId);
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();
				if (o==null){
					it.remove();
				}else {
					if (o.isActivelyObservingTripChange())
						o.notifyTripDeletion(tripId, viaSync);					
				}
			}

			if (observers.isEmpty()){
				tripChangeObservers.delete(tripId);
			}
		}
	}

	/**
	 * localId selects the trip-specific list, and oldServerId is handed on unchanged as the
	 * observers' second argument.
	 */
	public void notifyTripRevisionChange(int localId, int oldServerId){
		ArrayList<WeakReference<TripChangeObserver>> observers = tripChangeObservers.get(-1); //observers registered for all trips
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();
				if (o==null)
				{
					it.remove();
				}
				else {
					if (o.isActivelyObservingTripChange())
						o.notifyTripRevisionChange(localId, oldServerId);					
				}
			}

			if (observers.isEmpty()){
				tripChangeObservers.delete(-1);
			}
		}
		observers = tripChangeObservers.get(localId);
		if (observers!=null){	
			Iterator<WeakReference<TripChangeObserver>> it = observers.iterator();
			while (it.hasNext()){
				WeakReference<TripChangeObserver> observerRef= it.next();
				TripChangeObserver o= observerRef.get();
				if (o==null){
					it.remove();
				}else {
					if (o.isActivelyObservingTripChange())
						o.notifyTripRevisionChange(localId, oldServerId);
				}
			}

			if (observers.isEmpty()){
				tripChangeObservers.delete(localId);
			}
		}	
	}
}
