/*
 * Shows a details popup for a RoutePoint, Route or Track passed in through setTripOrNestedObject,
 * which must be called before the view is created. A RoutePoint's HTML text is set right away. For
 * a Route or Track, a progress bar is shown while a background thread builds the HTML. The thread
 * then posts the text to the UI thread, but only if the fragment still has an activity and is not
 * detached. The child objects give extra context: two RoutePoints add a segment length to a Route,
 * and the first child is passed to the Track as a GpsPosition.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class InfoDialogFragment extends DialogFragment {

	/**
	 * Its runtime type picks the branch in onCreateView; for any other type, no title or info text
	 * is set.
	 */
	private Object objectToDisplay;
	/**
	 * For a Route, both children are read as the segment endpoints; for a Track, only this one is
	 * used, cast to GpsPosition.
	 */
	private Object childObject1;
	private Object childObject2;

	public static InfoDialogFragment newInstance() {
		InfoDialogFragment infoDialogFragment = new InfoDialogFragment();

		// No frame is drawn around the fragment, so the inflated layout supplies all of the
		// popup's visible chrome.
		int dialogStyle = DialogFragment.STYLE_NO_FRAME;
		infoDialogFragment.setStyle(dialogStyle, R.style.DefaultDialogTheme);

		return infoDialogFragment;
	}

	public void setTripOrNestedObject(Object objectToDisplay) {
		this.objectToDisplay = objectToDisplay;
	}

	public void setChildObjects(Object object1, Object object2) {
		childObject1 = object1;
		childObject2 = object2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.dialog_info_details,
				container, false);

		final Display display = ((WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Integer arithmetic: a 1080 px wide display gives a minimum width of 1080 * 2 / 3 = 720
		// px.
		rootView.setMinimumWidth(display.getWidth() * 2 / 3);

		if (objectToDisplay instanceof RoutePoint) {
			final RoutePoint routePoint = ((RoutePoint) objectToDisplay);

			final TextView titleText = (TextView) rootView
					.findViewById(R.id.title_Text);
			titleText.setText(routePoint.getName());
			titleText.setVisibility(View.VISIBLE);

			final TextView infoText = (TextView) rootView
					.findViewById(R.id.info_text);
			infoText.setText(Html.fromHtml(routePoint
					.getDisplayTextInHtmlFormat()));
			infoText.setVisibility(View.VISIBLE);

		} else if (objectToDisplay instanceof Route) {
			final Route route = ((Route) objectToDisplay);
			final TextView titleText = (TextView) rootView
					.findViewById(R.id.title_Text);
			titleText.setText(route.getName());
			titleText.setVisibility(View.VISIBLE);

			final View progressBar = rootView
					.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);

			// Builds the route's HTML off the UI thread; views are touched only inside the
			// runOnUiThread block.
			final Thread thread = new Thread() {
				@Override
				public void run() {
					StringBuffer sb = new StringBuffer();

					// The segment text is empty unless both children are RoutePoints, so in most
					// cases only the route text appears.
					sb.append(getDisplayTextInHtmlFormatForSegment(childObject1, childObject2));

					sb.append(route.getDisplayTextInHtmlFormat());

					final Spanned html = Html.fromHtml(sb.toString());
					final FragmentActivity parentActivity = getActivity();
					// The thread can finish after the fragment has been closed; checking here
					// avoids posting to a missing activity.
					if (parentActivity != null && !isDetached()) {
						parentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final TextView infoText = (TextView) rootView
										.findViewById(R.id.info_text);
								infoText.setText(html);
								infoText.setVisibility(View.VISIBLE);

								progressBar.setVisibility(View.GONE);
							}
						});
					}
				}

			};
			thread.start();

		} else if (objectToDisplay instanceof Track) {
			final Track trk = (Track) objectToDisplay;

			final TextView titleText = (TextView) rootView
					.findViewById(R.id.title_Text);
			titleText.setText(trk.getName());
			titleText.setVisibility(View.VISIBLE);
			
			final View progressBar = rootView
					.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);

			final Thread thread = new Thread() {
				@Override
				public void run() {
					final Spanned html = Html.fromHtml(trk
							.getDisplayTextInHtmlFormat(
									(GpsPosition) childObject1));
					final FragmentActivity parentActivity = getActivity();
					if (parentActivity != null && !isDetached()) {
						parentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final TextView infoText = (TextView) rootView
										.findViewById(R.id.info_text);
								infoText.setText(html);
								infoText.setVisibility(View.VISIBLE);
								
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			thread.start();
		}

		final Button button = (Button) rootView
				.findViewById(R.id.neutral_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				InfoDialogFragment.this.dismiss();
			}
		});
		button.setVisibility(View.VISIBLE);

		return rootView;
	}

	private String getDisplayTextInHtmlFormatForSegment(Object object,
			Object object2) {

		StringBuffer sb = new StringBuffer("");

		// Both objects must be RoutePoints; otherwise the method returns an empty string. The
		// distance comes from GeodeticUtil and is formatted by UnitFormatter.
		if (object instanceof RoutePoint && object2 instanceof RoutePoint) {

			final UnitFormatter distanceFormatter = new UnitFormatter();
			final RoutePoint point1 = (RoutePoint) object;
			final RoutePoint point2 = (RoutePoint) object2;
			sb.append("<b>").append("Segment length").append("</b>")
					.append("<br>")
					.append(distanceFormatter.getDistanceValue(GeodeticUtil
							.getDistance(point1, point2)))
					.append("<br>");
		}

		return sb.toString();
	}
}
