/*
 * Extends osmdroid's MapView with the app's base tile provider, an optional semi-transparent
 * secondary tile layer, many optional overlays, toolbar buttons looked up in the hosting activity,
 * and a place search. The constructor needs an OutdoorsBaseActivity as its context and installs a
 * MyOverlayManager, which the later casts rely on. Most setupXxx methods share one pattern: create
 * and append the overlay when it is wanted and absent, remove and re-append it when present so it
 * moves to the end of the list, and remove, detach and null it when unwanted. Zoom requests made
 * while the map is animating are queued and run from onAnimationEnd. Search either parses
 * coordinates locally or runs a GeoNames web query on a worker thread, and reports back through a
 * Handler that refreshes a cursor-backed result list.
 */
package com.welvavex.mobile.android.map;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.BuddyFinderHelper;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.geonames.GeoNameResult;
import com.welvavex.mobile.android.geonames.GeoNamesManager;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayCrosshair;
import com.welvavex.mobile.android.map.overlays.MapOverlayCustomMap;
import com.welvavex.mobile.android.map.overlays.MapOverlayKML;
import com.welvavex.mobile.android.map.overlays.MapOverlayMyLocation;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayPlatData;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.MapOverlayRuler;
import com.welvavex.mobile.android.map.overlays.MapOverlayTeam;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapOverlayWaypoint;
import com.welvavex.mobile.android.map.overlays.MapPopupTable;
import com.welvavex.mobile.android.map.overlays.MultiplePlatMarker;
import com.welvavex.mobile.android.map.overlays.MyOverlayItem;
import com.welvavex.mobile.android.map.overlays.MyOverlayManager;
import com.welvavex.mobile.android.map.overlays.MyTilesOverlay;
import com.welvavex.mobile.android.map.overlays.PlatMarker;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.map.overlays.SingleChoiceListDialogFragment;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.util.platlib.NameValue;
import com.welvavex.util.platlib.NameValueMarkerAttributes;
import com.welvavex.util.platlib.PreGeneratedPointsFile;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.geonames.Style;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

/**
 * An osmdroid map view with Welvavex tile sources and the app's map overlays
 */
public class WelvavexMapView extends MapView implements AndroidCompassHelper.CompassListener {
	/**
	 * Zoom level used at construction, as the fallback when no zoom was saved, and when a trip's
	 * extent is too small to zoom to its span.
	 */
	private final int ZOOM_LEVEL_DEFAULT = 14;
	/**
	 * A multiple plat marker grouping more than this many markers asks the user to zoom in instead
	 * of listing them, unless the map is already at zoom 18 or more or at its maximum zoom.
	 */
	private final int MULTIPLE_MARKER_MAX = 10;
	
	/**
	 * Secondary tile overlay created by addSecondaryTileOverlay; null while no secondary layer is
	 * shown. setAlphaOnSecondaryTileOverlay and the overlay button logic read it.
	 */
	private MyTilesOverlay overlayAdditionalLayer;
	protected WelvavexMapType currentMapType;
	/**
	 * Map type shown by the secondary layer; setupOverlayButton and updateOverlayButton choose the
	 * button visibility and key image from it. It is set to null when the layer is cleared.
	 */
	private WelvavexMapType additionalLayerType;
	
	protected ImageButton zoomExtentsButton;
	protected ToggleButton overlayButton;
	private ImageView overlayKey;
	protected ToggleButton rulerButton;
	private ToggleButton mSearchButton;
	
	protected ToggleButton customMapTransparencyButton;
	protected ToggleButton kmlFillButton;
	protected ImageButton followMeButton;
	/**
	 * Location source handed to the my-location overlay at creation and again on every onResume.
	 */
	private MyWelvavexLocationProvider locationProvider;
	/**
	 * Read by the zoomToMyLocation methods for the fast fix and last known fix. The cast assumes
	 * the active location manager is the Android implementation.
	 */
	private AndroidLocationManager locationManager;
	
	protected MapOverlayTeam overlayTeam;
	protected MapOverlayTeam overlaySocialTracking;
	protected MapOverlayWaypoint overlayWaypoint;
	protected MapOverlayKML overlayKML;
	protected MapOverlayRoute overlayRoute;
	protected MapOverlayMyLocation overlayLocation;
	protected MapOverlayCustomMap customMapsOverlay;
	protected MapOverlayTrip overlayActiveTrip;
	protected MapOverlayPOI overlayPoiActiveTrip;
	protected MapOverlayTrip overlayGuideTrip;
	protected MapOverlayPOI overlayPoiGuideTrip;
	protected MapOverlayRuler overlayRuler;
	protected MapOverlayPlatData platDataOverlay;
	protected MapOverlayTrip overlayMapCacheLoadedTrip;
	protected MapOverlayPOI overlayMapCacheLoadedPOI;
	protected MapOverlayClipRect overlayClipRect;

	private Button buttonSearch;
	private LinearLayout loadingBox;
	private ListView searchResultsListView;
	
	protected RotationGestureOverlay rotationGestureOverlay;
	protected ScaleBarOverlay scaleBarOverlay;
	protected MapOverlayCrosshair crosshairOverlay;
	
	private SimpleCursorAdapter geoNameAdapter;
	private GeoNamesManager geoNamesManager;
	/**
	 * Created in setupSearchMenu; doSearch and callGeoNameSearch post to it, so setupSearchMenu
	 * must run before any search.
	 */
	private Handler handler;
	
	/**
	 * Cursor over the stored GeoNames results. refreshResults closes the previous one before
	 * querying again, and onDetach closes the last one.
	 */
	private Cursor geoNameCursor;
	/**
	 * Monitor that serializes writes to secondaryTileProvider with the calls that read it in
	 * setMapSetToUse and updateMaxAllowedSpace.
	 */
	private final Object lock = new Object();
	
	/**
	 * Tile provider behind the secondary layer; null when no secondary layer exists.
	 * setMinMaxZoomLevels and setupAdditionalLayerOverlay widen the zoom range with its limits.
	 */
	protected WelvavexMapTileProvider secondaryTileProvider;
	/**
	 * Provider array behind the custom map overlay; set and cleared together with
	 * customMapsOverlay.
	 */
	protected MapTileProviderArray customMapTileProvider;
	/**
	 * Created lazily by createTileProvider during construction, so it is already set when
	 * setupCustomMapOverlay passes it to the custom map provider array.
	 */
	protected SimpleRegisterReceiver registerReceiver;
	protected SharedPreferences mPrefs;
	protected Context context;
	/**
	 * Screen point of the last long press that opened the context menu; getMenuTouchCoordinates
	 * turns it into a map position.
	 */
	private Point menuTouch;
	/**
	 * touchX and touchY hold the last ACTION_DOWN position, already turned back through the map
	 * rotation by dispatchTouchEvent; longPress copies them into menuTouch.
	 */
	private float touchX;
	private float touchY;
	
	protected Activity mActivity;
	protected OutdoorsApplication mOutdoorsApplication;
	
	/**
	 * Popup for the most recently tapped POI, replaced on every tap by the default POI listener.
	 */
	private PopupMapInfo popupInfo = null;
	
	/**
	 * Invalidates this view when a secondary tile request completes, so newly loaded overlay tiles
	 * get drawn.
	 */
	private SimpleInvalidationHandler tileRequestHandler;
	/**
	 * Called after zoomIn, zoomOut and setZoomLevel of this class with the zoom level after the
	 * change; other zoom paths such as the controller calls in zoomToTripExtent do not notify it.
	 */
	public interface ZoomLevelChangedListener {
		
		public void zoomChangedTo(int zoomLevel);
		
	}
	
	private ZoomLevelChangedListener zoomlevelChangedListener;
	
	
	
	/**
	 * Construction order matters: the tile provider is set before the overlay manager is built,
	 * because the MyTilesOverlay wraps getTileProvider(). The context must be an
	 * OutdoorsBaseActivity, or the casts throw ClassCastException.
	 */
	public WelvavexMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mActivity = ((OutdoorsBaseActivity)context);
		mPrefs =
		        PreferenceManager.getDefaultSharedPreferences(context);
		
		mOutdoorsApplication = ((OutdoorsBaseActivity)mActivity).getOutdoorsApplication();
		
		// Layer type is forced to software rendering on SDK versions above 11.
		if (android.os.Build.VERSION.SDK_INT > 11) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		setTileProvider(createTileProvider(context, attrs));
		setOverlayManager(new MyOverlayManager(new MyTilesOverlay(this.getTileProvider(), this.context, true)));
		geoNamesManager = new GeoNamesManager(this.context);
		
		// set default parameters of map view
		setZoomLevel(ZOOM_LEVEL_DEFAULT);
		// Starts with zoom limits 0 to 20; setMapType later narrows or widens them through
		// setMinMaxZoomLevels.
		setMaxZoomLevel(Double.valueOf(20));
		setMinZoomLevel(Double.valueOf(0));
		setHorizontalMapRepetitionEnabled(true);
		setVerticalMapRepetitionEnabled(true);
		// Vertical scrolling stops at the tile system's latitude limits, with no extra pixel
		// margin.
		setScrollableAreaLimitLatitude(this.getTileSystem().getMaxLatitude(),this.getTileSystem().getMinLatitude() , 0);
		
		tileRequestHandler = new SimpleInvalidationHandler(this);
		locationProvider = new MyWelvavexLocationProvider();
		// The fields are assigned before any overlay setup runs, because setupLocationOverlay and
		// the zoomToMyLocation methods use them.
		locationManager = (AndroidLocationManager) LocationManager.getActiveLocationManager();
		
		// The compass helper is started and this view is registered even when a sensor is missing;
		// the user is only warned by a toast. compassUpdated then repaints on every reading.
		AndroidCompassHelper compass = AndroidCompassHelper.getInstance();
        compass.start(context);
        if (!compass.isAccelerometerAvailable() || !compass.isMagnetometerAvailable()) {
        	WelvavexBaseApplication.toast(R.string.accelerometer_or_magnetometer_not_available, Toast.LENGTH_SHORT);
        }
		compass.addCompassListener(this);
		
