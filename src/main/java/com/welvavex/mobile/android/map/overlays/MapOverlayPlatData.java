/*
 * Shows markers read from pre-generated points files for the visible map tiles, folding crowded
 * quads into markers that stand for several points. onMapTilesChange keeps platMarkerTiles in step
 * with the tiles on screen, and loadMarkersAsync reads each new tile on a background thread and
 * then calls updateMarkers, which flattens every tile's markers into mItemList and calls populate.
 * Per tile, retrievePlatMarkersForTile looks up the quadkey in each covering points file, and
 * addTilesBySubQuadOfTile walks sub-quads under per-level marker limits. Taps are projected to
 * screen pixels and passed to an OnMarkerTappedListener. tappedPlatMarker and
 * drilledDownSingleMarker let a single point chosen from a tapped group stay drawn beside that
 * group on the next load.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapTile;
import com.welvavex.mobile.android.map.TileItems;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.util.platlib.LookupPointListResult;
import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.util.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayPlatData extends MyItemizedIconOverlay {
	public interface OnMarkerTappedListener {
        public void onPOITapped(PlatMarker marker, int left, int bottom, MyOverlayItem item);
	}
	
	/**
	 * Limits per quad level: up to 4 separate markers at level 0 and 2 at level 1, while a 0 means
	 * every marker at that level is listed separately.
	 */
	private static final int[] DEFAULT_LIMIT_MARKERS_PER_QUAD = {
		4,
		2,
		0
	};
	/**
	 * Shared by the synchronized methods and the loader threads; a loader keeps its results only
	 * for tiles still in this list.
	 */
	private final ArrayList<TileItems<PlatMarker>> platMarkerTiles = new ArrayList<TileItems<PlatMarker>>();
	private OnMarkerTappedListener onMarkerTappedListener;
	private Drawable platMarkerMultipleDrawable;
	/**
	 * Set on each tap and read during the sub-quad walk.
	 */
	private PlatMarker tappedPlatMarker;
    /**
     * Re-added by the sub-quad walk beside the group marker whose first reference matches the
     * tapped group.
     */
    private PlatMarker drilledDownSingleMarker;
	private MapView mapView;
	
	/**
	 * The single-plat drawable is the default marker that every single PlatMarker receives through
	 * getDefaultMarker(0).
	 */
	public MapOverlayPlatData(Context context, WelvavexMapView mapView, OutdoorsApplication app) {
		super(new ArrayList<MyOverlayItem>(), context.getResources().getDrawable(R.drawable.marker_plat_single), null, context);
		platMarkerMultipleDrawable = context.getResources().getDrawable(R.drawable.marker_plat_multiple);

		mOnItemGestureListener = new MarkerGestureListener();
		
		this.mapView = mapView;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics (dm);
	}

	public Drawable getSingleMarkerDrawable() {
		return super.getDefaultMarker(0);
	}

	public void setOnPOITappedListener(OnMarkerTappedListener onMarkerTappedListener) {
		this.onMarkerTappedListener = onMarkerTappedListener;
	}

    /**
     * With a listener set, the tap callback fires at once. Its position is offset by the
     * projection's screen rectangle rather than the scroll and is not rotated. The item passed is
     * a new wrapper that is not in mItemList.
     */
    public void setDrilledDownSingleMarker(PlatMarker drilledDownSingleMarker) {
        this.drilledDownSingleMarker = drilledDownSingleMarker;
        if (onMarkerTappedListener != null) {
            GeoPoint point = new GeoPoint(drilledDownSingleMarker.getLatitude(), drilledDownSingleMarker.getLongitude());
            Point mapCoords = new Point();
            mapView.getProjection().toPixels(point, mapCoords);

            int left = mapView.getLeft() + mapCoords.x - mapView.getProjection().getScreenRect().left;
            int top = mapView.getTop() + mapCoords.y - mapView.getProjection().getScreenRect().top -
                    drilledDownSingleMarker.getIcon().getIntrinsicHeight() + 10;
            MyOverlayItem item = new OverlayItemPlatMarker(drilledDownSingleMarker);
            onMarkerTappedListener.onPOITapped(drilledDownSingleMarker, left, top, item);
        }
    }

    public void clearDrilledDownSingleMarker() {
        drilledDownSingleMarker = null;
    }

    /**
     * Every tile is emptied and marked uninflated so the loader reads it again. The loader gets a
     * copy of the list, and the flag starts true so the items are rebuilt even when nothing is
     * found.
     */
    public synchronized void refresh() {
        for (TileItems<PlatMarker> platMarkers : platMarkerTiles) {
            platMarkers.clearItems();
            platMarkers.setInflated(false);
        }
        // Update marker will be done on a different thread
        loadMarkersAsync(new ArrayList<TileItems<PlatMarker>>(platMarkerTiles), new AtomicBoolean(true));
    }

	/**
	 * Any drilled-down marker is dropped on each tile change. With tilesUpdate every tile is
	 * discarded; otherwise tiles are removed by tilesRetained. Each index then becomes a new empty
	 * tile, and only those are loaded. Example: three tiles, retained [true,false,true] and no new
	 * indices removes the middle tile. The loader gets an empty list, but the flag is true, so
	 * updateMarkers still rebuilds without that tile's markers.
	 */
	public synchronized void onMapTilesChange(ArrayList<Long> tilesIndices, ArrayList<Boolean> tilesRetained, boolean tilesUpdate) {
        if (drilledDownSingleMarker != null) {
            drilledDownSingleMarker = null;
        }

        int tileIndex = 0;
		boolean needsUpdateMarkers = false;

		if(tilesUpdate){
			platMarkerTiles.clear();
			needsUpdateMarkers = true;
		}
		else {
			Iterator<TileItems<PlatMarker>> iterator = platMarkerTiles.iterator();
			while (iterator.hasNext()) {
				iterator.next();
				boolean add = true;
				// tilesRetained is read by the position each tile had before removal, since the
				// counter advances for every visited tile. An empty list keeps all tiles, and a
				// false entry drops that tile.
				if(!tilesRetained.isEmpty() && !tilesRetained.get(tileIndex)){
					add = false;
				}
				if(!add){
					iterator.remove();
					needsUpdateMarkers = true;
				}
				tileIndex++;
			}
		}
		
		ArrayList<TileItems<PlatMarker>> newPlatMarkerTiles = new ArrayList<TileItems<PlatMarker>>(tilesIndices.size());

        for ( int i=0, max = tilesIndices.size(); i < max; i++ ) {
			MapTile tile = new MapTile(tilesIndices.get(i));
			TileItems<PlatMarker> tileItem = new TileItems<PlatMarker>(tile);	
			newPlatMarkerTiles.add(tileItem);
			needsUpdateMarkers = true; 
		}

		platMarkerTiles.addAll(newPlatMarkerTiles);
		loadMarkersAsync(newPlatMarkerTiles, new AtomicBoolean(needsUpdateMarkers));
	}
	
	/**
	 * A new thread starts per call. A tile's markers are kept only if it is still listed and
	 * something was found. updateMarkers is synchronized, and the redraw is posted because this
	 * runs off the UI thread.
	 */
	private void loadMarkersAsync(final ArrayList<TileItems<PlatMarker>> newPlatMarkerTiles, final AtomicBoolean needsUpdateMarkers) {
		// Loading markers on a different thread because it may take some time to load
		new Thread() {
			@Override
			public void run() {
				// Reading the native points files off the UI thread in case it lags
				for (TileItems<PlatMarker> markerTile : newPlatMarkerTiles){
					if (!markerTile.isInflated()) {
						//This is to prevent inflating the same tile in multiple overlapping threads 
						markerTile.setInflated(true);
						
						MapTile tile = markerTile.getMapTile();
						
						ArrayList<PlatMarker> markers = new ArrayList<PlatMarker>();
						retrievePlatMarkersForTile(tile, markers);
						
						if (platMarkerTiles.contains(markerTile) && !markers.isEmpty()){
							markerTile.addAllItems(markers);
							if (!needsUpdateMarkers.get()) {
								needsUpdateMarkers.set(true);
							}
						}
					}
				}
				if (needsUpdateMarkers.get()) {
					updateMarkers();
					if (mapView != null) {
						mapView.postInvalidate();
					}
				}
			}
		}.start();
	}
	
	
	/**
	 * Rebuilds the overlay list from the loaded tiles.
	 */
	public synchronized void updateMarkers() {
		// Every marker of every tile becomes one item with a centred hotspot. An empty tile list
		// still calls populate so old markers vanish.
		mItemList.clear();

		if (platMarkerTiles.isEmpty()){
			populate();
			return;
		}
		
		for (TileItems<PlatMarker> platMarkersTile : platMarkerTiles) {
			for (PlatMarker platMarker : platMarkersTile.getItems()) {
				MyOverlayItem overlay = new OverlayItemPlatMarker(platMarker);
				overlay.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				mItemList.add(overlay);
			}
		}
		
		populate ();
	}

	/**
	 * This method loads all the plat markers for the specified tile.
	 */
	private void retrievePlatMarkersForTile(MapTile tile, ArrayList<PlatMarker> resultMarkers) {
		// The quadkey comes from the tile's x, y and zoom; every points file covering it is
		// searched, and a null lookup means that file has no points there.
		String quadKey = TileSystem.TileXYToQuadKey(tile.x, tile.y, tile.zoomLevel);
		DigitalMapBundlesManager digitalMapBundlesManager = DigitalMapBundlesManager.getInstance();
		for (PreGeneratedPointsFile pointsFile : digitalMapBundlesManager.getPointsFilesForQuadkey(quadKey, 0)) {
			LookupPointListResult result = pointsFile.lookupPointListForQuadKey(quadKey);
			if (result != null){
				// The file header's limits replace the defaults. If the last header value is
				// nonzero, a 0 is appended so the deepest level lists everything. Example: header
				// {5,3} becomes {5,3,0}, and {6,0} is used as is.
				int[] limitMarkers = DEFAULT_LIMIT_MARKERS_PER_QUAD;
				int[] limitOfMarkersPerQuad = pointsFile.getHeaderInfo().limitOfMarkersPerQuad;
				if (limitOfMarkersPerQuad != null){
					if (limitOfMarkersPerQuad[limitOfMarkersPerQuad.length - 1] != 0){
						limitMarkers = new int[limitOfMarkersPerQuad.length + 1];
						limitMarkers[limitMarkers.length - 1] = 0; //last element should be 0
						// Use the values for the existing levels in the points file
						for (int i = 0; i < limitOfMarkersPerQuad.length; i++){
							limitMarkers[i] = limitOfMarkersPerQuad[i];
						}
					}
					else {
						limitMarkers = limitOfMarkersPerQuad;
					}
				}

				// The walk starts at level 0 with the tile's own quad.
				addTilesBySubQuadOfTile(pointsFile, tile, limitMarkers, 0, result, resultMarkers);
			}
		}
	}
	
	/**
	 * This method loads all child plat markers recursively based on the specified level of the parent quad.
	 * It depends on the method pointsFile.nextQuadLevelAfter().
	 */
	private void addTilesBySubQuadOfTile (PreGeneratedPointsFile pointsFile, MapTile tile, int[] limitOfMarkersPerQuad, int level, 
			LookupPointListResult result, ArrayList<PlatMarker> markersTileResult) {
		
		// Markers are listed separately when there are no limits, the level's limit is 0, or the
		// count fits. They are unpacked by following nextMarkerRef from firstMarkerReference,
		// which changes the passed result. Example: limits {4,2,0} with 3 markers at level 0 gives
		// 3 single markers.
		if (limitOfMarkersPerQuad == null || limitOfMarkersPerQuad[level] == 0 || result.numberOfMarkers <= limitOfMarkersPerQuad[level]) {
			for (int i = 0; i < result.numberOfMarkers; i++) {
				NameValueMarkerAttributes markerAttr = pointsFile.unpackNameValueLayerMarker(result.firstMarkerReference);
				result.firstMarkerReference = markerAttr.nextMarkerRef;

				PlatMarker platMarker = new PlatMarker(markerAttr, super.getDefaultMarker(0));
				platMarker.setOwningPointsFile(pointsFile);

				markersTileResult.add(platMarker);
			}
		}
		else {
	    	  LookupPointListResult[] subQuadResults = pointsFile.nextQuadLevelAfter(result);
	    	  
	    	  // When the quad cannot be split, a null limit array forces all its markers to be
	    	  // listed.
	    	  if (subQuadResults == null) {
        		// load minimum markers
	    		  addTilesBySubQuadOfTile(pointsFile, tile, null, level, result, markersTileResult);
	    	  }
	    	  else {	    	  
	    		  // Sub-quads are judged one level deeper. A sub-quad holding one marker is
	    		  // listed. It is split further only when this level and the next both have
	    		  // nonzero limits; otherwise it becomes one group marker at its first marker's
	    		  // position, carrying the count. Example with {4,2,0}: 10 markers at level 0
	    		  // exceed 4, and a sub-quad of 5 at level 1 sees limit[2]=0, so it becomes one
	    		  // group of 5.
	    		  level++;
	    		  for (int i = 0; i < 4; i++) {
	        		  if (subQuadResults[i].numberOfMarkers != 0) {
	        			  if (subQuadResults[i].numberOfMarkers == 1) {
	        				  addTilesBySubQuadOfTile(pointsFile, tile, null, level, subQuadResults[i], markersTileResult);
	        			  }
	                      else if (limitOfMarkersPerQuad[level] > 0 && limitOfMarkersPerQuad[level + 1] > 0) {
	        				  addTilesBySubQuadOfTile(pointsFile, tile, limitOfMarkersPerQuad, level, subQuadResults[i], markersTileResult);
	        			  }
	        			  else {
	        				  // Keeps the chosen single marker drawn after a reload, next to the
	        				  // group it came from.
	        				  if(drilledDownSingleMarker != null && tappedPlatMarker instanceof MultiplePlatMarker){
	        					  if(((MultiplePlatMarker)tappedPlatMarker).getFirstMarkerRef()  == subQuadResults[i].firstMarkerReference){
	        						  markersTileResult.add(drilledDownSingleMarker);  
	        					  }
	        				  }
	        				  NameValueMarkerAttributes markerAttr = pointsFile.unpackNameValueLayerMarker(subQuadResults[i].firstMarkerReference);
							  PlatMarker platMarker = new PlatMarker(markerAttr, super.getDefaultMarker(0));
							  MultiplePlatMarker multipleMarker = new MultiplePlatMarker(platMarkerMultipleDrawable,
									  subQuadResults[i].firstMarkerReference, subQuadResults[i].numberOfMarkers,
									  platMarker.getLatitude(), platMarker.getLongitude());
							  multipleMarker.setOwningPointsFile(pointsFile);

							  markersTileResult.add(multipleMarker);
	        			  }
	        		  }
	        	  }
	    	  }
		}
	}
	
    protected class MarkerGestureListener implements MyItemizedIconOverlay.MyOnItemGestureListener<OverlayItemPlatMarker>{
    	private Point mapCoords = new Point();

        @Override
        public boolean onItemSingleTapUp(int index, OverlayItemPlatMarker myOverlayItem) {
            if(MapOverlayPlatData.this.onMarkerTappedListener == null){
                return false;
            }

            PlatMarker platMarker = myOverlayItem.getPlatMarker();
            MapOverlayPlatData.this.tappedPlatMarker = platMarker;
            GeoPoint point = new GeoPoint(tappedPlatMarker.getLatitude(), tappedPlatMarker.getLongitude());

            org.osmdroid.views.Projection projection = MapOverlayPlatData.this.mapView.getProjection();
            projection.toPixels(point, mapCoords);
            projection.rotateAndScalePoint(mapCoords.x, mapCoords.y, mapCoords);

            int left = MapOverlayPlatData.this.mapView.getLeft() + mapCoords.x - MapOverlayPlatData.this.mapView.getScrollX();
            int top = MapOverlayPlatData.this.mapView.getTop() + mapCoords.y - MapOverlayPlatData.this.mapView.getScrollY() -
            		MapOverlayPlatData.this.tappedPlatMarker.getIcon().getIntrinsicHeight() + 10;
            
            MapOverlayPlatData.this.onMarkerTappedListener.onPOITapped(MapOverlayPlatData.this.tappedPlatMarker, left, top, myOverlayItem);
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, OverlayItemPlatMarker myOverlayItem) {
            return false;
        }

        @Override
        public boolean onItemTouchDown(int index, OverlayItemPlatMarker item) {
            return false;
        }
    }
	
    /**
     * Wraps a PlatMarker as an item at its latitude and longitude, with the marker's icon and a
     * null title and snippet.
     */
    protected class OverlayItemPlatMarker extends MyOverlayItem {
        private PlatMarker platMarker;

        private OverlayItemPlatMarker(PlatMarker platMarker) {
            super(null, null, new GeoPoint(platMarker.getLatitude(), platMarker.getLongitude()));
            mMarker = platMarker.getIcon();
            this.platMarker = platMarker;
        }

        private PlatMarker getPlatMarker() {
            return platMarker;
        }
    }
}
