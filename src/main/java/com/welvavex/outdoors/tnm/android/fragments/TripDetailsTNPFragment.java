/*
 * Shows one trip's details: it loads the trip, builds the detail sections, and opens dialogs when
 * the user taps route points on the map. setupTrip picks a source in priority order: a trip
 * already set, the recording trip, a local trip id, or a server id. With a server id, a local copy
 * may be offered to the user first. Every source ends by sending message 0 to a handler, and that
 * handler calls setupTripItems on the thread that created it. Waypoints, tracks, routes and custom
 * maps are built on worker threads while the trip's read lock is held, and each finished row is
 * posted to the UI thread.
 */
package com.welvavex.outdoors.tnm.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.dialogs.ActionMenuDialogFragment;
import com.welvavex.mobile.android.dialogs.InfoDialogFragment;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.tnm.android.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class TripDetailsTNPFragment extends TripDetailsFragment {
	
	/**
	 * Holds the popup for the most recently tapped route point so its own click listener can
	 * dismiss it; each new tap replaces it.
	 */
	private PopupMapInfo popupMapInfo = null;
	
	/**
	 * Only the trip-updated broadcast is handled, and only when it names the trip on screen; a
	 * missing trip id extra reads as -1.
	 */
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		if ("BROADCAST_TRIP_UPDATED".equals(action)) {
			final int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			final long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			if (trip != null && trip.getId() == tripId) {
				updatedTrip();
			}
		}
	}

	
	@Override
	public void updatedPOIs() {
		// The map is refreshed only after the base class has handled the change, only while it is
		// visible, and only when a local trip id is known; the current time is passed as the
		// update time.
		super.updatedPOIs();
		if(mapView != null && mapView.getVisibility() == View.VISIBLE) {
			// Notify MapView of the trip update
			if (tripId != -1) {
				mapView.notifyTripUpdate(tripId, false, System.currentTimeMillis());
			}
		}
	}
	
	@Override
	protected void setupTripItems() {
		Trip trip = this.trip;
		// The section builders below dereference trip without checking it, so this early return
		// keeps them from ever seeing null.
		if (trip == null) {
			return;
		}
		// Runs before any section is added, so a rebuild after an update starts from the cleared
		// state rather than adding to the old sections.
		cleanupTripItems();

		setViewType();
		setupSummaryItem();
		setupMediaItem();
		setupTrailheadItem();
		setupDescriptionItem();
		setupWaypointsItem();
		setupTracksItem();
		setupRoutesSection();
		setupCustomMapsItem();
		setupMoreInfoItem();
		setupOrUpdateMapView();
	}
	
	/**
	 * Message 0 means the trip is ready and message 3 carries a failure in msg.obj. The cancelled
	 * flag, set when the progress dialog is cancelled, makes the handler ignore any result that
	 * arrives afterwards.
	 */
	@Override
	public void setupTrip() {
		// Show a progress dialog while the trip loads.
		mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
				mActivity.finish();
			}
		}, false);

		// Create the message handler that will be used to notify us of a completed background thread to load the trip into memory.
		final Handler tripHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 0 && !cancelled) {
					setupTripItems();
					mActivity.dismissProgressDialog();
				} else if (msg.what == 3 && !cancelled) {
					String errorMessage = getString(R.string.errorUnexpected);
					// Only a WelvavexException's message is shown. Any other failure falls back to
					// the generic error text.
					if (msg.obj != null && msg.obj instanceof WelvavexException) {
						errorMessage = ((WelvavexException) msg.obj).getMessage();
					}
					mActivity.showToast(errorMessage);
					mActivity.dismissProgressDialog();
				}
			}
		};

		// In these three local cases the trip is loaded on the calling thread, and the handler
		// only defers building the sections to the next turn of the looper.
		if (trip != null) {
			tripHandler.sendEmptyMessage(0);
		} else if (isActiveTrip) {
			setTrip(getOutdoorsApplication().getRecordingTrip());
			tripHandler.sendEmptyMessage(0);
		} else if (tripId != -1) {
			setTrip(TripManager.getInstance().getFullTrip(tripId));
			tripHandler.sendEmptyMessage(0);
		} else if (serverId != -1) {
			// Receives the trip (or an error) loaded from the server
			final CallbackHandler callbackHandler = new CallbackHandler() {
				@Override
				public boolean callbackAction(Object obj, String userString) {
					if (obj instanceof Trip) {
						setTrip((Trip) obj);
						tripHandler.sendEmptyMessage(0);
					} else if (obj instanceof Exception) {
						Message msg = new Message();
						msg.obj = obj;
						msg.what = 3;
						tripHandler.sendMessage(msg);
					}
					return true;
				}
			};
			
		
			// Check for a local trip.
			tripId =
					((SQLiteTripManager) TripManager.getInstance()).getTripLocalIdByServerId(serverId);

			if (tripId != -1) {
				// Ask the user whether to use the local copy or download a copy.
				new AlertDialog.Builder(mActivity).setTitle(R.string.trip_downloaded)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.use_downloaded_trip)
					
					.setNegativeButton(R.string.action_download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { // User clicked download
							// Marks the trip as coming from the server rather than from the local
							// database, the same as the no-local-copy branch below.
							tripIsLocal = false;
							// The download runs off the UI thread, and its result returns through
							// callbackHandler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									AndroidOnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);
								}
							}).start();
						}
					})
					.setPositiveButton(R.string.local, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { // User clicked view local copy of trip
							// Use the local copy to show the trip
							setTrip(TripManager.getInstance().getFullTrip(tripId));
							tripHandler.sendEmptyMessage(0);
						}
					}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// Dismissing the choice without picking either button closes the
							// screen, the same as cancelling the progress dialog.
							mActivity.finish();
						}
					}).create().show();
			} else {
				// Load the trip from the server
				tripIsLocal = false;

				new Thread(new Runnable() {
					@Override
					public void run() {
						AndroidOnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);
					}
				}).start();
			}
		} else {
			// No trip, id or server id is available, so the progress dialog is removed and no
			// sections are built.
			mActivity.dismissProgressDialog();
		}

	}
	
	@Override
	protected void setupSummaryItem() {
		
		// Formats the trip distance in the units chosen by UnitFormatter.
		UnitFormatter formatter = new UnitFormatter();
		// Add trip summary section.
		LinearLayout summaryContainer = addDetailEntry(getString(R.string.summary).toUpperCase());
		// The summary shows three values: the trip name, its summary text and its total distance.
		summaryContainer.setPadding(3, 3, 3, 3);
		
		LinearLayout summaryEntry =
			(LinearLayout) ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.summary_item, null);
		TextView tripName = (TextView) summaryEntry.findViewById(R.id.tripName);
		tripName.setText(trip.getName());
		TextView tripStart = (TextView) summaryEntry.findViewById(R.id.tripDesc);
		tripStart.setText(trip.getSummary());
		TextView tripStats = (TextView) summaryEntry.findViewById(R.id.tripStats);
		tripStats.setText(getString(R.string.distance) + ": " + formatter.getDistanceValue(trip.getTotalDistance()));
		
		summaryContainer.addView(summaryEntry);
	}

	@Override
	protected void setupWaypointsItem() {

		// Add waypoints section (if any).
		final AdvancedVector points = trip.getPoints();
		// An empty waypoint list adds no header at all, unlike routes and custom maps.
		if (points.size() == 0) {
			return;
		}
		final LinearLayout waypointsContainer = addDetailEntry(getString(R.string.waypoints).toUpperCase());
		waypointsContainer.setPadding(0, 0, 0, 0);
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are inflated and filled on this worker thread; only the addView calls are posted to
		// the UI thread, because views may only be attached there.
		new Thread() {
			@Override
			public void run() {
				// The id returned by readLock must be passed back to readUnlock. The finally block
				// releases the lock even when the loop stops early through the return below.
				int id = trip.readLock();
				try {
					for (final PointOfInterest point : (Iterable<PointOfInterest>) points) {
						String displayText = point.formatLocationWithCurrentLocationFormat();
						// desc already begins with a newline when present, and another one is
						// added when it is appended. For description "Shore" with an altitude
						// available, the text ends up as location, newline, elevation label and
						// value, a blank line, then "Shore".
						String desc = point.getDescription() == null ? "" : "\n" + point.getDescription();
						final LinearLayout item =
							(LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);
						final TextView nameView = (TextView) item.findViewById(R.id.waypointName);
						String name = point.getName();
						if (name != null && name.length() > 0) {
							nameView.setText(point.getName());
						} else {
							// A missing or empty name hides the name row instead of showing a
							// blank line.
							nameView.setVisibility(View.GONE);
						}
						final TextView descView = (TextView) item.findViewById(R.id.waypointDesc);
						if (point.isAltitudeAvailable()) {
							displayText += "\n" + getString(R.string.tripfield_elevation_s) + ": "
								+ new UnitFormatter().getElevationValue(point.getAltitude());
							// Turning off single-line mode lets the added elevation or description
							// line show instead of being cut off.
							descView.setSingleLine(false);
						}
						if (desc != null && desc.trim().length() > 0) {
							displayText += "\n" + desc;
							descView.setSingleLine(false);
						}
						descView.setText(displayText);

						// Show the RTX logo for RTX precision locations
						final PrecisionLocation precisionLocation = point.getPrecisionLocation();

						// The RTX logo is shown only when the point has precision data whose mode
						// equals the RTX mode value; every other point keeps the layout's default.
						if(null != precisionLocation && precisionLocation.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
							final ImageView rtxLogoView = (ImageView) item.findViewById(R.id.rtx_logo);
							rtxLogoView.setVisibility(View.VISIBLE);
						} 

						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showActionBarForPOI(v, point.getId(), point);
							}
						});
						// Once the UI can no longer be updated, the whole loop stops; rows already
						// posted stay, and the finally block still unlocks.
						if (!canUpdateUI()) {
							return;
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								waypointsContainer.addView(item);
							}
						});
					}
				} finally {
					trip.readUnlock(id);
				}
			}
		}.start();
	}

	@Override
	protected void setupTracksItem() {

		// Add tracks section (if any).
		final AdvancedVector tracks = trip.getTracks();
		// The header is added whenever the list is non-empty, even if every track is then filtered
		// out below.
		if (tracks.size() == 0) {
			return;
		}
		final LinearLayout tracksContainer = addDetailEntry(getString(R.string.tracks).toUpperCase());
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new Thread() {
			@Override
			public void run() {
				int id = trip.readLock();
				try {
					for (final Track track : (Iterable<Track>) tracks) {
						// Tracks deleted on the web or marked for deletion get no row.
						if(false == track.isDeletedOnWeb()	&& true != track.isToDelete()) {
							final LinearLayout item =
								(LinearLayout) inflater.inflate(R.layout.list_item_goto, null);
							((TextView) item.findViewById(R.id.NameView)).setText(track.getName());
							((TextView) item.findViewById(R.id.InfoView)).setText(Html
								.fromHtml(track.getSingleLineDisplayTextInHtmlFormat()));
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showActionBarForTrack(v, track.getId(), track);
								}
							});
							if (!canUpdateUI()) {
								return;
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tracksContainer.addView(item);
				
								}
							});
						}
					}
				} finally {
					trip.readUnlock(id);
				}
			}
		}.start();



	}


	/**
	 * Unlike waypoints and tracks, the routes header is added even when the trip has no routes.
	 */
	protected void setupRoutesSection() {

		// Add routes section and fill in the UI with route entries
		final Vector routes = trip.getRoutes();
		final LinearLayout routesContainer = addDetailEntry(getString(R.string.routes).toUpperCase());
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new Thread() {
			@Override
			public void run() {
				int id = trip.readLock();
				try {
					// The unchecked cast assumes every element of the routes Vector is a Route;
					// any other element type throws ClassCastException during iteration.
					for (final Route route : (Vector<Route>) routes) {
						if (false == route.isDeletedOnWeb() && true != route.isToDelete()) {
							final LinearLayout item =
									(LinearLayout) inflater.inflate(R.layout.list_item_goto, null);
							((TextView) item.findViewById(R.id.NameView)).setText(route.getName());
							((TextView) item.findViewById(R.id.InfoView)).setText(Html
									.fromHtml(route.getSingleLineDisplayTextInHtmlFormat()));
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showActionBarForRoute(v, route.getId(), route);
								}
							});
							if (!canUpdateUI()) {
								return;
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									routesContainer.addView(item);
								}
							});
						}
					}
				} finally {
					trip.readUnlock(id);
				}
			}
		}.start();
	}


	/**
	 * Same pattern as routes: the header is always added, and rows for custom maps not deleted or
	 * marked for deletion are posted from a worker thread under the trip's read lock.
	 */
	protected void setupCustomMapsItem() {



		// Add Custom Maps section and fill in the UI with Maps entries
		final Vector customMaps = trip.getCustomMaps();
		final LinearLayout customMapsContainer;
		customMapsContainer = addDetailEntry(getString(R.string.custom_maps).toUpperCase());

		final LayoutInflater CustomMapsInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new Thread() {
			@Override
			public void run() {
				int id = trip.readLock();
				try {
					for (final CustomMap customMap : (Vector<CustomMap>)customMaps) {
						if (false == customMap.isDeletedOnWeb()	&& true != customMap.isToDelete()) {
							final LinearLayout item =
									(LinearLayout) CustomMapsInflater.inflate(R.layout.list_item_goto, null);

							((TextView) item.findViewById(R.id.NameView)).setText(customMap.getName());
							((TextView) item.findViewById(R.id.InfoView)).setText(Html
									.fromHtml(customMap.getSingleLineDisplayTextInHtmlFormat()));

							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showActionBarForCustomMap(v, customMap.getId(), customMap);
								}
							});
							if (!canUpdateUI()) {
								return;
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									customMapsContainer.addView(item);
								}
							});
						}
					}
				} finally {
					trip.readUnlock(id);
				}
			}
		}.start();

	}
	
	
	/**
	 * Orders two Tracks or two PointOfInterests by name. Any other pair compares "" with "" and
	 * gives 0. The comparison is case-sensitive, so "Zed" sorts before "apple" ('Z' is 90, 'a' is
	 * 97), and a null name in the first object throws NullPointerException.
	 */
	class NameComparator implements Comparator<Object> {
		
		public int compare(Object object1, Object object2) {
			String name1 = "";
			String name2 = "";
			
			if (object1 instanceof Track && object2 instanceof Track) {
				Track track1 = (Track) object1;
				Track track2 = (Track) object2;
				name1 = track1.getName();
				name2 = track2.getName();
			}
			if (object1 instanceof PointOfInterest && object2 instanceof PointOfInterest) {
				PointOfInterest pointOfInterest1 = (PointOfInterest) object1;
				PointOfInterest pointOfInterest2 = (PointOfInterest) object2;
				name1 = pointOfInterest1.getName();
				name2 = pointOfInterest2.getName();
			}
							
			return name1.compareTo(name2);
		}
	}

	
	@Override
	protected void addActionItemsForTracks(PopupActionBar actionBar, final int id, final Track track) {
		// Keeps every action item from the base class and only appends the export item after them.
		super.addActionItemsForTracks(actionBar,id,track);

		// Development servers only: export the track positions to mocktrackdata.txt
		if(	ConfigurationManager.serverUrl.get().indexOf("vdev") >=0){
			// Writes mocktrackdata.txt under .Welvavex on external storage. It has four
			// comma-separated lines: latitude, longitude, horizontal accuracy and speed.
			actionBar.addActionItem(new ActionBarItem(R.drawable.button_save,
	        		showQuickActionLabels ? "Extract waypoints to file" : null,
	        				new ActionBarItem.ItemAction() {
				@Override
				public void action(PopupActionBar actionBar) {
					boolean sdCardAccess = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
					// When external storage is not mounted, nothing is written and the action bar
					// is just dismissed.
					if(sdCardAccess) {
						final File welvavexRoot = Environment.getExternalStorageDirectory();
						final String welvavexRootPath = welvavexRoot.getAbsolutePath() + "/.Welvavex";
						Log.i("MockTrack", "welvavexRootPath: " + welvavexRootPath);
						final File welvavexFolder = new File(welvavexRootPath);

						try {
							boolean directoryExists = welvavexFolder.exists();
							if(!directoryExists){
								//Make the directory.
								directoryExists = welvavexFolder.mkdirs();
							}

							// When the folder cannot be created, nothing is written and no message
							// is shown.
							if(directoryExists){
								final File testFile = new File(welvavexFolder, "mocktrackdata.txt");

								// Any earlier export is deleted first, so each run leaves only
								// this track's data.
								if(testFile.exists()){
									testFile.delete();
								}
								testFile.createNewFile();
								final PrintWriter out = new PrintWriter(testFile);
								// For a track with no positions, the empty file just created is
								// closed and deleted, and the user gets the no-waypoints message.
								if(track.getPositions().size() == 0){
									Context context = TripDetailsTNPFragment.this.mActivity;
									int duration = Toast.LENGTH_SHORT;

									Toast toast = Toast.makeText(context, R.string.error_no_waypoints, duration);
									toast.show();
									out.close();
									testFile.delete();
								} else{
									// Hold the track's read lock while iterating its positions
									final int lockSrc = track.readLock();
									final StringBuilder lat = new StringBuilder();
									final StringBuilder lon = new StringBuilder();
									final StringBuilder horAcc = new StringBuilder();
									final StringBuilder speed = new StringBuilder();
									try {
										final Iterator<GpsPosition> iterator = track.getPositions().iterator();
										// This flag is true once an entry has
										// been written. A comma then goes before every later
										// entry, so the first has no leading comma.
										boolean wroteEntry = false;
										while(iterator.hasNext()){
											final GpsPosition curr = iterator.next();
											// Positions without position data are skipped in all
											// four lines, so every line keeps the same number of
											// entries.
											if(curr.hasPositionData()){
												final GpsFixData fixData = curr.getGpsFixData();
												if(wroteEntry){
													lat.append(",");
													lon.append(",");
													horAcc.append(",");
													speed.append(",");
												} else{
													wroteEntry = true;
												}
												lat.append(fixData.getLatitude());
												lon.append(fixData.getLongitude());
												// Accuracy is scaled by 0.001, so a raw value of
												// 5000 is written as 5.0.
												horAcc.append(fixData.getLatLonAccuracy() * 0.001F);
												if(fixData.hasSpeed()){
													// Speed is scaled by this factor, so a raw speed of
													// 36 is written as about 10.0.
													speed.append(fixData.getSpeed() * 0.2777779996395111);
												} else{
													// A missing speed still takes its slot. Speeds 36,
													// none and 18 give "10.0…,,5.0…", which keeps the
													// entries lined up with the other three lines.
													speed.append("");
												}
											}
										}
									} finally {
										track.readUnlock(lockSrc);
									}

									// The first three lines end with a newline; the speed line is
									// written with print, so the file has no trailing newline.
									out.println(lat.toString());
									out.println(lon.toString());
									out.println(horAcc.toString());
									out.print(speed.toString());

									out.close();

									// PrintWriter swallows write errors, so checkError after close
									// is the only way a failed write is detected here.
									if(!out.checkError()) {
										Context context = TripDetailsTNPFragment.this.mActivity;
										int duration = Toast.LENGTH_SHORT;

										Toast toast = Toast.makeText(context, "Waypoints have been saved to file ", duration);
										toast.show();
									} else{
										Context context = TripDetailsTNPFragment.this.mActivity;
										int duration = Toast.LENGTH_SHORT;

										Toast toast = Toast.makeText(context, "Error writing track data to file ", duration);
										toast.show();
									}
								}
							}
						} catch(IOException e){
							Context context = TripDetailsTNPFragment.this.mActivity;
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, "Error creating mocktrackdata file: " + e.getMessage(), duration);
							toast.show();
						}
					}

					// Runs on every path, including when storage is missing or an error occurred.
					actionBar.dismiss();
				}
			}));
		}
	}

	/**
	 * Tapping a segment opens an info dialog for the route and the segment's two end points.
	 * Tapping a point shows a popup with its name, and clicking that popup opens the action menu
	 * for the point.
	 */
	protected MapOverlayRoute.RoutePointListener createRoutePointListener() {

		return new MapOverlayRoute.RoutePointListener() {
			
			@Override
			public void onSegmentTapped(RoutePoint point, RoutePoint point2, int x, int y, final Route route) {
				showTripOrNestedObjectInfoDialog(route, point, point2);
			}
			
			@Override
			public void onPointTapped(final RoutePoint routePoint, int x, int y) {
				// A new popup is created for each tap and stored in the field, so the click
				// listener dismisses that same popup.
				popupMapInfo = new PopupMapInfo(mActivity, routePoint.getName());
				popupMapInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupMapInfo.dismiss();
						showActionMenuForTripOrNestedObject(routePoint, null, null);
					}
				});
				
				popupMapInfo.show((WelvavexMapView) findViewById(R.id.map_view), x, y);
			}
		};
	}


	/**
	 * Displays an action menu dialog for the given object.
	 * 
	 * @param object
	 *            the trip or nested object (POI, Track, Route, Custom Map)
	 */
	protected void showActionMenuForTripOrNestedObject(Object object, Object object2, Object object3) {
		// Any dialog already shown under the shared dialog tag is removed in the same transaction
		// that adds the new one, so only one such dialog exists. addToBackStack lets the back key
		// undo the transaction, and show commits it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Remove any existing dialog fragment.
		Fragment prev = getFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Display ActionMenuDialogFragment
		ActionMenuDialogFragment dialogFragment = ActionMenuDialogFragment.newInstance();
		dialogFragment.setTripOrNestedObject(object);
		dialogFragment.setChildObjects(object2, object3);
		dialogFragment.setRoutePointActionSelectedListener(new ActionMenuDialogFragment.RoutePointActionSelectedListener() {
			
			// Casts the hosting activity to OutdoorsBaseActivity, so this fragment must be hosted
			// by one. The map is told about the new goto waypoint only when a map view exists.
			@Override
			public void onGotoStarted(final RoutePoint routePoint) {
				// Notify parent activity that the waypoint was changed
				((OutdoorsBaseActivity)getActivity()).onWaypointUpdated();
				
				// Notify the MapView that the waypoint was changed
				if (mapView != null) {
					mapView.updatedWaypoint();
				}
			}
		});
		dialogFragment.show(ft, Constants.Fragment.Tag.dialog);
	}

	/**
	 * Displays an info dialog for the given object.
	 * 
	 * @param object
	 *            the trip or nested object (POI, Track, Route, Custom Map)
	 */
	protected void showTripOrNestedObjectInfoDialog(Object object, Object object2, Object object3) {
		// Same tag replacement and back-stack handling as the action menu above, but the info
		// dialog needs no listener.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Remove any existing dialog fragment.
		Fragment prev = getFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Display InfoDialogFragment
		InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance();
		dialogFragment.setTripOrNestedObject(object);
		dialogFragment.setChildObjects(object2, object3);
		dialogFragment.show(ft, Constants.Fragment.Tag.dialog);
	}
}
