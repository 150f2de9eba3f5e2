/*
 * Pops up a menu of goto actions for one object, with buttons chosen by the object's runtime type:
 * a RoutePoint gets details and goto, while a Route or Track gets goto-beginning, goto-end and
 * goto-nearest. The caller creates it with newInstance, then sets the object, optional child
 * objects and listeners before it is shown, because onCreateView reads them when the view is
 * built. Every goto click dismisses the dialog, starts navigation through OutdoorsApplication,
 * notifies the matching listener if one is set and asks a TrackingBaseActivity host to refresh its
 * waypoint. The details button opens an InfoDialogFragment for the same objects.
 */
package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;

public class ActionMenuDialogFragment extends DialogFragment {

	/**
	 * Any object is accepted; a type other than RoutePoint, Route or Track leaves every action
	 * button untouched.
	 */
	private Object objectToDisplay;
	
	/**
	 * Not used by the buttons here; the child objects are only passed on to the info dialog.
	 */
	private Object childObject1;
	private Object childObject2;
	
	/**
	 * Each listener is optional and checked for null before use, so leaving one unset only skips
	 * that callback.
	 */
	private RoutePointActionSelectedListener routePointActionListener;
	private RouteActionSelectedListener routeActionSelectedListener;
	private TrackActionSelectedListener trackActionSelectedListener;

