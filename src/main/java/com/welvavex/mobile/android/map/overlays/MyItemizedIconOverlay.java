/*
 * Makes osmdroid icon overlay items draggable. A touch-down on a drag-enabled item records where
 * the finger sits relative to the item's projected point. Later moves shift the item's GeoPoint in
 * place to follow the finger, and touch-up sets its final position. activateSelectedItems
 * hit-tests items and hands the first hit to a callback for each action, and the drag offsets and
 * last applied position are fields shared across the down, move and up events of one gesture.
 * onDrawItem draws a drag-enabled item's drag marker beneath its normal marker.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MyItemizedIconOverlay<Item extends MyOverlayItem>extends ItemizedIconOverlay<Item>
{

	/**
	 * Pixel offset from the touch point to the item's projected point. It is set on touch-down and
	 * added to every later touch position, so the item keeps its place under the finger instead of
	 * jumping to it.
	 */
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	/**
	 * Last screen position applied to the dragged item. Moves that stay within 10 pixels of it on
	 * both axes are skipped, and touch-up resets both values to 0.
	 */
	private int iOldYMove = 0;
	private int iOldXMove = 0;

	public MyItemizedIconOverlay( List<Item> aList, Drawable pDefaultMarker,MyOnItemGestureListener<Item> pOnItemGestureListener, Context pContext)
	{
		// The same list and listener are assigned again and populate() is rerun so the overlay's
		// items match aList. onTouchDown casts mOnItemGestureListener to MyOnItemGestureListener,
		// which holds for the listener set here.
		super(aList, pDefaultMarker, pOnItemGestureListener, pContext);
		//Set the members
		this.mItemList = aList;
		this.mOnItemGestureListener = pOnItemGestureListener;
		populate();
	}

	public MyItemizedIconOverlay( List<Item> aList,	MyOnItemGestureListener<Item> pOnItemGestureListener, Context pContext)
	{
		super(aList, pOnItemGestureListener, pContext);
		//Set the members
		this.mItemList = aList;
		this.mOnItemGestureListener = pOnItemGestureListener;
		populate();
	}
	

	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// If a hit item starts a drag or its listener accepts the touch-down, the event is
			// consumed. Otherwise osmdroid's item tap (onSingleTapConfirmed) answers it.
			return !activateSelectedItems(event, mapView, new ActiveItem() {

				public boolean run(int i) {
					// Example: an item projected at (200,300) and touched at (190,310) gives
					// offsets (10,-10). The last position then starts at (200,300), the item's own
					// point.
					if (((MyOverlayItem) mItemList.get(i)).isDragEnable  ) {

						final Projection pj = mapView
								.getProjection();
						int eventX = (int) event.getX();
						int eventY = (int) event.getY();
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;
						final MyOverlayItem item = (MyOverlayItem) getItem(i);
						if (item != null) {
							final Point projectedTactedPoint = new Point(
									(int) event.getX(), (int) event.getY());
							final Point projectedItemPoint = new Point();
							pj
									.toPixels(item.getPoint(),
											projectedItemPoint);

							// calculate the offset for comfortable dragging
							xDragTouchOffset = projectedItemPoint.x - projectedTactedPoint.x;
							yDragTouchOffset = projectedItemPoint.y - projectedTactedPoint.y;

							iOldYMove = eventY + yDragTouchOffset;
							iOldXMove = eventX + xDragTouchOffset;
							return true;
						}
						else if (mOnItemGestureListener == null)
							return false;
						else
							return onTouchDown(i, mItemList.get(i));
						
					}
					else if (mOnItemGestureListener == null)
						return false;
					else
						return onTouchDown(i, mItemList.get(i));
				}
			}) ? super.onSingleTapConfirmed(event, mapView) : true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			return activateSelectedItems(event, mapView, new ItemizedIconOverlay.ActiveItem() {

				public boolean run(int i) {

					boolean isDragEnable = ((MyOverlayItem) mItemList.get(i)).isDragEnable;

					if (! isDragEnable) {
						return false;
					} else {

						final Projection pj = mapView
								.getProjection();
						int eventX = (int) event.getX();
						int eventY = (int) event.getY();

						final Point projectedTactedPoint = new Point(eventX
								+ xDragTouchOffset, eventY + yDragTouchOffset);

						// The target is the touch shifted by the touch-down offset, that is, where
						// the item point should go rather than where the finger is.
						final int newY = eventY + yDragTouchOffset;
						final int newX = eventX + xDragTouchOffset;

						// Ignore movements of up to 10 pixels
						if (Math.abs(iOldYMove - newY) <= 10
								&& Math.abs(iOldXMove - newX) <= 10) {
							return true;
						}
						// Example: with last (200,300), a new target of (206,309) is within 10 on
						// both axes and is consumed without moving. A target of (212,300) moves
						// the item and becomes the new reference.
						iOldXMove = newX;
						iOldYMove = newY;
						GeoPoint geoPoint = (GeoPoint) (pj
								.fromPixels(projectedTactedPoint.x,
										projectedTactedPoint.y));

						MyOverlayItem item = (MyOverlayItem) getItem(i);

						if (item != null && geoPoint != null && isDragEnable) {
							// The item's GeoPoint is changed in place, and invalidate redraws the
							// map at the new position.
							item.getGeoPoint().setLatitude(	geoPoint.getLatitude());
							item.getGeoPoint().setLongitude(geoPoint.getLongitude());
							mapView.invalidate();
							return true;
						}
						else if (mOnItemGestureListener == null)
							return false;
						else
							return onTouchDown(i, mItemList.get(i));
						
					}
					
				}
			});

		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			return activateSelectedItems(event, mapView, new ItemizedIconOverlay.ActiveItem() {

				public boolean run(int i) {
					if (! ((MyOverlayItem) mItemList.get(i)).isDragEnable) {
						return false;
					} else {

						final Projection pj = mapView
								.getProjection();
						int eventX = (int) event.getX();
						int eventY = (int) event.getY();

						final Point projectedTactedPoint = new Point(
								eventX + xDragTouchOffset, eventY
										+ yDragTouchOffset);
						// Clears the move reference before applying the release position, which is
						// not subject to the 10-pixel threshold.
						iOldXMove=iOldYMove=0;
							GeoPoint geoPoint = (GeoPoint) pj.fromPixels(
								projectedTactedPoint.x, projectedTactedPoint.y);

						MyOverlayItem item = (MyOverlayItem) getItem(i);
						if (item != null && geoPoint != null) {

							item.getGeoPoint()
									.setLatitude(geoPoint.getLatitude());
							item.getGeoPoint().setLongitude(
									geoPoint.getLongitude());
							mapView.invalidate();
							return true;
						}
						else if (mOnItemGestureListener == null)
							return false;
						else
							return onTouchDown(i, mItemList.get(i));
						
					}
					 
				}
			});

		}
		else
			return false;
	}
	
	@Override
	protected boolean onDrawItem(Canvas canvas, Item item, Point curScreenCoords, Projection projection)
	{
		final Drawable marker = getMarkerDrawable(item);
		
		final OverlayItem.HotspotPlace hotspot = item.getMarkerHotspot();
		// The drag marker is centred on the item point and drawn first, so the normal marker,
		// bound to its own hotspot, appears on top.
		if (item.isDragEnable)
		{
			
			final Drawable dragmarker = item.getDragMarker();
			boundToHotspot(dragmarker, OverlayItem.HotspotPlace.CENTER);
			Overlay.drawAt(canvas, dragmarker, curScreenCoords.x, curScreenCoords.y, false, projection.getOrientation());
		}
		boundToHotspot(marker, hotspot);
		Overlay.drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, false, projection.getOrientation());
		return true;
	}
	
	protected Drawable getMarkerDrawable(Item item)
	{
		int state = 0;
		// A per-state marker that is missing falls back to the default marker for the same state.
		if (mDrawFocusedItem && (getFocus() == item))
		{
			state |= OverlayItem.ITEM_STATE_FOCUSED_MASK;
		}
		return item.getMarker(state) == null ? getDefaultMarker(state) : item.getMarker(state);
	}
	protected boolean activateSelectedItems(final MotionEvent event, final MapView mapView, final ActiveItem task) {
		final Projection pj = mapView.getProjection();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();

		final Point eventPosition = new Point(eventX, eventY);

		// Items are tested in list order, and the first hit whose task returns true ends the scan,
		// so among overlapping markers the earlier item wins.
		for (int i = 0; i < mItemList.size(); ++i) {

			final MyOverlayItem item = (MyOverlayItem) getItem(i);
			if (item != null) {
				// Drag-enabled items are hit-tested against their drag marker, matching what
				// onDrawItem draws centred.
				Drawable marker = item.getMarker(0) == null ? mDefaultMarker : item.getMarker(0);
				if (item.isDragEnable)
				{
					 marker = item.getDragMarker();
					
				}
				final Point itemPoint = new Point();
				pj.toPixels(item.getPoint(), itemPoint);

				// The touch is made relative to the item's projected pixel point before the marker
				// bounds are tested.
				if (hitTest((Item) item, marker, eventPosition.x - itemPoint.x,
						eventPosition.y - itemPoint.y)) {
					if (task.run(i)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected boolean onTouchDown(final int index,final Item item)
	{
		return ((MyOnItemGestureListener<Item>) mOnItemGestureListener).onItemTouchDown(index, item);
	}

	/**
	 * onItemTouchDown is consulted on touch-down for hit items that are not drag-enabled, and its
	 * result decides whether the event is consumed.
	 */
	public interface MyOnItemGestureListener<T> extends ItemizedIconOverlay.OnItemGestureListener<T>
	{
		public boolean onItemTouchDown(int aIndex, T aItem);
		
		public boolean onItemSingleTapUp(int index, T item);

		public boolean onItemLongPress(int index, T item);
	}
}
