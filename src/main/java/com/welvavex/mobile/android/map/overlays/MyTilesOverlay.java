package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.map.WelvavexMapView;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 *  Overload of TilesOverlay that provides map overlay alpha setting and tile notification 
 *  functionality.
 *
 */
public class MyTilesOverlay extends TilesOverlay
{
	/**
	 * The alpha value with which to render this overlay
	 */
	private int mAlpha = 255;

	/**
	 * True if this is the 'primary' overlay, false otherwise.
	 * Used for tile notification.
	 */
    private boolean primary = false;
    
    /**
     * True if all tiles should be requested on the screen, false otherwise
     */
    private boolean allDisplayedTilesRequested = false;

    /**
     * The looper that draws this overlay's tiles (osmdroid's own is private), and the map view
     * it last drew on, which finaliseLoop notifies.
     */
    private final MyOverlayTileLooper mTileLooper;
    private MapView mMapView;

	@Override
	public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
		mMapView = mapView;
		super.draw(c, mapView, shadow);
	}

	@Override
	public void drawTiles(final Canvas c, final Projection projection, final double zoomLevel, final RectL viewPort) {
		setProjection(projection);
		mTileLooper.loop(zoomLevel, viewPort, c);
	}

	/**
	 * Sets the alpha value with which to render this overlay.
	 */
	public void setAlpha(int alpha) {
		// Applied to each tile drawable as it is drawn, in the 0–255 drawable alpha range.
		mAlpha = alpha;
	}

	 /**
	  * {@inheritDoc}
	  */
	@Override
	protected void onTileReadyToDraw(final Canvas c, final Drawable currentMapTile, final Rect tileRect) {
		if (currentMapTile != null)
			currentMapTile.setAlpha(mAlpha);
		super.onTileReadyToDraw(c, currentMapTile, tileRect);
	}
	
	/**
	 * Flags that all tiles on screen should be requested.
	 *
	 */
	public void requestAllTilesOnScreen()
	{
		// The next pass of a primary overlay clears its tile history, so every visible tile is
		// reported as new. The flag is then cleared.
		this.allDisplayedTilesRequested = true;
	}
	
	/**
	 * Constructs an instance of this class.
	 * @param tileProvider the provider used to obtain map tiles
	 * @param ctx the applications context
	 * @param primary Passing true enables the 'primary' behaviour, that is,
	 * upon map tile change the map view is notified of the newly displayed map tiles
	 * and of which previously displayed map tiles have kept their visibility state.
	 */
	public MyTilesOverlay(MapTileProviderBase tileProvider, final Context ctx, final boolean primary)
	{
		super(tileProvider, ctx);
		// Only a primary overlay tracks tiles and notifies the map view. Otherwise it only draws.
		this.primary = primary;
		// Replace overlay looper
		mTileLooper = new MyOverlayTileLooper();
	}
	
	public MyTilesOverlay(final MapTileProviderBase tileProvider, final Context ctx, 
			final boolean useDataConnection,
			final boolean downloadFinishedListenerProviderIsDirty)
	{
		// This constructor leaves primary false, so it never sends tile notifications.
		super(tileProvider, ctx, useDataConnection, downloadFinishedListenerProviderIsDirty);
		// Replace overlay looper
		mTileLooper = new MyOverlayTileLooper();

	}
	 
	/**
	 * Overridden implementation of OverlayTileLooper.
	 *
	 * Added functionality around notification allowing client to determine which map tiles should still be displayed.
	 */
	protected class MyOverlayTileLooper extends OverlayTileLooper
	{
		
		/**
		 * List of new tiles encountered.
		 */
		final ArrayList<Long> newTiles = new ArrayList<Long>();
		
		/**
		 * A list of tiles that are no longer visible on map.
		 */
		final ArrayList<Long> oldTiles = new ArrayList<Long>();
		
		/**
		 * A list of the last known displayed tiles.
		 */
		final ArrayList<Long> lastDisplayedTiles = new ArrayList<Long>();
		
		/**
		 * A list of the tiles which have retained their visibility state.
		 */
		final ArrayList<Boolean> tilesRetainedStateArray = new ArrayList<Boolean>();
		
	      /**
	       * Constructs an instance of this class that repeats tiles horizontally and
	       * vertically, as the map view does (WelvavexMapView turns both repetitions on)
	       * @see OverlayTileLooper
	       */
		public MyOverlayTileLooper()
		{
	    	  super(true, true);
		}
		
	      /**
	       * Constructs and instance of this class
	       * @param useDataConnection passed to the base OverlayTileLooper
	       * @param downloadFinishedListenerProviderIsDirty passed to the base OverlayTileLooper
	       * 
	       * @see OverlayTileLooper
	       */
		public MyOverlayTileLooper(boolean useDataConnection,
				                 boolean downloadFinishedListenerProviderIsDirty) 
		{
			super(useDataConnection, downloadFinishedListenerProviderIsDirty);
		}
		
	      /**
	       * Overridden to reset details associated with tile notification.
	       */
		@Override
		public void initialiseLoop() {
	         super.initialiseLoop();
	         
	         // At the start of each pass, tilesRetainedStateArray holds one false per entry of
	         // lastDisplayedTiles, in the same order.
	         if(primary)
	         {
	        	 // Reset Lists which are used to track map tile display
	        	 
	        	  newTiles.clear();
	        	  
	        	  oldTiles.clear();
	        	  
	        	  tilesRetainedStateArray.clear();
	        	  
	        	  if(allDisplayedTilesRequested)
	        	  {
	        		  // With the history cleared, every tile handled in this pass counts as new.
	        		  lastDisplayedTiles.clear();
	        	  }
		         
		         int displayedTileArraySize = lastDisplayedTiles.size();
		         tilesRetainedStateArray.ensureCapacity(displayedTileArraySize);
		         
		         for(int i = 0; i < displayedTileArraySize; i++)
		         {
					 tilesRetainedStateArray.add(false);
				 }
	         }
		}

        @Override
        public void handleTile(final long pMapTileIndex, final int pX, final int pY) {

            // indexOf is a linear search, so each tile costs one scan of the last displayed list.
            if(primary)
            {
            	//Attempt to locate details related to the current tile being handled within
            	//the last known displayed list of tiles.
            	int tileIndex = this.lastDisplayedTiles.indexOf(pMapTileIndex);
            	
            	/*
            	 * If the current tile being handled is in the 'displayed' list, this indicates
            	 * the tile has retained its visibility state given it is should still be displayed.
            	 * Otherwise, the tile should be added to the newly encountered tile list.
            	 */
            	if(tileIndex >= 0)
            	{
            		//This is where the map tile on screen has retained it visible state
            		
            		//flag the visible state of the current tile
            		this.tilesRetainedStateArray.set(tileIndex,true);
            	}
            	else
            	{
            		//The current tile is a newly encountered tile which was not previously displayed
            		//and should be added to the newly encountered list.
            		newTiles.add(pMapTileIndex);
            	}
            }
            
    	      
    		  // The bookkeeping above runs before the base class handles the tile.
    		  super.handleTile(pMapTileIndex, pX, pY);
        }
		
	      /**
	       * Overridden to determine whether last known map tile display has changed.
	       */
		@Override
		public void finaliseLoop() {
			
	         super.finaliseLoop();
	         
	         if(primary)
	         {
	        	 boolean tilesChanged = false;
	        	 
	        	 // Move tiles which have not retained their visibility state to the old tile list
	        	 Iterator<Long> iterator = lastDisplayedTiles.iterator();
	        	 int index = 0;
	        	 while(iterator.hasNext())
	        	 {
	        		 long tile = iterator.next();
	        		 // index follows the order of the list as it was at the start of the pass, not
	        		 // after removals. For example, [A,B,C] with flags [t,f,t] removes B and
	        		 // leaves [A,C].
	        		 if(tilesRetainedStateArray.get(index) == false)
	        		 {
	        			 oldTiles.add(tile);
	        			 iterator.remove();
	        			 tilesChanged = true;
	        		 }
	        		 index++;
	        	 }
	        	 
	        	 if(newTiles.isEmpty() == false)
	        	 {
	        		 // New tiles are appended after the retained ones. From here on, the retained
	        		 // flags still refer to the list from the start of the pass.
	        		 lastDisplayedTiles.addAll(newTiles);
	        		 tilesChanged = true;
	        	 }
	        	 
	        	 // Notification casts the map view to WelvavexMapView, so a primary overlay needs
	        	 // one.
	        	 if(tilesChanged || allDisplayedTilesRequested == true)
		         {
	        		 // The request flag is copied and cleared before notifying, so one request
	        		 // produces one full report.
	        		 boolean bAllDisplayedTilesRequested = allDisplayedTilesRequested; 
	        		 allDisplayedTilesRequested = false;
	        		 // We must notify client
		        	 ((WelvavexMapView)mMapView).onMapTilesChange(newTiles, tilesRetainedStateArray,bAllDisplayedTilesRequested);
		         }
			}
         }
	}
}
