package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapTile;
import com.welvavex.mobile.android.map.TileItems;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MapOverlayLogSearch extends the MapOverlayPOI class. It differs in two
 * important ways from its parent. 1, it can show POIs for multiple trips, and
 * 2, it can filter these POIs based on content.
 *
 */
public class MapOverlayLogSearch extends MapOverlayPOI {

    private int[] poiSubtypeFilter;
    private long[] dateRangeFilter;
    protected boolean showPhoto;
    private Vector<TileItems<PointOfInterest>> tilePOIs;
    private boolean logSearchEnabled = false;
    private int[] tripIdsToExclude;
    private SharedPreferences mPrefs;
    private boolean showAudio;
    private boolean showVideo;
    private boolean showWaypoint;

    /**
     * Normal overlay for the active trip. tilePOIs stays null here, so tile changes are ignored
     * and updatePOIs draws only the trip's own points.
     */
    public MapOverlayLogSearch(Context ctx, Trip activeTrip, boolean isroutePlaying) {
        super(ctx, activeTrip, isroutePlaying);
        this.logSearchEnabled = false;
        setupOrUpdatePrefs();
    }

    /**
     * Constructor for log search
     *
     * @param ctx
     * @param tripIdsToExclude
     *            - An array of IDs of trips to exclude in the log search
     */
    public MapOverlayLogSearch(Context ctx, int[] tripIdsToExclude) {
        // Log search has no active trip and is never in route-playing mode.
        super(ctx, null, false);
        this.logSearchEnabled = true;
        // This must run after logSearchEnabled is set to true, so that initPOIIcons picks the
        // log-search marker set.
        initPOIIcons(ctx, false);
        setupOrUpdateLogSearchFilters();
        // A non-null tilePOIs is what turns on tile loading in onMapTilesChange and tile drawing
        // in updatePOIs.
        tilePOIs = new Vector<TileItems<PointOfInterest>>();
        this.tripIdsToExclude = tripIdsToExclude;
    }

    public void setTrip(Trip trip) {
        // The old trip is write-locked while the field is swapped. The unlock goes through
        // origTrip because this.trip already points at the new trip by then.
        if (this.trip != null) {
            Trip origTrip = null;
            this.trip.writeLock();
            try {
                origTrip = this.trip;
                this.trip = trip;
            } finally {
                origTrip.writeUnlock();
            }
        } else {
            this.trip = trip;
        }
        // The display prefs are re-read and all items rebuilt for the new trip. postInvalidate is
        // used so the redraw can be requested from any thread.
        setupOrUpdatePrefs();
        updatePOIs(true);
        if (mapView != null)
            mapView.postInvalidate();
    }

    /**
     * Re-reads the filters and drops every loaded tile. Results from a load still in flight are
     * discarded, because their tile is no longer in tilePOIs.
     */
    public synchronized void resetLogs() {
        setupOrUpdateLogSearchFilters();
        tilePOIs.clear();
    }

