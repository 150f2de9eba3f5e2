/*
 * Shows a trip's points of interest as markers on an osmdroid map, picking each icon from the
 * point's media type, guided mode and precision mode, and hiding points the user has turned off in
 * preferences. setTrip swaps the trip under the old trip's write lock and calls updatePOIs, which
 * rebuilds mItemList under the new trip's read lock and then calls populate. Single taps go
 * through MarkerGestureListener, which turns the point's position into screen pixels and passes
 * it, with the trip, to an OnPOITappedListener. As a trip-update listener it rebuilds when its own
 * trip changes or the id is -1, and drops the trip when that trip is deleted.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapOverlayPOI extends MyItemizedIconOverlay<MyOverlayItem> implements WelvavexMapView.TripUpdatedListener {
    protected Trip trip;
    protected Context mContext;
    protected SharedPreferences mPrefs;
    protected MapView mapView;
    /**
     * Selects the guide icon set and is stamped on every drawn POI in updatePOIs.
     */
    private boolean isGuidedTrip = false;
    /**
     * Last POI tapped, written by MarkerGestureListener before the listener is called.
     */
    private PointOfInterest popupPOI;
    private OnPOITappedListener onPOITappedListener;
    /**
     * Scratch point reused by every tap so projection does not allocate.
     */
    private Point mapCoords = new Point();

	protected Drawable audioIcon,
			photoIcon,
			videoIcon, 
			waypointIcon, 
			draggableIcon, 
			trophyPhotoIcon,
			leapAudioIcon,
			leapPhotoIcon,
			leapVideoIcon,
			leapWaypointIcon;


	/**
	 * Loads no icons and leaves isGuidedTrip false; the icon fields are filled only by
	 * initPOIIcons, and updatePOIs reads them when it builds items.
	 */
	public MapOverlayPOI(Context context, List<MyOverlayItem> overlays, MyItemizedIconOverlay.MyOnItemGestureListener<MyOverlayItem> gestureListener) {
		super(overlays, gestureListener, context);

		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences (mContext);
	}

    /**
     * The given drawable becomes the superclass default marker; MarkerGestureListener is installed
     * so single taps reach onPOITappedListener. The trip stays null until setTrip.
     */
    public MapOverlayPOI(Context context, boolean isGuidedMap, Drawable draggableIcon){
        super(new ArrayList<MyOverlayItem>(), draggableIcon, null, context);

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.isGuidedTrip = isGuidedMap;
        mOnItemGestureListener = new MarkerGestureListener();
        initPOIIcons(context, isGuidedMap);
    }

    /**
     * setTrip loads the items at once; mapView is still null here, so no redraw is posted.
     */
    public MapOverlayPOI(Context context, Trip trip, boolean isGuidedMap) {
        this(context, isGuidedMap, context.getResources().getDrawable(R.drawable.icon_map_poi));
        this.isGuidedTrip = isGuidedMap;
        setTrip(trip);
    }

    /**
     * Guided trips get the guide variants of the audio, photo, video, waypoint and trophy icons,
     * while the leap icons are the same in both modes. The draggableIcon field is always set to
     * marker_move, whatever drawable the constructor passed to the superclass.
     */
    protected void initPOIIcons(Context context, boolean isGuidedTrip) {
        if (isGuidedTrip) {
            audioIcon = context.getResources().getDrawable(R.drawable.marker_guide_audio);
            photoIcon = context.getResources().getDrawable(R.drawable.marker_guide_photo);
            videoIcon = context.getResources().getDrawable(R.drawable.marker_guide_video);
            waypointIcon = context.getResources().getDrawable(R.drawable.marker_guide_waypoint);
            trophyPhotoIcon = context.getResources().getDrawable(R.drawable.marker_guide_trophy);
            draggableIcon = context.getResources().getDrawable(R.drawable.marker_move);
        }
        else {
            audioIcon = context.getResources().getDrawable(R.drawable.marker_audio);
            photoIcon = context.getResources().getDrawable(R.drawable.marker_photo);
            videoIcon = context.getResources().getDrawable(R.drawable.marker_video);
            waypointIcon = context.getResources().getDrawable(R.drawable.marker_waypoint);
            trophyPhotoIcon = context.getResources().getDrawable(R.drawable.marker_trophy);
            draggableIcon = context.getResources().getDrawable(R.drawable.marker_move);
        }
        leapAudioIcon = context.getResources().getDrawable(R.drawable.marker_leap_audio);
        leapPhotoIcon = context.getResources().getDrawable(R.drawable.marker_leap_photo);
        leapVideoIcon = context.getResources().getDrawable(R.drawable.marker_leap_video);
        leapWaypointIcon = context.getResources().getDrawable(R.drawable.marker_leap);
    }

    /**
     * The tap handler reads mapView, and setTrip only posts a redraw when it is set.
     */
    public void setMapView(WelvavexMapView mapView) {
        this.mapView = mapView;
    }

	/**
	 * The old trip is write-locked while the field is reassigned. A forced rebuild follows, so
	 * passing null empties the overlay.
	 */
	public synchronized void setTrip(Trip trip) {
		if (this.trip != null) {
			// Lock the trip being replaced while swapping it out
			Trip oldTrip = this.trip;
			oldTrip.writeLock();
			try {
				this.trip = trip;
			}
			finally {
				oldTrip.writeUnlock();
			}
		}
		else {
			this.trip = trip;
		}
		
		updatePOIs(true);
		
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}


	/**
	 * Codes: 0 for no media or no type, 1 audio, 2 photo, 3 video; any other non-null type leaves
	 * the item's media type unchanged.
	 */
	protected void setMediaOverlay(MyOverlayItem overlay, PointOfInterest poi){
        Media media  = poi.getMedia();
		
		if ( media== null || media.getType()==null) {
			overlay.setMediaType(0);
		}
		else if (media.getType().equals(Media.TYPE_AUDIO)) {
			overlay.setMediaType(1);
		}
		else if (media.getType().equals(Media.TYPE_PHOTO)) {
			overlay.setMediaType(2);
		}
		else if (media.getType().equals(Media.TYPE_VIDEO)) {
			overlay.setMediaType(3);
		}
	}

	/**
	 * A non-forced call returns early only when the item count equals the trip's point count.
	 * Filtering makes them differ, so with 5 points and one hidden video there are 4 items, 5 !=
	 * 4, and every call rebuilds.
	 */
	public synchronized void updatePOIs(boolean forceUpdate) {

		if (trip != null && trip.getPoints().size() == mItemList.size() && !forceUpdate) {
			return;
		}

		// Cleared before locking; a null or empty trip leaves the list empty, and populate still
		// runs so old markers disappear.
		mItemList.clear();

		if (trip != null && !trip.getPoints().isEmpty()) {
			int lockCount;
			// readLock returns a count that must be passed back to readUnlock.
			lockCount = trip.readLock();
			try {
		        for (PointOfInterest p : (Iterable<PointOfInterest>) trip.getPoints()) {
                    // Set this so that hot spot size and figure can be drawn properly based on guided trip.
                    p.setGuidedTripPOI(isGuidedTrip);
                    // Please be noticed that here we only track down to POI level, not parted down into POI media level.
		        	// the POI without media will be treated as waypoint. It is not supposed to be here, but still
		        	// considering here as a protection.
		        	if (p.getType() == 1) {
		        		// A null media is governed by the points preference. Each known media type
		        		// has its own preference, all defaulting to shown, and a media of any
		        		// other type is always drawn.
		        		Media media = p.getMedia();
		        		
		        		if (media == null && !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_points), true)) {
		        			continue;
		        		} 
		        		else if (media != null) {
		        			if (Media.TYPE_AUDIO.equals(media.getType()) && !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Audio), true)) {
		        				continue;
		        			}
		        			if (Media.TYPE_PHOTO.equals(media.getType()) && !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Photo), true)) {
		        				continue;
		        			}
		        			if (Media.TYPE_VIDEO.equals(media.getType()) && !mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Video), true)) {
		        				continue;
		        			}
		        		}
		        	} 
		        	else {
	        			continue;
		        	}
		        	
		        	// The item receives both the chosen icon and the drag icon; the hotspot is
		        	// cleared.
		        	MapOverlayItemPOI overlay = new MapOverlayItemPOI(p, determinePOIIcon(p), draggableIcon);
                    // Only marker-move POIs can be dragged; getMovableItem returns the first such
                    // item.
                    overlay.setDragEnable(p.isMarkerMovePOI());
                    overlay.setMarkerHotspot(null);
		        	setMediaOverlay(overlay,p);

		        	mItemList.add(overlay);
		        }
			} 
			finally {
				trip.readUnlock(lockCount);
			}
		}
		populate ();
	}

    /**
     * Returns the first drag-enabled item, or null when none is.
     */
    public MyOverlayItem getMovableItem() {
        MyOverlayItem overlayItem = null;
        for (MyOverlayItem item : mItemList) {
            if (item.isDragEnabled()) {
                overlayItem = item;
                break;
            }
        }

        return overlayItem;
    }

    /**
     * Matches by reference, not equals, and returns null when no item holds that POI. Each item is
     * cast to MapOverlayItemPOI, the only kind updatePOIs adds.
     */
    public MyOverlayItem getOverlayItem(PointOfInterest interest) {
        MyOverlayItem overlayItem = null;
        for (MyOverlayItem item : mItemList) {
            if (((MapOverlayItemPOI)item).getPoi() == interest) {
                overlayItem = item;
                break;
            }
        }
        return overlayItem;
    }

	/**
	 * RTX precision mode picks leap icons; otherwise the plain set. Trophy-subtype photos get
	 * trophyPhotoIcon in both cases, and missing or unknown media falls back to the waypoint icon.
	 * Example: an RTX audio point gives leapAudioIcon, and a non-RTX trophy photo gives
	 * trophyPhotoIcon.
	 */
	private Drawable determinePOIIcon(PointOfInterest poi) {
        PrecisionLocation pl = poi.getPrecisionLocation();
        Media media = poi.getMedia();
        if(pl != null && pl.getMode() == PrecisionLocation.Mode.RTX.getIntValue()){
            if(media != null){
                if (Media.TYPE_VIDEO.equals(media.getType())) {
                    return leapVideoIcon;
                }
                if (Media.TYPE_AUDIO.equals(media.getType())) {
                    return leapAudioIcon;
                }
                if (Media.TYPE_PHOTO.equals(media.getType())) {
                    if (PointOfInterest.SUBTYPE_TROPHY_PHOTO == poi.getSubType()){
                        return trophyPhotoIcon;
                    }
                    return leapPhotoIcon;
                }
            }
            return leapWaypointIcon;
        }

		if (media != null) {
			if (Media.TYPE_VIDEO.equals(media.getType())) {
				return videoIcon;
			}
			if (Media.TYPE_AUDIO.equals(media.getType())) {
				return audioIcon;
			}
			if (Media.TYPE_PHOTO.equals(media.getType())) {
				if (PointOfInterest.SUBTYPE_TROPHY_PHOTO == poi.getSubType()){
					return trophyPhotoIcon;
				}
				return photoIcon;
			}
		}
		return waypointIcon;
	}

    /**
     * Centres the drawable horizontally on x; bottom puts its bottom edge at y, otherwise it is
     * centred on y. Example: a 20x30 icon at (100,200) with bottom gives bounds 90,170,110,200.
     */
    protected void setBounds (Drawable drawable, int x, int y, boolean bottom) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        int left = x - w/2;
        int top = y - (bottom ? h : h/2);

        drawable.setBounds(left, top, left + w, top + h);
    }

	   public boolean isGuidedTrip() {
	        return isGuidedTrip;
	    }

	protected class MarkerGestureListener implements MyItemizedIconOverlay.MyOnItemGestureListener<MyOverlayItem>{
        @Override
        public boolean onItemSingleTapUp(int index, MyOverlayItem myOverlayItem) {
            // Without a listener the tap is not consumed.
            if(MapOverlayPOI.this.onPOITappedListener == null){
                return false;
            }

            MapOverlayPOI.this.popupPOI = ((MapOverlayItemPOI)myOverlayItem).getPoi();

            GeoPoint point = new GeoPoint(MapOverlayPOI.this.popupPOI.getLatitude(), MapOverlayPOI.this.popupPOI.getLongitude());

            // Projects latitude and longitude to map pixels, then applies the map's rotation and
            // scale, writing into mapCoords.
            org.osmdroid.views.Projection projection = MapOverlayPOI.this.mapView.getProjection();
            projection.toPixels(point, mapCoords);
            projection.rotateAndScalePoint(mapCoords.x, mapCoords.y, mapCoords);

            // Adds the view's offset and subtracts its scroll. top is lifted by the waypoint
            // icon's height less 10 pixels for every icon type.
            int left = MapOverlayPOI.this.mapView.getLeft() + mapCoords.x - MapOverlayPOI.this.mapView.getScrollX();
            int top = MapOverlayPOI.this.mapView.getTop() + mapCoords.y - MapOverlayPOI.this.mapView.getScrollY() -
                    MapOverlayPOI.this.waypointIcon.getIntrinsicHeight() + 10;

            MapOverlayPOI.this.onPOITappedListener.onPOITapped(MapOverlayPOI.this.popupPOI, MapOverlayPOI.this.trip, left, top, myOverlayItem);
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, MyOverlayItem myOverlayItem) {
            return false;
        }

        @Override
        public boolean onItemTouchDown(int index, MyOverlayItem item) {
            return false;
        }
    }

    public interface OnPOITappedListener {
        /**
         * The parameter named bottom receives the computed top value.
         */
        public void onPOITapped(PointOfInterest poi, Trip trip, int left, int bottom, MyOverlayItem item);
    }

    public void setOnPOITappedListener(OnPOITappedListener onPOITappedListener){
        this.onPOITappedListener = onPOITappedListener;
    }

    @Override
    public void onTripUpdated(int tripId, boolean isDeleted, long updateTimeStamp) {
        if (tripId == -1) {
            updatePOIs(true);
        }
        else if (!isDeleted && trip != null && tripId == trip.getId()) {
            updatePOIs(true);
        }
        else if (isDeleted && trip != null && trip.getId() == tripId) {
            setTrip(null);
            updatePOIs(true);
        }
    }

    @Override
    public int[] getTripIdsOfInterest() {
        if (trip != null && trip.getId() != -1) {
            return new int[]{trip.getId()};
        }
        else {
            return new int[]{};
        }
    }
}