	public static ActionMenuDialogFragment newInstance() {
		ActionMenuDialogFragment instance = new ActionMenuDialogFragment();
		// STYLE_NO_FRAME drops the dialog frame, leaving the look to DefaultDialogTheme.
		instance.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DefaultDialogTheme);
		return instance;
	}
	
	public void setRoutePointActionSelectedListener(RoutePointActionSelectedListener listener) {
		this.routePointActionListener = listener;
	}
	
	public void setRouteActionSelectedListener(RouteActionSelectedListener listener) {
		this.routeActionSelectedListener = listener;
	}
	
	public void setTrackActionSelectedListener(TrackActionSelectedListener listener) {
		this.trackActionSelectedListener = listener;
	}
	
	public void setTripOrNestedObject(Object o) {
		this.objectToDisplay = o;
	}
	
	public void setChildObjects(Object child1, Object child2) {
		childObject1 = child1;
		childObject2 = child2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// All action buttons share one layout; only those for the object's type are made visible
		// below.
		final View view = inflater.inflate(R.layout.dialog_popup_info_menu, container);

		// Determine which buttons to show
		if (objectToDisplay instanceof RoutePoint) {
			
			final RoutePoint rp = (RoutePoint) objectToDisplay;
			final Button showDetailsButton = (Button) view.findViewById(R.id.show_details_button);
			
			showDetailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showInfoDialog();
				}
			});
			// Buttons are only ever made visible in this method, never hidden.
			showDetailsButton.setVisibility(View.VISIBLE);
			
			final Button gotoRoutePointButton = (Button) view.findViewById(R.id.goto_routepoint_button);
			
			gotoRoutePointButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The order is dismiss, set the goto target, notify the listener, then refresh
					// the host's waypoint; every goto handler below follows it.
					dismiss();
					FragmentActivity activity = getActivity();
					OutdoorsApplication.setNavigatingRoutePoint(activity.getApplication(), rp);
					if (routePointActionListener != null) {
						routePointActionListener.onGotoStarted(rp);
					}
					// Only a TrackingBaseActivity host is told about the new waypoint; other hosts
					// get no refresh.
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoRoutePointButton.setVisibility(View.VISIBLE);
		} 
		else if (objectToDisplay instanceof Route) {
			
			// Show "go to beginning" button
			Button gotoBeginningButton = (Button) view.findViewById(R.id.goto_beginning_button);
			gotoBeginningButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The Route cast holds because this branch runs only when objectToDisplay is a
					// Route.
					dismiss();
					FragmentActivity activity = getActivity();
					// 1: start from the first point
					OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, RouteNavigator.MODE_BEGINNING);
					if (routeActionSelectedListener != null) {
						// The listener receives the same Route instance that navigation was
						// started with.
						routeActionSelectedListener.onGotoBeginningStarted((Route)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoBeginningButton.setVisibility(View.VISIBLE);
			
			// Show "go to end" button
			Button gotoEndButton = (Button) view.findViewById(R.id.goto_end_button);
			gotoEndButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismiss();
					FragmentActivity activity = getActivity();
					// 2: start from the last point
					OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, RouteNavigator.MODE_END);
					if (routeActionSelectedListener != null) {
						routeActionSelectedListener.onGotoEndStarted((Route)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoEndButton.setVisibility(View.VISIBLE);
			
			// Show "go to nearest" button
			Button gotoNearestButton = (Button) view.findViewById(R.id.goto_nearest_button);
			gotoNearestButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismiss();
					FragmentActivity activity = getActivity();
					// 3: start from the nearest point
					OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, RouteNavigator.MODE_NEAREST);
					if (routeActionSelectedListener != null) {
						routeActionSelectedListener.onGotoNearestStarted((Route)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoNearestButton.setVisibility(View.VISIBLE);
		}
		else if (objectToDisplay instanceof Track) {

			// Show "go to beginning" button
			Button gotoBeginningButton = (Button) view.findViewById(R.id.goto_beginning_button);
			gotoBeginningButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismiss();
					FragmentActivity activity = getActivity();
					// Same sequence as the route buttons, but through startNavigatingTrack with
					// TrackNavigator modes and the track listener.
					OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, TrackNavigator.MODE_BEGINNING);
					if (trackActionSelectedListener != null) {
						trackActionSelectedListener.onGotoBeginningStarted((Track)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoBeginningButton.setVisibility(View.VISIBLE);

			// Show "go to end" button
			Button gotoEndButton = (Button) view.findViewById(R.id.goto_end_button);
			gotoEndButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dismiss();
					FragmentActivity activity = getActivity();
					OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, TrackNavigator.MODE_END);
					if (trackActionSelectedListener != null) {
						trackActionSelectedListener.onGotoEndStarted((Track)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoEndButton.setVisibility(View.VISIBLE);

			// Show "go to nearest" button
			Button gotoNearestButton = (Button) view.findViewById(R.id.goto_nearest_button);
			gotoNearestButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dismiss();
					FragmentActivity activity = getActivity();
					OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, TrackNavigator.MODE_NEAREST);
					if (trackActionSelectedListener != null) {
						trackActionSelectedListener.onGotoNearestStarted((Track)objectToDisplay);
					}
					if (activity instanceof TrackingBaseActivity) {
						((TrackingBaseActivity)activity).updatedWaypoint();
					}
				}
			});
			gotoNearestButton.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	private void showInfoDialog() {
		// Any fragment already under the shared dialog tag is removed in the same transaction that
		// shows the info dialog, so the two are not stacked under one tag.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(Constants.Fragment.Tag.dialog);
		if (prev != null) {
			tr.remove(prev);
		}

		InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance();
		// The info dialog gets the same object and children, so it describes what this menu was
		// opened for.
		infoDialogFragment.setTripOrNestedObject(objectToDisplay);
		infoDialogFragment.setChildObjects(childObject1, childObject2);
		infoDialogFragment.show(tr, Constants.Fragment.Tag.dialog);
	}
	
	/**
	 * Receive notification when goto is requested
	 *
	 */
	public interface RoutePointActionSelectedListener {
		public void onGotoStarted(RoutePoint routePoint);
	}
	
	/**
	 * Receive notification when one of the goto options is selected
	 *
	 */
	public interface RouteActionSelectedListener {
		/**
		 * Each method matches one route goto button and receives the route the menu was shown for.
		 */
		public void onGotoBeginningStarted(Route route);
		public void onGotoEndStarted(Route route);
		public void onGotoNearestStarted(Route route);
	}
	
	/**
	 * Receive notification when one of the goto options is selected
	 *
	 */
	public interface TrackActionSelectedListener {
		/**
		 * Each method matches one track goto button and receives the track the menu was shown for.
		 */
		public void onGotoBeginningStarted(Track track);
		public void onGotoEndStarted(Track track);
		public void onGotoNearestStarted(Track track);
	}
}