		// Default POI tap handler, used by setupPoiOverlay and setupGuidePoiOverlay when they get
		// no listener. It only acts inside a TrackingBaseActivity: it makes the POI active, shows
		// a popup at the tap pixel, and a tap on the popup opens the POI menu dialog and sends an
		// analytics event.
		onPOITappedListener = new MapOverlayPOI.OnPOITappedListener() {
			@Override
			public void onPOITapped(final PointOfInterest poi, final Trip trip, int posX, int posY, final MyOverlayItem overlayItem) {
				if(mActivity instanceof TrackingBaseActivity) {
					popupInfo = new PopupMapInfo(mActivity, poi.getName());
					((TrackingBaseActivity) mActivity).setActivePoi(poi, trip, popupInfo);
					((OutdoorsBaseActivity) mActivity).setPopupOverlayItems(poi, overlayItem);
					popupInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity.showDialog(Constants.Dialog.DIALOG_POI_MENU);
							
							mOutdoorsApplication.getTracker().send(new HitBuilders.EventBuilder()
							.setLabel("POI Popup Dialog")
							.build());
						}
					});
					popupInfo.show(WelvavexMapView.this, posX , posY);
				}
				
			}
		};
		
		// Plat marker tap handler. A multiple marker either prompts the user to zoom in or opens a
		// list of its members; a single marker shows its name-value table.
		onPlatMarkerTappedListener = new MapOverlayPlatData.OnMarkerTappedListener() {
			
			@Override
			public void onPOITapped(PlatMarker platMarker, int posX, int posY, MyOverlayItem overlayItem) {
				// Is this a multiple marker?
				PlatMarker markerTouched = platMarker;
				
				if(markerTouched instanceof MultiplePlatMarker) {
					
					// If too many markers, not yet zoomed in past level 17 and not at max zoom level, prompt user to zoom in
					if(markerTouched.getNumberOfMarkers() > MULTIPLE_MARKER_MAX && getZoomLevel() < 18 && getZoomLevel() != getMaxZoomLevel()) {
						String toastMessage = String.format(mActivity.getString(R.string.multiple_plat_markers_msg), markerTouched.getNumberOfMarkers());
						((OutdoorsBaseActivity) mActivity).showToast(toastMessage);
					}
					// Else drill into sub-layer markers
					else {
						MultiplePlatMarker multiplePlatMarker = (MultiplePlatMarker) markerTouched;
						final PreGeneratedPointsFile pointsFile = multiplePlatMarker.getOwningPointsFile();
						
						// Collect names and reference numbers of all items contained in the multiple plat marker
						final String[] names = new String[markerTouched.getNumberOfMarkers()];
						final long[] refNums = new long[markerTouched.getNumberOfMarkers()];
						
						long ref = multiplePlatMarker.getFirstMarkerRef();
						for (int i = 0; i < markerTouched.getNumberOfMarkers(); i++) {
							final NameValueMarkerAttributes markerAttributes = pointsFile.unpackNameValueLayerMarker(ref);
							
							NameValue[] nameValues = pointsFile.extractNameValueForMarkerRefNumber(ref);
							
							String nameValueString = null;
							if(nameValues != null) {
								// Track down owner name and address 
								String[] ownerAndAddress = new String[2];
								for(NameValue nameValue : nameValues) {
									if (nameValue != null && nameValue.name != null && nameValue.value != null) {
										String name = nameValue.name.trim();
										String value = nameValue.value.trim();
										
										if(name.toLowerCase().contains("owner")) {
											ownerAndAddress[0] = value;
										}
										else if(name.toLowerCase().contains("address")) {
											ownerAndAddress[1] = value;
										}
									}
								}
								
								// Display the owner and address if available
								if(ownerAndAddress[0] != null) {
									nameValueString = ownerAndAddress[0];
								}
								if(ownerAndAddress[1] != null) {
									if(nameValueString != null) {
										nameValueString = nameValueString+"\n"+ownerAndAddress[1];
									} else {
										nameValueString = ownerAndAddress[1];
									}
								}
							}
							
							// Without owner or address the marker title is used, and a missing or
							// empty title becomes "Marker N" with N counting from 1, e.g. the
							// third member is labelled with index 3.
							if(nameValueString == null) {
								if(markerAttributes.title == null || markerAttributes.title.length() == 0) {
									nameValueString = mActivity.getString(R.string.marker)+" "+(i+1);
								}
								else 
									nameValueString = markerAttributes.title;
							}
							
							names[i] = nameValueString;
							refNums[i] = ref;
							// Advance along the chain; the reference for this member was stored in
							// refNums[i] above.
							ref = markerAttributes.nextMarkerRef;
						}

						
						SingleChoiceListDialogFragment dialog = new SingleChoiceListDialogFragment();
						dialog.setNames(names);
						
						// which is the index of the chosen row, and matches the same index in
						// refNums, so the marker is unpacked again from its stored reference.
						dialog.setOnItemClicklistener(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing happens if the plat overlay was removed while the dialog
								// was open.
								if(platDataOverlay != null) {
									NameValueMarkerAttributes markerAttributes = pointsFile.unpackNameValueLayerMarker(refNums[which]);
									
									// Drill into one of the markers
									PlatMarker plat = new PlatMarker(markerAttributes, platDataOverlay.getSingleMarkerDrawable());
									plat.setOwningPointsFile(pointsFile);
									platDataOverlay.setDrilledDownSingleMarker(plat);
									
									// Refresh the overlay
									platDataOverlay.refresh();
									
								}
							}
						});
						dialog.show(((OutdoorsBaseActivity)mActivity).getSupportFragmentManager(), "dialog");
					}
				}
				else {
					// A single plat marker shows its name-value table at the tap position.
					showPlatMapPopupTable(platMarker, posX, posY);
				}
				
			}
		};
		
	}
	
	
	/**
	 * Default tap listeners built in the constructor; the setup methods install them on the POI
	 * and plat overlays when no other listener is given.
	 */
	protected MapOverlayPOI.OnPOITappedListener onPOITappedListener;
	protected MapOverlayPlatData.OnMarkerTappedListener onPlatMarkerTappedListener;
	
	public void setZoomLevelChangedListener(ZoomLevelChangedListener zoomLevelChangedListener) {
		this.zoomlevelChangedListener = zoomLevelChangedListener;
	}
	
	
	/**
	 * Called from the constructor, before subclass fields are assigned. The base provider comes
	 * from the application, and the context must be an OutdoorsBaseActivity. The register receiver
	 * is also created here when missing.
	 */
	protected MapTileProviderBase createTileProvider(Context context, AttributeSet attrs) {
		if(registerReceiver==null) {
			registerReceiver= new SimpleRegisterReceiver(context);
		}
		return ((OutdoorsBaseActivity)context).getOutdoorsApplication().getMapTileProvider( context);
	}
	
	/**
	 * Add an overlay to the map view at the given index of the overlay list
	 * @param context needs activity context as well
	 * @param type type of Map to add as overlay
	 */
	private MyTilesOverlay addSecondaryTileOverlay (Context context, WelvavexMapType type, int alpha, int index) {
		
		// Each call builds a new provider and overlay and overwrites the stored references, so
		// callers remove any previous secondary layer first, as setupAdditionalLayerOverlay does.
		if(registerReceiver==null) {
			registerReceiver= new SimpleRegisterReceiver(context);
		}
		
		MyTilesOverlay newAdditionalLayer;
		// The provider is built and stored under the lock, so setMapSetToUse and
		// updateMaxAllowedSpace see either no provider or a finished one.
		synchronized (lock) {
			
			secondaryTileProvider=new WelvavexMapTileProvider(context, new WelvavexMapTileSource(type,context), false);
			secondaryTileProvider.setTileRequestCompleteHandler(tileRequestHandler);
			newAdditionalLayer = new MyTilesOverlay(secondaryTileProvider,context, false);
			// A transparent loading background lets the base map show through where secondary
			// tiles are not loaded yet.
			newAdditionalLayer.setLoadingBackgroundColor(Color.TRANSPARENT);
		}
		newAdditionalLayer.setAlpha(alpha);
		// index 0 puts the layer first in the overlay list, so it is drawn under every other
		// overlay and above the base tiles.
		getOverlays().add(index, newAdditionalLayer);
		
		overlayAdditionalLayer = newAdditionalLayer;
		additionalLayerType = type;
		return newAdditionalLayer;
		
	}
	
	/**
	 * Repaints from any thread. On the main looper it invalidates directly; elsewhere it posts,
	 * and on API 19 and later only when the view is attached, since isAttachedToWindow exists from
	 * that level on. Exceptions from posting are printed, not thrown.
	 */
	public void invalidateSelf() {
		
		if(Looper.getMainLooper().equals(Looper.myLooper())) {
			invalidate();
		}
		else {
			
			if(Build.VERSION.SDK_INT < 19 || isAttachedToWindow()) {
				
				try {
					postInvalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			

		}
	}
	
	public void setAlphaOnSecondaryTileOverlay(int alpha) {
		if (overlayAdditionalLayer!=null)
			overlayAdditionalLayer.setAlpha(alpha);
	}
	/**
	 * Get the secondary "overlay" tile provider
	 */
	public MyTilesOverlay getSecondaryTileOverlay() {
		return overlayAdditionalLayer;
	}


	/**
	 * 
	 * @see #addSecondaryTileOverlay(Context, WelvavexMapType, int, int)
	 * @param context needs activity context as well
	 * @param type type of Map to add as overlay
	 */
	public MyTilesOverlay insertSecondaryTileOverlayToBottom (Context context, WelvavexMapType type, int alpha) {
		return addSecondaryTileOverlay(context, type, alpha,  0);
	}

	/**
	 * Remove overlay layer
	 * @param overlay MyTilesOverlay to remove
	 */
	public void removeSecondaryTileOverlay (MyTilesOverlay overlay) {
		// The overlay leaves the list before it is detached, so it is not drawn after detaching.
		// The provider is cleared under the lock, but overlayAdditionalLayer is left for the
		// caller to clear.
		getOverlays().remove(overlay);
		overlay.onDetach(this);
		synchronized (lock) {
			secondaryTileProvider=null;
		}
	}

	/**
	 * Get the current map type displayed as the primary map type
	 * @return current map type
	 */
	public WelvavexMapType getCurrentMapType() {
		return currentMapType;
	}

	/**
	 * Set the map type to be displayed as the main map
	 * @param id map type id
	 */
	
	public void setMapType(char id) {
		// An id the application does not know is replaced by the default map type, which is also
		// saved as the chosen type.
		if(mOutdoorsApplication.getMapType(id)!=null) {
			setMapType(mOutdoorsApplication.getMapType(id));
		}
		else {
			mOutdoorsApplication.setMapType(mOutdoorsApplication.getDefaultMapType(), context);
			setMapType(mOutdoorsApplication.getDefaultMapType());
		}
	}
	
	
	public void setMapType(WelvavexMapType mapType) {
		currentMapType = mapType;
		// A new tile source each call; the zoom limits are recomputed for the new type, and queued
		// tile requests for the old source are dropped. The cast assumes the base provider is the
		// app's own tile provider.
		setTileSource(new WelvavexMapTileSource(mapType,context));
		
		setMinMaxZoomLevels();
		
		((WelvavexMapTileProvider)getTileProvider()).clearTileQueue();
	}
	
	/**
	 * The zoom range is the union of the base map type's range with the custom map provider's
	 * range (only while its overlay is in the list) and the secondary provider's range. Example:
	 * base 3 to 17 with a custom map of 10 to 20 gives 3 to 20.
	 */
	private void setMinMaxZoomLevels() {
		int min = currentMapType.getMinZoom();
		int max = currentMapType.getMaxZoom();
		if(getOverlays().contains(customMapsOverlay) && customMapTileProvider!=null) {
			min = Math.min(min, customMapTileProvider.getMinimumZoomLevel());
			max = Math.max(max, customMapTileProvider.getMaximumZoomLevel());
			
		}
		if(secondaryTileProvider!=null) {
			min = Math.min(min, secondaryTileProvider.getMinimumZoomLevel());
			max = Math.max(max, secondaryTileProvider.getMaximumZoomLevel());
			
		}
		
		this.setMinZoomLevel(Double.valueOf(min));
		this.setMaxZoomLevel(Double.valueOf(max));
	}


	/**
	 * Save the current position in the current map view so the map
	 * view can be restored to the same location later
	 * @param latKey preference key for latitude
	 * @param lonKey preference key for longitude
	 * @param zoomKey preference key for zoom level
	 */
	public void saveMapViewState (String latKey, String lonKey, String zoomKey) {
		// SharedPreferences has no double type, so each coordinate is stored as its raw long bits
		// and read back with Double.longBitsToDouble.
		SharedPreferences.Editor editor = mPrefs.edit();
		
		// hold on to the current map location so when the app is reopened, it starts at the same location
		editor.putLong(latKey, Double.doubleToRawLongBits(getMapCenter().getLatitude()));
		editor.putLong(lonKey, Double.doubleToRawLongBits(getMapCenter().getLongitude()));
		editor.putInt(zoomKey, getZoomLevel());
		editor.apply();
	}

	/**
	 * Restore the saved map type, falling back to the default map type
	 * if none is saved.
	 */
	public void restoreMapViewState () {
		// Restores only the map type; the position and zoom are restored by the four-argument
		// overload.
		WelvavexMapType type = mOutdoorsApplication.getMapType(this.context);
		if(type==null) {
			type=mOutdoorsApplication.getDefaultMapType();
			mOutdoorsApplication.setMapType(type, this.context);
		}
		setMapType(type);
	}
	
	/**
	 * If the map has been opened previously, it will center at the 
	 * previous location where the map was last shown and at the same
	 * zoom level; If this is the first time the map is being opened, 
	 * it will be centered on the user's current location.
	 * @param latKey preference key for latitude
	 * @param lonKey preference key for longitude
	 * @param zoomKey preference key for zoom level
	 * @param firstTimeKey preference key flagging the first time the map is opened, defaults to true
	 */
	public void restoreMapViewState (String latKey, String lonKey, String zoomKey, String firstTimeKey) {
		restoreMapViewState();
		
		// when app first starts up, open in map place where user is (if available)
		// else use the status quo
		if (mPrefs.getBoolean(firstTimeKey, true) == true) {
			if (!centerOnNextLocation()) {
				zoomToMyLocation();
			}
			mPrefs.edit().putBoolean(firstTimeKey, false).apply();
		}
		else {
			// Missing keys give zoom ZOOM_LEVEL_DEFAULT and bits 0, which is latitude and
			// longitude 0.0.
			int pastZoomLevel = mPrefs.getInt(zoomKey, ZOOM_LEVEL_DEFAULT);

			getController().setZoom(pastZoomLevel);
			
			double latitude = Double.longBitsToDouble(mPrefs.getLong(latKey, 0));
			double longitude = Double.longBitsToDouble(mPrefs.getLong(lonKey, 0));
			
			getController().setCenter(new GeoPoint(latitude, longitude));
		}
	}
	/**
	 * Sets active mapset for both the primary and the secondary map layers
	 * @param mapSetId active map set id
	 */
	public void setMapSetToUse(long mapSetId) {
		// Only a WelvavexMapTileProvider understands map sets. Any other base provider is left
		// alone.
		if(getTileProvider() instanceof WelvavexMapTileProvider) {
			((WelvavexMapTileProvider) getTileProvider()).setMapSetToUse(mapSetId);
		}
		// The secondary provider is read under the lock because removeSecondaryTileOverlay may
		// null it.
		synchronized (lock) {
			if(secondaryTileProvider!=null) {
				secondaryTileProvider.setMapSetToUse(mapSetId);
			}
		}
	}
	/**
	 * Add a new ItemizedIconOverlay to the map so it can be displayed
	 * @param itemOverlay overlay to add to the map
	 */
	public void addItemizedIconOverlay(ItemizedIconOverlay<MyOverlayItem> itemOverlay) {
		// An overlay already in the list is not added twice.
		if(itemOverlay != null && !getOverlays().contains(itemOverlay)) {
			getOverlays().add(itemOverlay);
			postInvalidate();
		}
	}
	
	/**
	 * Remove itemized icon overlay from the map so it is no longer displayed
	 * @param itemOverlay overlay to be removed from the map
	 */
	public void removeItemizedIconOverlay(ItemizedIconOverlay<MyOverlayItem> itemOverlay) {
		// Items are cleared even when the overlay was never added, and a repaint is posted only
		// when it was in the list.
		if(itemOverlay != null) {
			itemOverlay.removeAllItems();
			if(getOverlays().contains(itemOverlay)) {
				getOverlays().remove(itemOverlay);
				postInvalidate();
			}
		}
	}
	/**
	 * Update both primary and secondary map providers
	 */
	public void updateMaxAllowedSpace() {
		// The secondary provider is updated under the same lock as setMapSetToUse; the base
		// provider only when it is the app's own provider type.
		synchronized (lock) {
			if(secondaryTileProvider!=null) {
				secondaryTileProvider.updateMaxAllowedSpace();
			}
		}
		
		if(getTileProvider() instanceof WelvavexMapTileProvider) {
			((WelvavexMapTileProvider) getTileProvider()).updateMaxAllowedSpace();
		}
		
	}

	public void updatedWaypoint() {

		if(overlayWaypoint != null) {
			// Assumes the hosting activity is a TrackingBaseActivity.
			overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity) mActivity).getCurrentWaypoint());
		}
		
		this.postInvalidate();
		
	}

	/**
	 * Re-draws updates team markers if using Team Tracking
	 */
	public void updatedTeamTracking() {
		if(overlayTeam != null) {
			overlayTeam.updateTeamMarkers();
			this.postInvalidate();
		} 
	}
	
	public boolean hasMyLocationOverlay() {
		return overlayLocation != null;
	}
	
	public void enableFollowMe() {
		if(overlayLocation != null) {
			overlayLocation.enableFollowLocation();
		}
	}
	
	public void disableFollowMe() {
		if(overlayLocation != null) {
			overlayLocation.disableFollowLocation();
		}
	}
	
	/*
	 * @see org.osmdroid.views.MapView#zoomIn()
	 */
	protected boolean zoomIn() {
		// The listener gets the zoom level read after the controller call, so it sees the new
		// level.
		boolean retVal = getController().zoomIn();
		if(zoomlevelChangedListener != null)
			zoomlevelChangedListener.zoomChangedTo(getZoomLevel());
		return retVal;
	}
	
	/*
	 * @see org.osmdroid.views.MapView#zoomOut()
	 */
	protected boolean zoomOut() {
		boolean retVal = getController().zoomOut();
		if(zoomlevelChangedListener != null)
			zoomlevelChangedListener.zoomChangedTo(getZoomLevel());
		return retVal;
	}
	
	/*
	 * @see org.osmdroid.views.MapView#setZoomLevel(double)
	 */
	protected double setZoomLevel(double zoomLevel) {
		double retVal = getController().setZoom(zoomLevel);
		if(zoomlevelChangedListener != null)
			zoomlevelChangedListener.zoomChangedTo(getZoomLevel());
		return retVal;
	}
	
	/**
	 * Runnables held back while the map animates; zoomToTripExtent and zoomToExtents add to it,
	 * and onAnimationEnd drains it. Every access synchronizes on the list itself.
	 */
	private final ArrayList<Runnable> postAnimationActionsQueue = new ArrayList<Runnable>();
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		synchronized(postAnimationActionsQueue) {
			for(Runnable runnable : postAnimationActionsQueue) {
				mActivity.runOnUiThread(runnable);
			}
			postAnimationActionsQueue.clear();
		}
	}
	
	
	public void zoomToTripExtent() {
		zoomToTripExtent(null);
	}
	
	public void zoomToTripExtent(Trip t) {
		zoomToTripExtent(t, false);
	}
	
	/**
	 * Zoom the map to a region containing both the active trip and loaded guide trip (if any), if no trips 
	 * exist, this will zoom to the user location
	 * @param t Trip to zoom to, can be null 
	 * @param adjustClipRect true to adjust the clip rect as well
	 */
	public void zoomToTripExtent(Trip t, final boolean adjustClipRect) {

		// With no trip given, the region is the recording trip's extents expanded by the guide
		// trip's; with a trip given, only that trip's extents are used. Trip extents are read
		// between readLock and readUnlock.
		GeoRegion region = null;
		
		// This can be one of two trips based on passed in trip
		Trip currentTrip = null;
		
		if(t == null) {
			if(mOutdoorsApplication.tripActive()) {
				currentTrip = mOutdoorsApplication.getRecordingTrip();
				
				int ctxt = currentTrip.readLock();
				try {
					region = currentTrip.getExtents();
				} finally {
					currentTrip.readUnlock(ctxt);
				}
			}
			if(mOutdoorsApplication.guideTripActive()) {
				if(region != null)
					region.expand(mOutdoorsApplication.guideTrip().getExtents());
				else
					region = mOutdoorsApplication.guideTrip().getExtents();
			}
		} else {
			int ctxt = t.readLock();
			try {
				region = t.getExtents();
			} finally {
				t.readUnlock(ctxt);
			}
		}
		
		// Fall back to the user location if no trips exist
		if(region != null) {
			// Set center and zoom level based on trip itself
			final GeoRegion finalExtents = region;
			final org.osmdroid.util.BoundingBox bounds = new org.osmdroid.util.BoundingBox(region.getNorthBoundary(), region.getEastBoundary(), region.getSouthBoundary(), region.getWestBoundary());
			
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					// A single point: zoom in as far as possible
					if(finalExtents.isAPoint()) {
						getController().setCenter(bounds.getCenter());
						getController().zoomTo(getMaxZoomLevel());
					}
					else if(bounds.getLatitudeSpanE6() > 10 && bounds.getLongitudeSpanE6() > 10) {

						getController().setCenter(bounds.getCenter());
						getController().zoomToSpan(bounds.getLatitudeSpan(), bounds.getLongitudeSpan());
						Log.e("Test", bounds.getCenter().toString());
					}
					// If lat/lon spans are too small then use the default zoom level
					else {
						getController().setZoom(ZOOM_LEVEL_DEFAULT);
						getController().setCenter(bounds.getCenter());
					}
					
					// Check if clip rect overlay is active and adjust the clip rect extent
					if(adjustClipRect && overlayClipRect != null) {
						overlayClipRect.setBoundingBox(bounds);
					}
				}
			};
			
			// Controller calls made during an animation would be overridden by it, so the action
			// waits in the queue until onAnimationEnd.
			if(!isAnimating()) {
				mActivity.runOnUiThread(r);
			}
			else {
				synchronized (postAnimationActionsQueue) {
					postAnimationActionsQueue.add(r);
				}
			}
		}
		else {
			// With no trip extents at all the map centers on the user's position.
			zoomToMyLocation();
		}
		
		// Follow-me is turned off in every case, so the next location update does not pull the map
		// away from the requested view.
		if(overlayLocation != null)
			overlayLocation.disableFollowLocation();
	}
	
	
	/**
	 * A null region does nothing. Otherwise the map centers first, then zooms to the maximum for a
	 * single point or to the region's span, and follow-me is turned off; the same animation
	 * deferral as zoomToTripExtent applies.
	 */
	public void zoomToExtents(final GeoRegion extents) {

			
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(extents != null) {
					org.osmdroid.util.BoundingBox b = new  org.osmdroid.util.BoundingBox(extents.getNorthBoundary(), extents.getEastBoundary(), extents.getSouthBoundary(), extents.getWestBoundary());
					getController().setCenter(b.getCenter());
					
					if(extents.isAPoint()) {
						getController().zoomTo(getMaxZoomLevel());
					}
					else {
						getController().zoomToSpan(b.getLatitudeSpan(), b.getLongitudeSpan());
					}

					if(overlayLocation != null)
						overlayLocation.disableFollowLocation();
				}
			}
		};
		
		if(!isAnimating()) {
			mActivity.runOnUiThread(r);
		}
		else {
			synchronized (postAnimationActionsQueue) {
				postAnimationActionsQueue.add(r);
			}
		}
	}
	
	public void zoomToPoi(PointOfInterest poi) {
		GeoPoint location = new GeoPoint(poi.getLatitude(), poi.getLongitude());
		// Only centers on the POI; the zoom level is kept.
		getController().setCenter(location);
		if(overlayLocation != null)
			overlayLocation.disableFollowLocation();
	}
	
	public void zoomToGpsPosition(GpsPosition gpsPosition) {
		GeoPoint location = new GeoPoint(gpsPosition.getGpsFixData().getLatitude(), gpsPosition.getGpsFixData().getLongitude());
		getController().setCenter(location);
	}

	/**
	 * Zoom to user's current location at the given zoom level
	 * @param zoomLevel zoom level to set on the map
	 */
	public void zoomToMyLocation(int zoomLevel) {
		
		GpsFixData fastData = locationManager.getFastFixPosition();
		if(fastData != null && fastData.getLatitude() != 0 && fastData.getLongitude() != 0) {
			getController().setZoom(zoomLevel);
			GeoPoint location = new GeoPoint(fastData.getLatitude(), fastData.getLongitude());
			getController().setCenter(location);	
		} else {
			GpsFixData currentData = locationManager.getLastKnownPosition();
			if(currentData != null && currentData.getLatitude() != 0 && currentData.getLongitude() != 0) {
				getController().setZoom(zoomLevel);
				GeoPoint location = new GeoPoint(currentData.getLatitude(), currentData.getLongitude());
				getController().setCenter(location);	
			}
		}
		
	}
	
	/**
	 * Same fix order as the overload, but the zoom is kept. When no fix qualifies it falls back to
	 * zoom 4 centered on a fixed point.
	 */
	public void zoomToMyLocation() {

		GpsFixData fastData = locationManager.getFastFixPosition();
		if(fastData != null && fastData.getLatitude() != 0 && fastData.getLongitude() != 0) {
			GeoPoint location = new GeoPoint(fastData.getLatitude(), fastData.getLongitude());
			getController().setCenter(location);	
		} else {
			GpsFixData currentData = locationManager.getLastKnownPosition();
			if(currentData != null && currentData.getLatitude() != 0 && currentData.getLongitude() != 0) {
				GeoPoint location = new GeoPoint(currentData.getLatitude(), currentData.getLongitude());
				getController().setCenter(location);	
			}
			else {
				getController().setZoom(4);
				getController().setCenter(new GeoPoint(38.0, -97.0));
			}
		}

	}
	
	/**
	 * Center on the user's location once the first fix arrives
	 * @return true if the action was registered on the location overlay
	 */
	public boolean centerOnNextLocation() {
		
		// Without a location overlay nothing is registered and false is returned, and the caller
		// centers right away instead.
		if(overlayLocation != null) {
			
			boolean onFirstFix = overlayLocation.runOnFirstFix(new Runnable() {			
				@Override
			    public void run() {
					// The fix callback hops to the UI thread before moving the map, whatever
					// thread runs it.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					        zoomToMyLocation();
						}
			        });
			    }
			});
			
			if(onFirstFix) {
				return true;
			}
			
		}
		return false;
	}

	/**
	 * Pass through trackball events to the MapView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each D-pad direction scrolls 200 pixels and consumes the key; other keys go to MapView.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			scrollBy(0, -200);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scrollBy(0, 200);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			scrollBy(-200, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			scrollBy(200, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	
	@Override
	public void onPause() {
		Log.d("WelvavexMapView", "onPause...");
		// Location updates stop while paused; onResume restarts them with the same provider.
		if(overlayLocation != null)
			overlayLocation.disableMyLocation();
	}
	
	
	@Override
	public void onResume() {
		Log.d("WelvavexMapView", "onResume...");
		// Team markers are redrawn on resume, since positions may have changed while paused.
		if(overlayLocation != null)
			overlayLocation.enableMyLocation(locationProvider);
		if(overlayTeam != null) {
			overlayTeam.updateTeamMarkers();
		}
	}
	
	@Override
	public void onDetach() {
		// Releases, in order: the digital map bundles' points files, the compass listener, the
		// search cursor, then the stored GeoNames (deleted before the manager closes), and finally
		// MapView's own detach.
		Log.d("WelvavexMapView", "onDetach...");
		DigitalMapBundlesManager.getInstance().closePointsFiles();
		
		AndroidCompassHelper compass = AndroidCompassHelper.getInstance();
		compass.removeCompassListener(this);
		
		// Destroy anything associated with the search menu
		if(geoNameCursor != null)
			geoNameCursor.close();
		
		// Clean up geonames and close geonames manager
		geoNamesManager.deleteAllGeoNames();
		geoNamesManager.close();
		
		super.onDetach();
	}

	/**
	 * True while the ruler overlay exists; toggleRuler and isRulerShown use it.
	 */
	private boolean showRuler = false;
	
	public void toggleRuler() {
		if(showRuler) {
			if(overlayRuler != null) {
				getOverlays().remove(overlayRuler);
				overlayRuler.onDetach(this);
				overlayRuler = null;
				showRuler = false;
			}
		} else {
			// The ruler starts on the diagonal between the quarter and three-quarter points of the
			// view. Example: an 800 by 1200 view gives pixels (200, 300) and (600, 900), converted
			// to map positions below.
			PointF startLocation = new PointF(getWidth() / 4F, getHeight() / 4F);
			PointF endLocation = new PointF((getWidth() / 4F) * 3, (getHeight() / 4F) * 3);
			
			GeoPoint geoPointStart = (GeoPoint)getProjection().fromPixels((int)startLocation.x, (int)startLocation.y);
			GeoPoint geoPointEnd = (GeoPoint)getProjection().fromPixels((int)endLocation.x, (int)endLocation.y);
			
			// The ruler and both end markers share one cached drawable from rulerMarker().
			overlayRuler = new MapOverlayRuler(context, rulerMarker());
			overlayRuler.startMarker(rulerMarker(), geoPointStart);
			overlayRuler.endMarker(rulerMarker(), geoPointEnd);
			showRuler = true;
			getOverlays().add(overlayRuler);
		}
		this.postInvalidate();
	}
	
	public void updateRulerUnits() {
		
		if(overlayRuler!=null)
			overlayRuler.updateSystemUnits();
		if(scaleBarOverlay!=null) {
			// Only the exact value "english" selects imperial units; any other value gives metric.
			if(ConfigurationManager.unitSystem.get().equals("english")) {
				scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
			}
			else {
				scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
			}
			
		}
			
	}
	
	public boolean isRulerShown() {
		return showRuler;
	}
	
	private Drawable rulerMarker;
	/**
	 * The drawable is loaded on first use and reused afterwards.
	 */
	private Drawable rulerMarker() {
		if(rulerMarker == null) {
			rulerMarker = context.getResources().getDrawable(R.drawable.marker_ruler);
		}
		return rulerMarker;
	}
	
	public void setupRuler() {
		rulerButton = (ToggleButton) mActivity.findViewById(R.id.ruler_button);
		if(rulerButton != null) {
			rulerButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleRuler();
				}
			});
		}
	}
	
	public void setupOverlayButton() {
		setupOverlayButton(true);
	}
	
	
	/**
	 * The button is visible only when a secondary layer exists, its type id is not 'e', 'l' or
	 * 'u', and it is not one of the available map types. The listener shows the key image matching
	 * the layer type whenever the button is checked.
	 */
	public void setupOverlayButton(boolean setKeyChecked) {
		overlayKey = (ImageView) mActivity.findViewById(R.id.overlay_key);
		overlayButton = (ToggleButton) mActivity.findViewById(R.id.overlay_button);
		if(overlayButton != null) {
			// Only show the button for a secondary layer that is not 'e', 'l', 'u' or one of the available map types
			boolean show = overlayAdditionalLayer != null
					&& additionalLayerType.getId() != 'e'
					&& additionalLayerType.getId() != 'l'
					&& additionalLayerType.getId() != 'u'
					&& !((TrackingBaseActivity)mActivity).getOutdoorsApplication().getAvailableMapTypes().contains(additionalLayerType);
			overlayButton.setVisibility(show?View.VISIBLE:View.GONE);
			overlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!overlayButton.isChecked()) {
						overlayKey.setVisibility(View.GONE);
					}
					else {
						// An id with no case here keeps the previous image but still shows the
						// key.
						switch(additionalLayerType.getId()) {
						case 'w':
							overlayKey.setImageResource(R.drawable.key_wind);
							break;
						case 'z':
							overlayKey.setImageResource(R.drawable.key_forest);
							break;
						case 'f':
							overlayKey.setImageResource(R.drawable.key_temperature);
							break;
						case 'g':
							overlayKey.setImageResource(R.drawable.key_ocean_temperature);
							break;
						case 'b':
						case 'p':
							overlayKey.setImageResource(R.drawable.key_publiclands);
							break;
						case 'd':
						case 'q':
							overlayKey.setImageResource(R.drawable.key_doppler);
							break;
						}
						
						overlayKey.setVisibility(View.VISIBLE);
					}
				}
			});
			// Setting false first makes sure a following setChecked(true) changes the state, since
			// the listener only fires on a change; a button left checked from before has its key
			// hidden and shown again.
			overlayButton.setChecked(false);
			if(setKeyChecked && overlayButton.getVisibility() == View.VISIBLE)
				overlayButton.setChecked(true);
		}
	}
	
	
	public void setupKmlFillButton() {
		kmlFillButton = (ToggleButton) mActivity.findViewById(R.id.kml_fill_button);
		if(kmlFillButton != null) {
			kmlFillButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(overlayKML != null) {
						// Fill changes take effect on the next draw, hence the invalidate.
						overlayKML.setFill(isChecked);
						invalidate();
					}
				}
			});
		}
	}
	
	
	public void setupCustomMapTrasparencyButton() {
		customMapTransparencyButton= (ToggleButton) mActivity.findViewById(R.id.custom_map_transparency_button);
		if(customMapTransparencyButton!= null) {
			customMapTransparencyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(customMapsOverlay != null) {
						// Transparency is on when the toggle is unchecked. The overlay's cache is
						// cleared so tiles are redrawn with the new setting.
						CustomMapManager.getInstance().setTransparency(!isChecked);
						customMapsOverlay.clearCache();
						invalidate();
					}
				}
			});
		}
	}
	
	public void updateOverlayButton() {
		
		if(overlayButton != null) {
			// A different rule from setupOverlayButton: the button is visible when the current
			// secondary type is among the application's available map overlays, and this also runs
			// when additionalLayerType is null.
			overlayButton.setVisibility(((TrackingBaseActivity)mActivity).getOutdoorsApplication().getAvailableMapOverlays().contains(additionalLayerType)?View.VISIBLE:View.GONE);
		}
		
	}
	
	
	public void setupZoomExtents() {
		zoomExtentsButton = (ImageButton) mActivity.findViewById(R.id.zoomextents_button);
		if(zoomExtentsButton != null) {
			zoomExtentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomToTripExtent();
				}
			});
		}
	}
	
	
	/**
	 * Same as the no-argument version, but the button zooms to this trip and also moves the clip
	 * rectangle.
	 */
	public void setupZoomExtents(final Trip trip) {
		zoomExtentsButton = (ImageButton) mActivity.findViewById(R.id.zoomextents_button);
		if(zoomExtentsButton != null) {
			zoomExtentsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomToTripExtent(trip, true);
				}
			});
		}
	}
	
	public void setupFollowMe() {
		followMeButton = (ImageButton) mActivity.findViewById(R.id.followme_button);
		if(followMeButton != null) {
			
			followMeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFollowMe();
				}
			});
		}
	}
	
	private boolean followMeOn = false;
	
	public void toggleFollowMe() {
		
		// Without a location overlay the call does nothing, not even the toast.
		if(!hasMyLocationOverlay())
			return;
		
		if(!followMeOn) {
			// Follow-me turns on only if the GPS check passes; when it fails the state stays off
			// and the toast says off. followMeButton must have been set by setupFollowMe.
			boolean retVal = ((TrackingBaseActivity)mActivity).checkGPSAvailabilityAndRequest(Constants.LocationFeatures.FEATURE_FOLLOW_ME);
			if(retVal) {
				followMeOn = true;
				enableFollowMe();
				followMeButton.setBackgroundResource(R.drawable.button_followme_on);
			}
		} else {
			followMeOn = false;
			disableFollowMe();
			followMeButton.setBackgroundResource(R.drawable.button_followme_off);
		}
		
		int textId = followMeOn?R.string.follow_me_on:R.string.follow_me_off;
		Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * The overlay is created once; its follow-me listener keeps the button image, followMeOn and
	 * the toast in line with changes coming from the overlay itself. Later calls only move the
	 * overlay to the end of the list.
	 */
	public void setupLocationOverlay() {
		
		
		if(overlayLocation == null) {
			overlayLocation = new MapOverlayMyLocation(context, locationProvider, this);
			overlayLocation.setOnFollowMeListener(new MapOverlayMyLocation.OnFollowMeListener() {
				@Override
				public void followMeStateChanged(boolean isFollowing) {
					if(followMeButton != null) {
						followMeButton.setBackgroundResource(isFollowing?R.drawable.button_followme_on:R.drawable.button_followme_off);
						followMeOn = isFollowing;
						int textId = followMeOn?R.string.follow_me_on:R.string.follow_me_off;
						Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();
					}
					postInvalidate();
				}
			});
			getOverlays().add(overlayLocation);
		} else {
			getOverlays().remove(overlayLocation);
			getOverlays().add(overlayLocation);
		}
		
		
	}

	/**
	 * When rotation is turned off the gesture overlay is removed and the map is turned back to
	 * orientation 0.
	 */
	public void setupRotationGestureOverlay() {
		if(ConfigurationManager.Maps.mapRotationEnabled.get()) {
			if(rotationGestureOverlay==null) {
				rotationGestureOverlay = new RotationGestureOverlay(this);
				rotationGestureOverlay.setEnabled(true);
				getOverlays().add(rotationGestureOverlay);
			}
			else {
				getOverlays().remove(rotationGestureOverlay);
				getOverlays().add(rotationGestureOverlay);
			}
			
		}
		else {
			if(rotationGestureOverlay!=null) {
				getOverlays().remove(rotationGestureOverlay);
				rotationGestureOverlay.onDetach(this);
				rotationGestureOverlay = null;
				setMapOrientation(0);
			}
		}
	}
	
	public void setupZoomButtons() {
		// The zoom buttons show and fade out when enabled in configuration, and are never shown
		// otherwise.
		if(ConfigurationManager.Maps.zoomButtonsEnabled.get()) {
			getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
		}
		else {
			getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
		}
		
	}

	public void setupCrosshairOverlay(boolean isEnabled) {
		List<Overlay> overlays = getOverlays();
		if(isEnabled) {
			if(crosshairOverlay == null) {
				crosshairOverlay = new MapOverlayCrosshair(context);
				overlays.add(crosshairOverlay);
			} else {
				overlays.remove(crosshairOverlay);
				overlays.add(crosshairOverlay);
			}
		} else {
			if(crosshairOverlay != null) {
				overlays.remove(crosshairOverlay);
				crosshairOverlay.onDetach(this);
				crosshairOverlay = null;
			}
		}
	}
	

	
	/**
	 * The active trip goes just below the active POI overlay when that is in the list, else just
	 * below the current last overlay. Example: overlays [location, scaleBar, poi] give index 2,
	 * which yields [location, scaleBar, trip, poi]; an empty list gives -1 and the trip is
	 * appended. For an existing overlay the index is taken before it is removed.
	 */
	public void setupTripOverlay(boolean isActive, Trip trip, MapOverlayTrip.TrackTappedHandler handler) {
		
		if(isActive) {
			// Insert the trip below the active POI overlay if present, otherwise below the topmost overlay
			int indexOfAlternativePOIOverlay = getOverlays().size() - 1;
			if(overlayPoiActiveTrip != null && getOverlays().contains(overlayPoiActiveTrip)) {
				int indexOfOverlay = getOverlays().indexOf(overlayPoiActiveTrip);
				if(indexOfOverlay != -1) {
					indexOfAlternativePOIOverlay = getOverlays().indexOf(overlayPoiActiveTrip);
				}
			} 
			ActivityRecorder recorder = mOutdoorsApplication.getActivityRecorder();
			
			if(overlayActiveTrip == null) {
				// The recorder is passed so the overlay can draw the trip being recorded; a new
				// recorder replaces the old one on reuse.
				overlayActiveTrip = new MapOverlayTrip(context, trip, false, recorder, handler);
				if(indexOfAlternativePOIOverlay == -1)
					getOverlays().add(overlayActiveTrip);
				else 
					getOverlays().add(indexOfAlternativePOIOverlay, overlayActiveTrip);
				
			} else {
				getOverlays().remove(overlayActiveTrip);
				overlayActiveTrip.setTrip(trip);
				overlayActiveTrip.setRecorder(recorder);
				if(indexOfAlternativePOIOverlay == -1)
					getOverlays().add(overlayActiveTrip);
				else 
					getOverlays().add(indexOfAlternativePOIOverlay, overlayActiveTrip);
			}
		} else {
			if(overlayActiveTrip != null) {
				getOverlays().remove(overlayActiveTrip);
				overlayActiveTrip.onDetach(this);
				overlayActiveTrip = null;
			}
		}
	}
	
	
	public void setupPoiOverlay(boolean isActive, MapOverlayPOI.OnPOITappedListener onpoiTappedListener, Trip trip) {
		// A new POI overlay object is built on every call, but the four-argument version uses it
		// only when no active-trip POI overlay exists yet.
		setupPoiOverlay(new MapOverlayPOI(context, trip, false), isActive, onpoiTappedListener, trip);
	}
	
	/**
	 * When an overlay already exists, the passed one is ignored and only the trip changes. The tap
	 * listener is set only at creation, falling back to the view's default POI listener when none
	 * is given.
	 */
	public void setupPoiOverlay(MapOverlayPOI poiOverlay, boolean isActive, MapOverlayPOI.OnPOITappedListener onpoiTappedListener, Trip trip) {

		if(isActive) {
			if(overlayPoiActiveTrip == null) {			
				overlayPoiActiveTrip = poiOverlay;
				overlayPoiActiveTrip.setMapView(this);
				overlayPoiActiveTrip.setOnPOITappedListener(onpoiTappedListener!=null?
						onpoiTappedListener : onPOITappedListener);
				getOverlays().add(overlayPoiActiveTrip);
			} else {
				getOverlays().remove(overlayPoiActiveTrip);
				overlayPoiActiveTrip.setTrip(trip);
				getOverlays().add(overlayPoiActiveTrip);
			}
		} else {
			if(overlayPoiActiveTrip != null) {
				getOverlays().remove(overlayPoiActiveTrip);
				overlayPoiActiveTrip.onDetach(this);
				overlayPoiActiveTrip = null;
			}
		}
	}

	public void setupWaypointOverlay(boolean isActive) {
		if(isActive) {
			if(overlayWaypoint == null) {
				overlayWaypoint = new MapOverlayWaypoint(context);
				// The current waypoint is read from the activity on creation and on every reuse,
				// so the activity must be a TrackingBaseActivity.
				overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity) mActivity).getCurrentWaypoint());
				getOverlays().add(overlayWaypoint);
			} else {
				getOverlays().remove(overlayWaypoint);
				overlayWaypoint.setCurrentWaypoint(((TrackingBaseActivity) mActivity).getCurrentWaypoint());
				getOverlays().add(overlayWaypoint);
			}
		} else {
			if(overlayWaypoint != null) {
				getOverlays().remove(overlayWaypoint);
				overlayWaypoint.onDetach(this);
				overlayWaypoint = null;
			}
		}
	}
	
	
	public void setupGuideTripOverlay(boolean isActive, Trip trip, MapOverlayTrip.TrackTappedHandler handler) {
		
		if(isActive) {
			if(overlayGuideTrip == null) {
				// true marks the overlay as a guide trip, and no recorder is given since nothing
				// is being recorded.
				overlayGuideTrip = new MapOverlayTrip(context, trip, true, null, handler);
				getOverlays().add(overlayGuideTrip);
			} else {
				getOverlays().remove(overlayGuideTrip);
				overlayGuideTrip.setTrip(trip);
				getOverlays().add(overlayGuideTrip);
			}
		} else {
			if(overlayGuideTrip != null) {
				getOverlays().remove(overlayGuideTrip);
				overlayGuideTrip.onDetach(this);
				overlayGuideTrip = null;
			}
		}
	}
	
	public void setupGuidePoiOverlay(boolean isActive, MapOverlayPOI.OnPOITappedListener onpoiTappedListener, Trip trip) {
		setupGuidePoiOverlay(new MapOverlayPOI(context, trip, true), isActive, onpoiTappedListener, trip);
	}
	
	/**
	 * Same create, reuse or remove rules as setupPoiOverlay, for the guide trip's POI overlay.
	 */
	public void setupGuidePoiOverlay(MapOverlayPOI mapOverlayPOI, boolean isActive, MapOverlayPOI.OnPOITappedListener onpoiTappedListener, Trip trip) {

		if(isActive) {
			if(overlayPoiGuideTrip == null) {			
				overlayPoiGuideTrip = mapOverlayPOI;
				overlayPoiGuideTrip.setMapView(this);
				overlayPoiGuideTrip.setOnPOITappedListener(onpoiTappedListener!=null?
						onpoiTappedListener:onPOITappedListener);
				getOverlays().add(overlayPoiGuideTrip);
			} else {
				getOverlays().remove(overlayPoiGuideTrip);
				overlayPoiGuideTrip.setTrip(trip);
				getOverlays().add(overlayPoiGuideTrip);
			}
		} else {
			if(overlayPoiGuideTrip != null) {
				getOverlays().remove(overlayPoiGuideTrip);
				overlayPoiGuideTrip.onDetach(this);
				overlayPoiGuideTrip = null;
			}
		}
	}


	/**
	 * The route overlay gets the point listener and this view only at creation; reuse only swaps
	 * the trip.
	 */
	public void setupRouteOverlay(boolean isActive, Trip trip, MapOverlayRoute.RoutePointListener handler) {
		if(isActive) {
			if(overlayRoute == null) {
				overlayRoute = new MapOverlayRoute(context, trip, handler, this);
				getOverlays().add(overlayRoute);
			} else {
				getOverlays().remove(overlayRoute);
				overlayRoute.setTrip(trip);
				getOverlays().add(overlayRoute);
			}
		} else {
			if(overlayRoute != null) {
				getOverlays().remove(overlayRoute);
				overlayRoute.onDetach(this);
				overlayRoute = null;
			}
		}
	}
	

	public void setupMapOverlayKML(boolean showKML, KmlPlace kmlPlace) {
		
		// The KML overlay object is reused, but its content is replaced with kmlPlace on every
		// call. The fill button's visibility changes are posted to the UI thread.
		if(showKML) {
			if(overlayKML==null) {
				overlayKML = new MapOverlayKML(context);
			}
			getOverlays().remove(overlayKML);
			overlayKML.setKML(kmlPlace);
			getOverlays().add(overlayKML);
			
			if(kmlFillButton != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kmlFillButton.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		else if(overlayKML!=null) {
			getOverlays().remove(overlayKML);
			overlayKML.onDetach(this);
			overlayKML=null;
			
			if(kmlFillButton != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kmlFillButton.setVisibility(View.GONE);
					}
				});
			}
		}
	}


	/**
	 * Code the social tracking overlay was built for; a different active code tears the overlay
	 * down and rebuilds it.
	 */
	private String buddyFinderCode = null;
	
	/**
	 * With an active code, a changed code stops the running location updates and drops the
	 * overlay. A missing overlay leads to Firebase authentication, after which a listener rebuilds
	 * the buddy team from each data snapshot and creates the overlay on the first one. Without a
	 * code the overlay is removed.
	 */
	public void setupSocialTrackingOverlay() {
		final String code = BuddyFinderHelper.getInstance().getActiveCode();
		if(code != null) {
			
			// If the active code changed, remove the existing overlay
			if(!code.equals(buddyFinderCode)) {
				// Clear the existing overlay since code was changed
				buddyFinderCode = code;
				BuddyFinderHelper.getInstance().stopLocationUpdate();
				if(overlaySocialTracking != null) {
					getOverlays().remove(overlaySocialTracking);
					overlaySocialTracking.onDetach(this);
					overlaySocialTracking = null;
				}
			}
			
			if(overlaySocialTracking == null) {
				Firebase.AuthResultHandler authResultHandler = new Firebase.AuthResultHandler() {
					  @Override
					  public void onAuthenticated(final AuthData authData) {
						  // The authenticated uid marks the user's own entry, which is skipped
						  // when building the team.
						  final String authId = authData.getUid();
						  Log.w("WelvavexMapView", "Authenticated successfully. authId: " + authId);
						  BuddyFinderHelper.getInstance().setFirebaseAuthId(authId);
						  BuddyFinderHelper.getInstance().updateFilters();
						  final ValueEventListener event = new ValueEventListener() {
							  
						      @Override
						      public void onDataChange(DataSnapshot snapshot) {
						    	  // The team is rebuilt from scratch on every change, so buddies
						    	  // missing from the snapshot disappear.
						    	  Team team = new Team();
						    	  		for(DataSnapshot userFeed : snapshot.getChildren()) {
						    	  			String key = userFeed.getKey();
						    	  			// A child is used only when it is not the user's own
						    	  			// key and has alias, latitude, longitude and updatedAt
						    	  			// values.
						    	  			if(authId == null || !authId.equals(key)) {
							    	  			if(userFeed.child("alias") != null && userFeed.child("alias").getValue() != null) {
								    	  			if(userFeed.child("latitude") != null && userFeed.child("latitude").getValue() != null) {
								    	  				if(userFeed.child("longitude") != null && userFeed.child("longitude").getValue() != null) {
								    	  					if(userFeed.child("updatedAt") != null && userFeed.child("updatedAt").getValue() != null) {
								    	  					
								    	  						// The casts assume updatedAt is stored as a Long and
								    	  						// the coordinates as Doubles; any other stored type
								    	  						// throws ClassCastException.
								    	  						long lastUpdatedAt = (Long) userFeed.child("updatedAt").getValue();
		
									    	  					long updateFilter = BuddyFinderHelper.getInstance().getUpdateFilter();
									    	  					boolean shouldAdd = false;
									    	  					// A filter of -1 keeps every buddy; otherwise only
									    	  					// buddies updated less than the filter in
									    	  					// milliseconds ago. Example: with a filter of 600000
									    	  					// a buddy updated 300000 ms ago is kept and one
									    	  					// updated 900000 ms ago is not.
									    	  					if(updateFilter == -1)
									    	  						shouldAdd = true;
									    	  					else if(System.currentTimeMillis() - lastUpdatedAt < updateFilter)
									    	  						shouldAdd = true;
									    	  					
									    	  					if(shouldAdd) {
									    	  						String alias = (String) userFeed.child("alias").getValue();
									    	  						double lat = (Double) userFeed.child("latitude").getValue();
									    	  						double lon = (Double) userFeed.child("longitude").getValue();
									    	  				
									    	  						User buddy = new User();
									    	  						buddy.setName(alias);
									    	  						buddy.setLastKnownLocation(lat, lon);
									    	  						buddy.setLastUpdateUTCTimestamp(lastUpdatedAt);
									    	  						buddy.setSocialTracking(true);
									    	  						team.addMember(buddy);
									    	  					}
								    	  					}
									    	  							
								    	  				}
								    	  			}
							    	  			}
						    	  			}
						    	  		}
						    	  		// The overlay is created when the first snapshot arrives;
						    	  		// later snapshots replace its team and redraw the markers.
						    	  		if(overlaySocialTracking == null) {
						    	  			overlaySocialTracking = new MapOverlayTeam(mActivity, WelvavexMapView.this, team);
						    	  			getOverlays().add(overlaySocialTracking);
						    	  		} else {
						    	  			overlaySocialTracking.setTeam(team);
						    	  			overlaySocialTracking.updateTeamMarkers();
						    	  		}
						      }
						      @Override
						      public void onCancelled(FirebaseError firebaseError) {
						    	  Log.w("WelvavexMapView", firebaseError.getMessage());
						      }
						 };
						  // The listener is handed to the helper before updates start, so the
						  // first update has a receiver.
						  BuddyFinderHelper.getInstance().setEventListener(event);
						  BuddyFinderHelper.getInstance().startLocationUpdate();
					  }
					  @Override
					  public void onAuthenticationError(final FirebaseError error) {
						  Log.w("WelvavexMapView", "Error authenticating Firebase user: " + error.getDetails());
					  }
				};
				
				// Without a code-specific reference nothing is set up and the overlay stays
				// absent.
				Firebase firebaseRef = BuddyFinderHelper.getInstance().getCodeSpecificFirebaseRef();
				if(firebaseRef != null) {
					AuthData authData = firebaseRef.getAuth();
					
					// getExpires is in seconds, so it is compared with the current time in
					// seconds. Example: an expiry of 1000 when the clock reads 1500 seconds forces
					// a new token login; an expiry still ahead reuses the session and calls the
					// handler directly.
					if(authData == null || authData.getExpires() < (System.currentTimeMillis() / 1000))
						firebaseRef.authWithCustomToken(BuddyFinderHelper.getInstance().getToken(), authResultHandler);
					else {
						Log.w("WelvavexMapView", "Already authenticated. BuddyFinderAuthId: " + authData.getUid());
						authResultHandler.onAuthenticated(authData);
					}
				}
			} else {
				getOverlays().remove(overlaySocialTracking);
				getOverlays().add(overlaySocialTracking);
			}
		} else {
			if(overlaySocialTracking != null) {
				getOverlays().remove(overlaySocialTracking);
				overlaySocialTracking.onDetach(this);
				overlaySocialTracking = null;
			}
		}
		
	}
	
	/**
	 * Location fetching starts only while a team is being tracked, and stops when the overlay is
	 * removed.
	 */
	public void setupTeamOverlay(boolean isActive, Team team) {
		if(isActive) {
			if(overlayTeam == null) {
				overlayTeam = new MapOverlayTeam(mActivity, this, team);
				if(TeamTrackingService.getCurrentlyTrackingTeam() != null) {
					TeamTrackingService.startGetLocations();
				}
				getOverlays().add(overlayTeam);
			} else {
				getOverlays().remove(overlayTeam);
				if(TeamTrackingService.getCurrentlyTrackingTeam() != null) {
					TeamTrackingService.startGetLocations();
				}
				getOverlays().add(overlayTeam);
			}
		} else {
			if(overlayTeam != null) {
				getOverlays().remove(overlayTeam);
				overlayTeam.onDetach(this);
				overlayTeam = null;
				TeamTrackingService.stopGetLocations();
			}
		}
	}
	
	
	public void setupScaleBarOverlay() {
		
		if(scaleBarOverlay==null) {
			scaleBarOverlay = new ScaleBarOverlay(this);
			getOverlays().add(scaleBarOverlay);
			// The scale bar's offset comes from dimension resources; units are reapplied on every
			// call through updateRulerUnits.
			scaleBarOverlay.enableScaleBar();
			scaleBarOverlay.setScaleBarOffset(
					(int)context.getResources().getDimension(R.dimen.scalebar_offset_x),
					(int)context.getResources().getDimension(R.dimen.scalebar_offset_y));
		}
		else {
			getOverlays().remove(scaleBarOverlay);
			getOverlays().add(scaleBarOverlay);
		}
		updateRulerUnits();
	}
	
	public void setupClipRectOverlay(boolean isActive) {
		if(isActive) {
			if(overlayClipRect == null) {
				// false here, true in the map pack version; the other constructor argument is
				// never changed afterwards.
				overlayClipRect = new MapOverlayClipRect(context, false);
				getOverlays().add(overlayClipRect);
			} else {
				getOverlays().remove(overlayClipRect);
				getOverlays().add(overlayClipRect);
			}
		} else {
			if(overlayClipRect != null) {
				getOverlays().remove(overlayClipRect);
				overlayClipRect.onDetach(this);
				overlayClipRect = null;
			}
		}
	}
	
	
	/**
	 * Shows the clip rectangle of a map pack and, when first created, picks a map type from the
	 * pack and zooms to its region. An unknown pack shows an error toast and returns. toCenter,
	 * when given, is changed in place to the midpoint of the rectangle.
	 */
	public void setupClipRectOverlay(boolean isActive, long mapPackId, GeoPoint toCenter) {
		if(isActive) {
			MapPackManager mapPackManager = mOutdoorsApplication.getMapPackManager();
			if(mapPackManager != null) {
				
				GeoPoint[] boundingBox = mapPackManager.getBoundingRect(mapPackId);
				if(boundingBox == null) {
					Utils.UI.showToast(mActivity, R.string.error_no_overlay_pack);
					return;
				}
				// Center of the bounding rect
				
				GeodeticCoordinate startCoordinateTemp = new GeodeticCoordinate(boundingBox[0].getLatitude(), boundingBox[0].getLongitude());
				GeodeticCoordinate endCoordinateTemp = new GeodeticCoordinate(boundingBox[2].getLatitude(), boundingBox[2].getLongitude());
				
				GeodeticCoordinate center = GeodeticUtil.findMidpoint(startCoordinateTemp, endCoordinateTemp);
				if(toCenter!=null) {
					toCenter.setCoords(center.getLatitude(), center.getLongitude());
				}
				
				if(overlayClipRect == null) {
					overlayClipRect = new MapOverlayClipRect(context, true);
					overlayClipRect.setBoundingRect(boundingBox);
					
					char[] mapTypes = mapPackManager.getMapTypes(mapPackId);
					char mapTypeToUse = ' ';
					// The first map type with a middle zoom level other than -1 is chosen; if none
					// has one, the last type is kept. Example: when the first type returns -1 and
					// the second returns 12, the second is used.
					for(int i = 0; i < mapTypes.length; i++) {
						mapTypeToUse = mapTypes[i];
						int midZoom = mapPackManager.getMidZoomLevel(mapPackId, mapTypeToUse);
						if(midZoom != -1) {
							break;
						}
					}
					
					// An empty type list leaves ' ', and when no map type matches the id the map
					// type is not changed. The choice is saved through the application, not
					// applied here directly.
					WelvavexMapType mapType = mOutdoorsApplication.getMapType(mapTypeToUse);
					if(mapType != null) {
						mOutdoorsApplication.setMapType(mapType.getId(), mActivity);
					}
					getOverlays().add(overlayClipRect);
					
					// Zooming waits for any running animation, as zoomToExtents does.
					zoomToExtents(mapPackManager.getBoundingRegion(mapPackId));

				} else {
					getOverlays().remove(overlayClipRect);
					getOverlays().add(overlayClipRect);
				}
			}
		} else {
			if(overlayClipRect != null) {
				
				getOverlays().remove(overlayClipRect);
				overlayClipRect.onDetach(this);
				overlayClipRect = null;
		        
			}
		}
	}
	
	public MapOverlayClipRect getOverlayClipRect() {
		return overlayClipRect;
	}
	
	public void setupMapCacheLoadedTripOverlay(boolean isActive, Trip trip) {
		if(isActive) {
			if(overlayMapCacheLoadedTrip == null) {
				overlayMapCacheLoadedTrip = new MapOverlayTrip(context, trip, true, null, null);
				getOverlays().add(overlayMapCacheLoadedTrip);
			} else {
				getOverlays().remove(overlayMapCacheLoadedTrip);
				overlayMapCacheLoadedTrip.setTrip(trip);
				getOverlays().add(overlayMapCacheLoadedTrip);
			}
		} else {
			if(overlayMapCacheLoadedTrip != null) {
				getOverlays().remove(overlayMapCacheLoadedTrip);
				overlayMapCacheLoadedTrip.onDetach(this);
				overlayMapCacheLoadedTrip = null;
			}
		}
	}

	public void setupMapCacheLoadedPOIOverlay(boolean isActive, Trip trip) {

		if(isActive) {
			if(overlayMapCacheLoadedPOI == null) {			
				overlayMapCacheLoadedPOI = new MapOverlayPOI(context, trip, true);
				overlayMapCacheLoadedPOI.setMapView(this);
				getOverlays().add(overlayMapCacheLoadedPOI);
			} else {
				getOverlays().remove(overlayMapCacheLoadedPOI);
				overlayMapCacheLoadedPOI.setTrip(trip);
				getOverlays().add(overlayMapCacheLoadedPOI);
			}
		} else {
			if(overlayMapCacheLoadedPOI != null) {
				getOverlays().remove(overlayMapCacheLoadedPOI);
				overlayMapCacheLoadedPOI.onDetach(this);
				overlayMapCacheLoadedPOI = null;
			}
		}
	}
	/**
	 * Remove previously loaded trip and related POI overlays;
	 */
	public void clearExistingMapCacheLoadedTrip() {
		if(overlayMapCacheLoadedTrip != null) {
			getOverlays().remove(overlayMapCacheLoadedTrip);
			overlayMapCacheLoadedTrip.onDetach(this);
			overlayMapCacheLoadedTrip = null;
		}
		if(overlayMapCacheLoadedPOI != null) {
			getOverlays().remove(overlayMapCacheLoadedPOI);
			overlayMapCacheLoadedPOI.onDetach(this);
			overlayMapCacheLoadedPOI = null;
		}
	}

	
	/**
	 * Clear the existing secondary map layer and disable the secondary map layer
	 * by passing in null
	 * @param type WelvavexMapType of secondary map layer to display, null value is allowed 
	 */
	public void setupAdditionalLayerOverlay(WelvavexMapType type) {
		if(type!=null && type.getId()!='n') {
			additionalLayerType=type;
			if(overlayAdditionalLayer!=null) {
				removeSecondaryTileOverlay(overlayAdditionalLayer);
			}
			
			overlayAdditionalLayer = insertSecondaryTileOverlayToBottom(context, type, 150);
			
			if(secondaryTileProvider!=null) {
				// The zoom range is widened to include the secondary provider's limits;
				// mMaximumZoomLevel and mMinimumZoomLevel are MapView's current limits.
				setMaxZoomLevel(Math.max(mMaximumZoomLevel.doubleValue(), secondaryTileProvider.getMaximumZoomLevel()));
				setMinZoomLevel(Math.min(mMinimumZoomLevel.doubleValue(), secondaryTileProvider.getMinimumZoomLevel()));
			}
		}
		else {
			if(overlayAdditionalLayer!=null) {
				removeSecondaryTileOverlay(overlayAdditionalLayer);
				overlayAdditionalLayer=null;
				additionalLayerType = null;
			}
		}
		
		updateOverlayButton();
	}


	public void setupPlatDataOverlay(boolean show) {

		// The overlay stays only while the private land layer is purchased; without it, an
		// existing overlay is removed even when show is true.
		if(show && PurchaseManager.getInstance().isPrivateLandLayerAvailable()) {
			if(platDataOverlay == null) {
				platDataOverlay = new MapOverlayPlatData(context, this, mOutdoorsApplication);
				platDataOverlay.setOnPOITappedListener(onPlatMarkerTappedListener);
				getOverlays().add(platDataOverlay);
				
				// Prepare initial visible set of plat data tiles
				((MyTilesOverlay)getOverlayManager().getTilesOverlay()).requestAllTilesOnScreen();
			} else {
				getOverlays().remove(platDataOverlay);
				getOverlays().add(platDataOverlay);
				
				// Prepare initial visible set of plat data tiles
				((MyTilesOverlay)getOverlayManager().getTilesOverlay()).requestAllTilesOnScreen();
			}
		} else if(platDataOverlay != null) {
			getOverlays().remove(platDataOverlay);
			platDataOverlay.onDetach(this);
			platDataOverlay = null;
		}
		
	}

	
	
	public void setupCustomMapOverlay(boolean showCustomMap,Trip trip) {
		if(showCustomMap) {
			
			if(customMapsOverlay==null) {
				// The custom map provider array asks the module provider first and then the
				// approximater, which is fed from that same module provider, for tiles it lacks.
				CustomMapTileSource tileSource = new CustomMapTileSource(context);
				WelvavexMapTileCustomMapProvider moduleProvider = new WelvavexMapTileCustomMapProvider(context, tileSource);
				MapTileApproximater approximater = new MapTileApproximater();
				approximater.addProvider(moduleProvider);
                customMapTileProvider = new MapTileProviderArray(tileSource, registerReceiver, new MapTileModuleProviderBase[] {moduleProvider, approximater });
                
                // setMinMaxZoomLevels counts this provider's zoom range only while the overlay is
                // in the list, and only when setMapType runs.
                customMapsOverlay = new MapOverlayCustomMap(customMapTileProvider, this.context, trip, false);
                getOverlays().add(customMapsOverlay);
			}
			else {
				getOverlays().remove(customMapsOverlay);
                customMapsOverlay.setTrip(trip);
                getOverlays().add(customMapsOverlay);
			}
			
			if(customMapTransparencyButton != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						customMapTransparencyButton.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		else if(customMapsOverlay!=null) {
			getOverlays().remove(customMapsOverlay);
			customMapsOverlay.onDetach(this);
			customMapsOverlay=null;
			// The provider array is dropped with the overlay, so the next showing builds a new
			// one.
			customMapTileProvider=null;
			
			if(customMapTransparencyButton != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						customMapTransparencyButton.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	
	private void showPlatMapPopupTable(PlatMarker m, int posX, int posY) {

		// The table rows come from the marker's own points file, looked up by its reference
		// number.
		PreGeneratedPointsFile pointsFile = m.getOwningPointsFile();
		NameValue[] nameValues = pointsFile.extractNameValueForMarkerRefNumber(m.getReferenceNum());

		MapPopupTable popup = new MapPopupTable(mActivity, m.getTitle(), nameValues);
		popup.show(this, posX, posY);
	}
	
	
	/**
	 * The movable item of the active trip's POIs wins; the guide trip's is used only when the
	 * active trip has none.
	 */
	public MyOverlayItem getCurrentMoveableItem() {
		MyOverlayItem currentItem = overlayPoiActiveTrip!=null?
				overlayPoiActiveTrip.getMovableItem():
					null;
				
		if(currentItem==null && overlayPoiGuideTrip!=null) {
			currentItem = overlayPoiGuideTrip.getMovableItem();
		}
		return currentItem;
	}
	
	/**
	 * Only the active trip's POI overlay is consulted.
	 */
	public MyOverlayItem getCurrentMoveableItem(Media media) {
		return overlayPoiActiveTrip!=null?
				overlayPoiActiveTrip.getMovableItem():
					null;
	}
	
	
	public void updateRouteOverlay(boolean inViewMode) {
		// Check if route overlay is present and update it
		if(overlayRoute != null) {
			overlayRoute.update();
			// The route always updates, but a repaint is posted only in view mode.
			if(inViewMode)
				postInvalidate();
		}
	}
	
	/**
	 * Wires the search button, result list, loading box and search text, and creates the Handler
	 * that receives results. It must run before any search or refreshResults. searchContainer is
	 * used without a null check on SDK 11 and later.
	 */
	public void setupSearchMenu() {
		mSearchButton = (ToggleButton) mActivity.findViewById(R.id.search_button);
		if(mSearchButton != null) {
			mSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSearch();
				}
			});
		}

		mSearchMenu = mActivity.findViewById(R.id.search_menu);
		if(mSearchMenu != null) {
			mSearchMenu.setVisibility(View.GONE);
		}
		ViewGroup searchContainer = (ViewGroup) mActivity.findViewById(R.id.searchContainer);
		if (Build.VERSION.SDK_INT >= 11) {
			LayoutTransition layoutTransition = new LayoutTransition();
			// Animating size changes with CHANGING needs API 16, so older versions keep only the
			// default transitions.
			if (Build.VERSION.SDK_INT >= 16) {
				layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
			}
			searchContainer.setLayoutTransition(layoutTransition);
		}

		searchResultsListView = (ListView) mActivity.findViewById(R.id.SearchResultsList);
		loadingBox = (LinearLayout) mActivity.findViewById(R.id.searchLoadingBox);
		// Populate results

		buttonSearch = (Button) mActivity.findViewById(R.id.buttonSearch);
		// Shows whatever GeoNames results are already stored, without a no-results toast.
		refreshResults(false);

		final EditText searchEditText = (EditText) mActivity.findViewById(R.id.searchEditText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					buttonSearchClicked(searchEditText);
					handled = true;
				}
				return handled;
			}
		});
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					//hide keyboard
					((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
		});
		// The Handler is bound to the looper of the thread that calls this method, so results
		// posted by the search thread run there. An Exception shows an error toast, a coordinate
		// centers the map, and any other message reloads the stored results with a toast when
		// there are none. The button is enabled again in every case.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				buttonSearch.setEnabled(true);
				loadingBox.setVisibility(LinearLayout.GONE);
				if(msg.obj!=null && msg.obj instanceof Exception) {
					// A WelvavexException's message is shown as is. Any other exception gets the
					// generic search error.
					if(msg.obj instanceof WelvavexException)
					((OutdoorsBaseActivity) mActivity).showToast(((Exception)msg.obj).getMessage());
					else
						((OutdoorsBaseActivity) mActivity).showToast(R.string.error_search);	
				}
				else if(msg.obj!=null && msg.obj instanceof GeodeticCoordinate) {
					GeodeticCoordinate geo = (GeodeticCoordinate)msg.obj;
					getController().setCenter(new GeoPoint(geo.getLatitude(), geo.getLongitude()));
					((OutdoorsBaseActivity) mActivity).showToast("Centered at Lat:"+geo.getLatitude()+" Long:"+geo.getLongitude());
					refreshResults(false);
				}
				else {
					refreshResults(true);
				}
				searchResultsListView.setVisibility(View.VISIBLE);
			}
		};
	}
	/**
	 * The old cursor is closed before a new one is fetched. The adapter is made once with empty
	 * column mappings, because getView binds every row by hand; later calls only swap its cursor.
	 */
	protected void refreshResults(final boolean showToastIfNoResults) {

		if(geoNameCursor != null)
			geoNameCursor.close();
		
		geoNameCursor = geoNamesManager.getGeoNamesCursor();
		if(geoNameCursor.getCount() == 0 && showToastIfNoResults) {
			((OutdoorsBaseActivity) mActivity).showToast(R.string.no_results);	
		}
		if(geoNameAdapter == null) {
			geoNameAdapter = new SimpleCursorAdapter(mActivity, R.layout.list_item_geoname, geoNameCursor, new String[] {}, new int[] {}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View v = convertView;
					if(v == null) {
						LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.list_item_geoname, null);
					}

					// Rows read the cursor field directly, so the position is set before reading
					// columns geoname, latitude, longitude, feature_name, county and state.
					geoNameCursor.moveToPosition(position);
					final TextView geoNameText = (TextView) v.findViewById(R.id.geoname_place);
					geoNameText.setText(geoNameCursor.getString(geoNameCursor.getColumnIndex("geoname")));

					// Make copy since it may be accessed in an anonymous function and the cursor may change
					final double latitude = geoNameCursor.getDouble(geoNameCursor.getColumnIndex("latitude"));
					final double longitude = geoNameCursor.getDouble(geoNameCursor.getColumnIndex("longitude"));
					final String geoName = geoNameCursor.getString(geoNameCursor.getColumnIndex("geoname"));

					String featureName = geoNameCursor.getString(geoNameCursor.getColumnIndex("feature_name"));
					String county = geoNameCursor.getString(geoNameCursor.getColumnIndex("county"));
					String state = geoNameCursor.getString(geoNameCursor.getColumnIndex("state"));

					// Non-blank parts are joined with ", ". Example: feature "Summit", blank
					// county and state "North" give "Summit, North".
					StringBuffer sb = new StringBuffer();
					boolean addComma = false;
					if(featureName.trim().length() != 0) {
						sb.append(featureName);
						addComma = true;
					}
					if(county.trim().length() != 0) {
						if(addComma) {
							sb.append(", ");
						}
						sb.append(county);
						addComma = true;
					}
					if(state.trim().length() != 0) {
						if(addComma) {
							sb.append(", ");
						}
						sb.append(state);
					}

					String details = sb.toString();
					final TextView geoNameDetails = (TextView) v.findViewById(R.id.geoname_details);
					geoNameDetails.setText(details);
					// Tapping a result centers on it and turns follow-me off so the map stays
					// there.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((OutdoorsBaseActivity) mActivity).showToast(geoName + " - Lat:" + latitude + " Long:" + longitude);
							GeoPoint geoPoint = new GeoPoint(latitude, longitude);
							getController().setCenter(geoPoint);
							disableFollowMe();
						}
					});
					return v;
				}
			};



			searchResultsListView.setAdapter(geoNameAdapter);
		}
		else {
			geoNameAdapter.changeCursor(geoNameCursor);
		}
		
	}

	public void buttonSearchClicked(View v) {

		// Read all input parameters
		EditText searchEditText = (EditText)mActivity.findViewById(R.id.searchEditText);
		String textToSearch = searchEditText.getEditableText().toString();
		// The button stays disabled until the Handler handles the search result.
		buttonSearch.setEnabled(false);
		
		//hide keyboard
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				searchEditText.getWindowToken(), 0);
		doSearch(textToSearch);
	}
	
	/**
	 * The text is first parsed as coordinates, with WGS84 or NAD27 taken from configuration. A
	 * parsed coordinate clears stored results and is posted to the Handler at once; otherwise the
	 * GeoNames query runs on a new thread.
	 */
	private void doSearch(final String textToSearch) {

		searchResultsListView.setVisibility(ListView.GONE);
		loadingBox.setVisibility(LinearLayout.VISIBLE);
		
		Datum datum;
		if("WGS84".equals(ConfigurationManager.datum.get())) {
			datum = Datum.WGS84;
		}
		else {
			datum = Datum.NAD27;
		}
		ArrayList<GeodeticCoordinate> coordinates = GeodeticUtil.extractCoordinates(textToSearch, datum, 1.0);
		if(coordinates.size()>0) {
			geoNamesManager.deleteAllGeoNames();
			GeodeticCoordinate coord = coordinates.get(0);
			Message m = new Message();
			m.obj = coord;
			handler.sendMessage(m);
		}
		else {
			Thread t = new Thread() {
				
				@Override
				public void run() {
					callGeoNameSearch(textToSearch);
				}
			};
			
			t.start();
		}
	}
	
	private void callGeoNameSearch(String q) {
		
		WebService.setUserName("YOUR_GEONAMES_USERNAME"); // add your username here
		
		ToponymSearchResult searchResult;

		// Up to 50 toponyms are asked for with the full style.
		WebService.setDefaultStyle(Style.FULL);
		ToponymSearchCriteria searchCriteria = new ToponymSearchCriteria();
		searchCriteria.setQ(q);

		searchCriteria.setMaxRows(50);
		searchCriteria.setStyle(Style.FULL);
		
		try {
			searchResult = WebService.search(searchCriteria);
			
			// Initial capacity 25; the Vector grows when more results arrive.
			Vector<GeoNameResult> results = new Vector<GeoNameResult>(25);
			GeoNameResult loc;
			for(Toponym t : searchResult.getToponyms()) {
				loc = new GeoNameResult(t.getName(), t.getLatitude(), t.getLongitude(), 0, t.getGeoNameId(), t.getAdminName1(), t.getAdminName2(), t.getFeatureCodeName());
				results.add(loc);
			}
			// Stored results are replaced only after the query succeeds; the empty message then
			// makes the Handler reload and show them.
			geoNamesManager.deleteAllGeoNames();
			geoNamesManager.insertGeoNames(results);
			
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			Message m = new Message();
			// An unknown host is wrapped in a WelvavexException, so the handler shows the network
			// error text instead of the generic one.
			if(e instanceof UnknownHostException)
				m.obj = new WelvavexException(context.getString(R.string.networkError));
			else
				m.obj=e;
			handler.sendMessage(m);
		}
		
	}


	private View mSearchMenu;
	/**
	 * Closing the search panel deletes the stored results and empties the list.
	 */
	public void toggleSearch() {
		
		if(mSearchMenu != null) {
			if(mSearchMenu.getVisibility() == View.GONE) {
				mSearchMenu.setVisibility(View.VISIBLE);
			} else {
				mSearchMenu.setVisibility(View.GONE);
				// Clean out prior GeoNames
				geoNamesManager.deleteAllGeoNames();
				refreshResults(false);
			}
		}
	}
	
	public void hideSearch() {
		if(mSearchMenu != null) {
			mSearchMenu.setVisibility(View.GONE);
			// Assumes setupSearchMenu found the search button.
			mSearchButton.setChecked(false);
			// Clean out prior GeoNames
			geoNamesManager.deleteAllGeoNames();
			refreshResults(false);
		}
	}
	
	public void hideOverlayKeys() {
		if(overlayButton != null) {
			overlayButton.setChecked(false);
		}
	}

	public void setDrawAccuracyEnabled(boolean enabled) {
		if(overlayLocation != null) {
			overlayLocation.setDrawAccuracyEnabled(enabled);
		}
	}

	@Override
	public void compassUpdated() {
		// May run off the UI thread, hence postInvalidate.
		postInvalidate();
	}

	@Override
	public void compassInterference() {
		((OutdoorsBaseActivity) mActivity).showToast(R.string.compass_interference);
	}

	public MyOverlayItem getOverlayItem(PointOfInterest poi) {
		if(overlayPoiActiveTrip != null) {
			return overlayPoiActiveTrip.getOverlayItem(poi);
		}
		return null;
	}

	/**
	 * Implemented by overlays that show trips; a null result from getTripIdsOfInterest means the
	 * overlay wants every update.
	 */
	public static interface TripUpdatedListener {
		public void onTripUpdated(int tripId, boolean isTripDeleted, long updateTimeStamp);
		public int[] getTripIdsOfInterest();
	}
	
	/**
	 * Returns true when at least one overlay was notified. A tripId of -1 notifies all listeners.
	 * Example: a listener with ids {4, 7} is notified for trip 7 and skipped for trip 5.
	 */
	public boolean notifyTripUpdate(int tripId, boolean isTripDeleted, long updateTimeStamp) {
		boolean tripUpdated = false;
		for(Overlay o : getOverlays()) {
			if(o instanceof TripUpdatedListener) {
				TripUpdatedListener l = (TripUpdatedListener) o;
				int[] tripIdsToUpdate = l.getTripIdsOfInterest();
				if(tripIdsToUpdate == null || tripId == -1) {
					l.onTripUpdated(tripId, isTripDeleted, updateTimeStamp);
					tripUpdated = true;
				} else {
					for(int idToUpdate : tripIdsToUpdate) {
						if(idToUpdate == tripId) {
							l.onTripUpdated(tripId, isTripDeleted, updateTimeStamp);
							tripUpdated = true;
							break;
						}
					}
				}
			}
		}
		return tripUpdated;
	}
	
	/**
	 * Active trip id first, then the guide trip id; null when neither trip is active.
	 */
	public int[] getIdsOfCurrentAndGuideTrips() {
		Trip activeTrip = mOutdoorsApplication.getRecordingTrip();
		Trip guideTrip = mOutdoorsApplication.guideTrip();
		if(mOutdoorsApplication.tripActive() && mOutdoorsApplication.guideTripActive() && activeTrip != null && guideTrip != null) {
			return new int[] {activeTrip.getId(), guideTrip.getId()};
		} else if(mOutdoorsApplication.tripActive() && activeTrip != null) {
			return new int[] {activeTrip.getId()};
		} else if(mOutdoorsApplication.guideTripActive() && guideTrip != null) {
			return new int[] {guideTrip.getId()};
		} else {
			return null;
		}
	}

	/**
	 * Kept here and not given to View, so longPress decides when it runs.
	 */
	protected View.OnLongClickListener onLongClickListener;
	
	/**
	 * Set a click listener that will be invoked whenever the map is long-
	 * clicked.
	 *
	 * @param l the callback that will be run
	 */
	@Override
	public void setOnLongClickListener(
			View.OnLongClickListener l) {
		onLongClickListener = l;
	}
	
	// MyOverlayManager calls this after the overlays have had the long press.
	public void longPress(final MotionEvent event) {

		// Only show the context menu if every overlay allows it
		for(Overlay overlay : getOverlays()) {
			if(overlay instanceof MapOverlayRuler && !((MapOverlayRuler) overlay).allowContextMenu()) {
				return;
			}
		}
		
		if (getParent() != null) {
			menuTouch = new Point((int)touchX, (int)touchY);
			super.showContextMenu();
		}
		
		if (onLongClickListener != null) {
			onLongClickListener.onLongClick(this);
		}

	}
	
	/**
	 * Returns true without acting, so View's standard long-click handling does nothing; long
	 * presses go through longPress.
	 */
	@Override
	public boolean performLongClick() {
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is recorded; the point is turned back through the map rotation so it
		// matches the projection used later in getMenuTouchCoordinates.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			final MotionEvent rotatedEvent = rotateTouchEvent(ev);
			touchX = rotatedEvent.getX();
			touchY = rotatedEvent.getY();
			// Only the copy made by rotateTouchEvent is recycled; the original event still goes to
			// MapView.
			if (rotatedEvent!=ev) {
				rotatedEvent.recycle();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	// osmdroid's own is private: the event turned by the inverse of the map's rotation
	private MotionEvent rotateTouchEvent(MotionEvent ev) {
		// With no rotation the original event is returned as is; otherwise a copy is transformed
		// by the inverted scale-rotate matrix, and the caller must recycle it.
		if (getMapOrientation() == 0) {
			return ev;
		}
		MotionEvent rotatedEvent = MotionEvent.obtain(ev);
		rotatedEvent.transform(getProjection().getInvertedScaleRotateCanvasMatrix());
		return rotatedEvent;
	}

	/**
	 * Forwards tile changes to the overlay manager, which passes them to its overlays.
	 */
	public void onMapTilesChange(ArrayList<Long> tileIds, ArrayList<Boolean> tileAllocations, boolean tilesCleared) {
		getOverlayManager().onMapTilesChange(tileIds, tileAllocations, tilesCleared);
	}
	
	@Override
	public MyOverlayManager getOverlayManager() {
		// The cast holds because the constructor installs a MyOverlayManager.
		return(MyOverlayManager)super.getOverlayManager();
	}
	
	public IGeoPoint getMenuTouchCoordinates() {
		// Null until the first long press. The stored pixel is converted with the current
		// projection, so it gives a different map point if the map has moved since.
		if (menuTouch==null) {
			return null;
		}
		return this.getProjection().fromPixels(menuTouch.x, menuTouch.y);
	}


}
