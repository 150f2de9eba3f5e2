package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;


import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Holds one POI that the user drags across the map. The item is only created on the first drag.
 */
public class MapOverlayDraggablePOI extends MyItemizedIconOverlay<MyOverlayItem> {


	private DraggablePOIListenner mDraggableListenner;
		
	private MyOverlayItem mPOI;
	private static final float DRAG_THRESHOLD = 10;
	private PointF lastTouchCoords;

	/** Constructor
	 * @param context
	 * @param poiActionListener
	 * @param icon
	 */
	public MapOverlayDraggablePOI(Context context, DraggablePOIListenner poiActionListener, Drawable icon) {
		super(new ArrayList<MyOverlayItem>(), icon, null, context);
		mDraggableListenner = poiActionListener; 
		lastTouchCoords = new PointF();
	}
	
	public MyOverlayItem getPOI() {
		return mPOI;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		
	    switch (event.getAction())  {
	      case MotionEvent.ACTION_UP: {
	    	
	    	// A release more than 10 pixels from the press on either axis counts as a drag. The
	    	// POI is placed half a marker height above the finger.
	    	if(Math.abs(event.getX() - lastTouchCoords.x) > DRAG_THRESHOLD || Math.abs(event.getY() - lastTouchCoords.y) > DRAG_THRESHOLD)  {
	    	
	    		int markerHeight = mPOI.getDrawable().getIntrinsicHeight();
	    		GeoPoint eventGeoPoint = (GeoPoint) mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY() - markerHeight/2);
	    		mPOI.moveTo(eventGeoPoint);
		      
	    		mDraggableListenner.onActionUp((GeoPoint) mPOI.getPoint());
	    	}
	    	else {
				// a tap reports the map center
				Projection tProjection = mapView.getProjection();
				
				// A tap does not move the POI; it reports the geographic point under the screen
				// centre.
				Rect MapRect = new Rect();
				MapRect.set(tProjection.getScreenRect());
				
				GeoPoint centerPoint = (GeoPoint) tProjection.fromPixels(MapRect.centerX(), MapRect.centerY());
				
				mapView.invalidate();

				mDraggableListenner.onActionUp(centerPoint);
	    		
	    	}

	    } break;
	    case MotionEvent.ACTION_DOWN:  {
	       // The press position stays the reference for the threshold until the next press; moves
	       // do not update it.
	       lastTouchCoords.set(event.getX(), event.getY());
	    } break;
	    
	    
	    case MotionEvent.ACTION_MOVE: {

	      //if they have moved their finger more than DRAG_THRESHOLD from their last touch coords  
	      if(Math.abs(event.getX() - lastTouchCoords.x) > DRAG_THRESHOLD || Math.abs(event.getY() - lastTouchCoords.y) > DRAG_THRESHOLD)  {
	        
	        // The first drag creates the item at the bottom right screen corner; it is moved under
	        // the finger right after.
	        if(mPOI == null)  {
	          //we've never selected a marker before!
	        	
	        	Point screenPos = new Point(mapView.getWidth(), mapView.getHeight());	
	        	
	        	GeoPoint screenGeoPt = (GeoPoint) mapView.getProjection().fromPixels(screenPos.x,screenPos.y);
		          
	        	mPOI = new MyOverlayItem("draggablePOI", null, screenGeoPt);
	        	mPOI.setMarker(mDefaultMarker);
	        	mPOI.setMarkerHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
	          
	        	//adding our "dragged" marker as a new item to the list of map overlays	
	        	mItemList.add(mPOI);
	          populate();
	        }
	        //if we have a currently selected marker ... drag it! :D
	        
	        int markerHeight = mPOI.getDrawable().getIntrinsicHeight();
	        // While dragging, the top-centred marker sits a full marker height above the finger so
	        // it stays visible.
	        GeoPoint eventGeoPoint = (GeoPoint) mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY() - markerHeight);
	        mPOI.moveTo(eventGeoPoint);
	        mapView.invalidate();
	      }     
	    } break;
	    }
	  
	    //indicate that we have handled this event
	    return true;
	}

	public interface DraggablePOIListenner {
		/** The finger has been lifted.
		 * @param point the chosen location.
		 */
		public void onActionUp(GeoPoint point);
	}
}