    private void setupOrUpdatePrefs() {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Each media type and the standard waypoints are shown when their preference key is
        // absent.
        showPhoto = this.mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Photo), true);
        showVideo = this.mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Video), true);
        showAudio = this.mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_Audio), true);
        showWaypoint = this.mPrefs.getBoolean(mContext.getString(R.string.pref_overlay_standard), true);
        setupOrUpdatePrefsForAppSpecificPois(mPrefs);
    }

    private void setupOrUpdateLogSearchFilters() {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        setupOrUpdatePrefs();
        if (this.logSearchEnabled) {
            dateRangeFilter = new long[2];
            // -1 is the value when no date was chosen.
            dateRangeFilter[0] = this.mPrefs.getLong(mContext.getString(R.string.pref_log_search_start_date), -1);
            dateRangeFilter[1] = this.mPrefs.getLong(mContext.getString(R.string.pref_log_search_end_date), -1);
            // get filters and turn into set array of poi tpes
            ArrayList<Integer> poiTypes = new ArrayList<Integer>();

            // setup subclass filters
            ArrayList<Integer> subTypesForProvider = setupOrUpdateLogSearchFiltersForAppSpecificPois();
            // Example: the subclass returns [5, 7] and photos are enabled, so the filter becomes
            // [5, 7, -1]. -1 is the standard waypoint subtype, the same value determinePOIIcon
            // checks.
            if (subTypesForProvider != null)
                poiTypes.addAll(subTypesForProvider);

            // standard waypoints
            if (showWaypoint || showAudio || showVideo || showPhoto)
                poiTypes.add(-1);

            // add filters if filters where set
            if (!poiTypes.isEmpty()) {
                // When poiTypes is empty, the filter is not replaced: it keeps its previous array,
                // or null if it was never set.
                poiSubtypeFilter = new int[poiTypes.size()];
                for (int i = 0; i < poiTypes.size(); i++)
                    poiSubtypeFilter[i] = poiTypes.get(i);
            }
        }
    }

    protected void initPOIIcons(Context ctx, boolean route_is_playing) {
        if (this.logSearchEnabled) {
            audioIcon = ctx.getResources().getDrawable(R.drawable.marker_audio_log);
            photoIcon = ctx.getResources().getDrawable(R.drawable.marker_photo_log);
            videoIcon = ctx.getResources().getDrawable(R.drawable.marker_video_log);
            waypointIcon = ctx.getResources().getDrawable(R.drawable.marker_waypoint_log);
        } else if (route_is_playing) {
            audioIcon = ctx.getResources().getDrawable(R.drawable.marker_guide_audio);
            photoIcon = ctx.getResources().getDrawable(R.drawable.marker_guide_photo);
            videoIcon = ctx.getResources().getDrawable(R.drawable.marker_guide_video);
            waypointIcon = ctx.getResources().getDrawable(R.drawable.marker_guide_waypoint);
        } else {
            audioIcon = ctx.getResources().getDrawable(R.drawable.marker_audio);
            photoIcon = ctx.getResources().getDrawable(R.drawable.marker_photo);
            videoIcon = ctx.getResources().getDrawable(R.drawable.marker_video);
            waypointIcon = ctx.getResources().getDrawable(R.drawable.marker_waypoint);
        }
        // The drag marker is the same in all three modes.
        draggableIcon = ctx.getResources().getDrawable(R.drawable.marker_move);

        // setup leap and other poi icons
        initNonStandardPoiIcons(ctx, route_is_playing, this.logSearchEnabled);
    }

    /**
     * Map tiles have changed, get a list and set it to be checked
     */
    public synchronized void onMapTilesChange(ArrayList<Long> tileIds, ArrayList<Boolean> tileLoaded, boolean release) {
        if (tilePOIs != null) {
            boolean poiChanged = false;
            // A release empties tilePOIs, but any tiles passed in the same call are still added
            // and loaded below.
            if (release) {
                tilePOIs.clear();
                poiChanged = true;
            } else {
                int index = 0;
                for (Iterator<TileItems<PointOfInterest>> it = tilePOIs.iterator(); it.hasNext();) {
                    it.next();
                    // tileLoaded is read by position in step with tilePOIs. index also counts
                    // removed entries, so it stays aligned. An empty tileLoaded keeps every
                    // existing tile. A non-empty one needs at least as many flags as tilePOIs has
                    // entries.
                    if (!tileLoaded.isEmpty() && !tileLoaded.get(index)) {
                        it.remove();
                        poiChanged = true;
                    }
                    ++index;
                }
            }
            Vector<TileItems<PointOfInterest>> newTilesPOIs = new Vector<TileItems<PointOfInterest>>(tileIds.size());
            int count = tileIds.size();
            // If a tile was removed or a new tile has been added the POIs
            // need to be re-inflated
            if (count > 0)
                poiChanged = true;
            for (int i = 0; i < count; i++) {
                MapTile mapTile = new MapTile(tileIds.get(i).longValue());
                newTilesPOIs.addElement(new TileItems<PointOfInterest>(mapTile));
            }
            // New tiles are registered before loading starts, so the contains check in the loader
            // accepts their results.
            tilePOIs.addAll(newTilesPOIs);
            loadPOIsAsync(newTilesPOIs, new AtomicBoolean(poiChanged));
        }
    }

    public void setTripIdsToExclude(int[] tripIdsToExclude) {
        this.tripIdsToExclude = tripIdsToExclude;
    }

    /**
     * Load POIs asynchronously
     *
     * @param newTilePOIs
     * @param needsUpdatePOIs
     */
    private void loadPOIsAsync(final Vector<TileItems<PointOfInterest>> newTilePOIs, final AtomicBoolean needsUpdatePOIs) {
        new Thread() {
            public void run() {
                for (Iterator<TileItems<PointOfInterest>> it = newTilePOIs.iterator(); it.hasNext();) {
                    TileItems
                            <PointOfInterest> tilePOIs = it.next();
                    // The tile is marked inflated before querying, so a later pass skips it while
                    // this query runs. On failure the mark is cleared so the tile is queried again
                    // next time.
                    if (!tilePOIs.isInflated()) {
                        tilePOIs.setInflated(true);
                        MapTile mTile = tilePOIs.getMapTile();
                        try {
                            // The exclusion list and filters are read when the query runs, so
                            // changes made before then apply to it. Tiles already inflated keep
                            // their earlier results.
                            ArrayList<PointOfInterest> poisInTile = ((SQLiteTripManager) TripManager.getInstance()).getPOIsInTile(ConfigurationManager.userId.get(), mTile.x, mTile.y,
                                    mTile.zoomLevel, null, tripIdsToExclude, dateRangeFilter, poiSubtypeFilter,
                                    showPhoto, showAudio, showVideo);
                            // Results are kept only if the tile is still in tilePOIs, i.e. it was
                            // not released or removed while the query ran.
                            if (MapOverlayLogSearch.this.tilePOIs.contains(tilePOIs)) {
                                if (!poisInTile.isEmpty()) {
                                    tilePOIs.addAllItems(poisInTile);
                                    if (!needsUpdatePOIs.get())
                                        needsUpdatePOIs.set(true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            //mark the tile not inflated so we can try again next time
                            tilePOIs.setInflated(false);
                        }
                    }
                }
                // This runs on the loader thread. updatePOIs is synchronized with tile changes,
                // and the redraw is posted to the view.
                if (needsUpdatePOIs.get()) {
                    updatePOIs(true);
                    if (mapView != null)
                        mapView.postInvalidate();
                }
            }
        }.start();
    }

    /***
     * Remove all child items (POIs) Add media items from the trip Add poi items
     * from the trip and from the loaded tiles
     */
    public synchronized void updatePOIs(boolean releaseAllPOIs) {
        // The rebuild is skipped only when it is not forced, no tiles are tracked and the item
        // count equals the trip's point count.
        if (trip != null && trip.getPoints().size() == mItemList.size() && tilePOIs == null && !releaseAllPOIs)
            return; // no need to redraw the POIs
        mItemList.clear();
        // With no trip points and no tiles, the list is left empty but still populated, so stale
        // markers disappear.
        if (trip == null || trip.getPoints().isEmpty()) {
            if (tilePOIs == null || tilePOIs.isEmpty()) {
                populate();
                return;
            }
        }
        if (trip != null) {
            Iterator<PointOfInterest> it = null;
            // The point list is walked under a read lock. The count returned by readLock is handed
            // back to readUnlock.
            int lockCount = trip.readLock();
            try {
                it = trip.getPoints().iterator();
                while (it.hasNext()) {
                    PointOfInterest poi = it.next();
                    // Only type 1 points become markers. A null icon means the point's kind is
                    // switched off, so it is skipped.
                    if (poi.getType() == 1) {
                        Drawable icon = determinePOIIcon(poi);
                        if (icon == null)
                            continue; // poi not on map ignore
                        MapOverlayItemPOI poiItem = new MapOverlayItemPOI(poi, icon, draggableIcon);
                        // Trip points can be dragged only when the POI allows it. Tile points
                        // below are never draggable and are flagged as guided-trip POIs.
                        poiItem.setDragEnable(poi.isMarkerMovePOI());
                        poiItem.setMarkerHotspot(null);
                        mItemList.add(poiItem);
                    }
                }
            } finally {
                trip.readUnlock(lockCount);
            }
        }
        // now add the poi for all tiles
        if (tilePOIs != null) {
            for (Iterator<TileItems<PointOfInterest>> tileItemIt = tilePOIs.iterator(); tileItemIt.hasNext();) {
                TileItems
                        <PointOfInterest> tilePOIs = tileItemIt.next();
                for (Iterator<PointOfInterest> it = tilePOIs.getItems().iterator(); it.hasNext();) {
                    PointOfInterest poi = it.next();
                    if (poi.getType() == 1) {
                        Drawable icon = determinePOIIcon(poi);
                        if (icon == null)
                            continue;

                        MapOverlayItemPOI poiItem = new MapOverlayItemPOI(poi, icon, draggableIcon);
                        poi.setGuidedTripPOI(true);
                        poiItem.setDragEnable(false);
                        poiItem.setMarkerHotspot(null);
                        mItemList.add(poiItem);
                    }
                }
            }
        }
        populate();
   }

    private Drawable determinePOIIcon(PointOfInterest poi) {

        Media media = poi.getMedia();
        PrecisionLocation precisionLocation = poi.getPrecisionLocation();
        // Video icon has precedence over audio
        if (precisionLocation != null && precisionLocation.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
            // media POIs (other than subtype 8) are only shown when their type is enabled
            if (media != null && poi.getSubType() != PointOfInterest.SUBTYPE_TROPHY_PHOTO) {
                if (Media.TYPE_VIDEO.equals(media.getType()) && showVideo)
                    return leapVideoIcon;
                if (Media.TYPE_AUDIO.equals(media.getType()) && showAudio)
                    return leapAudioIcon;
                if (Media.TYPE_PHOTO.equals(media.getType()) && showPhoto)
                    return leapPhotoIcon;
                return null;
            }
            if (poi.getSubType() == -1 && showWaypoint)
                return leapWaypointIcon;
            return determineAppSpecificPoiIcon(poi);
        }
        // Subtype 8 is never treated as media. A media POI whose type is disabled or unknown is
        // hidden rather than shown as a waypoint.
        if (media != null && poi.getSubType() != PointOfInterest.SUBTYPE_TROPHY_PHOTO) {
            if (Media.TYPE_VIDEO.equals(media.getType()) && showVideo)
                return videoIcon;
            if (Media.TYPE_AUDIO.equals(media.getType()) && showAudio)
                return audioIcon;
            if (Media.TYPE_PHOTO.equals(media.getType()) && showPhoto)
                return photoIcon;
            return null;
        }
        if (poi.getSubType() == -1 && showWaypoint)
            return waypointIcon;
        return determineAppSpecificPoiIcon(poi);
    }

    /**
     * Function to handle when a trip has been updated after a sync
     *
     * @param tripId
     * @param trip_deleted
     * @param lastSyncTime
     */
    @Override
    public void onTripUpdated(int tripId, boolean trip_deleted, long lastSyncTime) {
        if (trip_deleted && trip != null && trip.getId() == tripId)
            setTrip(null);
        // The excluded trips are refreshed from the map view, which must be a WelvavexMapView.
        // Tiles already inflated are not queried again.
        setTripIdsToExclude(((WelvavexMapView)mapView).getIdsOfCurrentAndGuideTrips());
        updatePOIs(true);
    }

    /**
     * Returns the icon for an app specific POI. Null means the POI is not
     * shown on the map.
     */
    protected Drawable determineAppSpecificPoiIcon(PointOfInterest poi) {
        // Here only media POIs and standard waypoints get icons; every other subtype is hidden.
        return null;
    }

    /**
     * The log search overlay has no trips of interest, always returns null.
     */
    public int[] getTripIdsOfInterest() {
        return null;
    }

    /**
     * Setup the value of any non standard POi to show
     *
     * @param ctx
     * @param route_is_playing
     * @param logSearchEnabled
     */
    protected void initNonStandardPoiIcons(Context ctx, boolean route_is_playing, boolean logSearchEnabled) {

    }

    /**
     * Setup the the filter for app pois to show
     *
     * @return the POI subtypes to search for, or null
     */
    protected ArrayList<Integer> setupOrUpdateLogSearchFiltersForAppSpecificPois() {

        // Null adds no subtypes to the filter.
        return null;
    }

    /**
     * Read the preferences for app pois to show
     *
     * @param prefs
     */
    protected void setupOrUpdatePrefsForAppSpecificPois(SharedPreferences prefs) {

    }

}
