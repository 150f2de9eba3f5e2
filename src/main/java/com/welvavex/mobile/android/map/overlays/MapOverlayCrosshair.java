/*
 * Draws a fixed 20-pixel cross at the centre of the map view and, to its right, the centre's
 * coordinates as text. The cross is drawn under an identity matrix with the canvas translation
 * added back by hand, then the saved map transform is restored. The centre pixel is turned into a
 * GeoPoint, formatted with the configured location format, and split on newlines. The lines are
 * then drawn as a block centred vertically on the cross.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;


import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayCrosshair extends Overlay  {


	private Paint mCrosshairPaint;
	private Paint mInfoTextPaint;

	public MapOverlayCrosshair(Context ctx) {
		mCrosshairPaint = new Paint();
		mCrosshairPaint.setColor(Color.BLACK);
		mCrosshairPaint.setStrokeWidth(2);
		mCrosshairPaint.setStyle(Paint.Style.STROKE);
		mCrosshairPaint.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);

		mInfoTextPaint = new Paint();
		mInfoTextPaint.setColor(Color.BLACK);
		mInfoTextPaint.setStrokeWidth(2);
		mInfoTextPaint.setTextSize(12);
		mInfoTextPaint.setTypeface(Typeface.DEFAULT);
		mInfoTextPaint.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow)  {

         Projection tProjection = mapView.getProjection();
         Rect tScreenRect = tProjection.getScreenRect();
		 final int centerY = tScreenRect.centerY();
		 final int centerX = tScreenRect.centerX();

			// the crosshair is drawn with an identity matrix, so the current
			// translation of the canvas is applied by hand
			float[] values = new float[9];
            // Entries 2 and 5 of the 3x3 matrix values are the x and y translation, which are
            // added to every crosshair coordinate once the matrix is replaced.
            Matrix matrix = new Matrix();
            canvas.getMatrix(matrix);
            matrix.getValues(values);
            
            // Saving first lets the restore below bring back the map transform, so the identity
            // matrix only affects the two crosshair lines.
            canvas.save();
            Matrix newMatrix = new Matrix();
            canvas.setMatrix (newMatrix);

            // my crosshair
            canvas.drawLine(centerX + values[2], centerY-10 + values[5],  centerX + values[2], centerY+10 + values[5],mCrosshairPaint );
			// Each arm reaches 10 pixels either side of the centre, so the horizontal arm ends
			// where the text starts at centerX + 10.
			canvas.drawLine(centerX-10 + values[2], centerY + values[5], centerX+10 + values[2], centerY + values[5],mCrosshairPaint );
			canvas.restore();

			 Rect MapRect = new Rect();
			 MapRect.set(tProjection.getScreenRect());
	         
			 // The screen centre in map coordinates is what the crosshair marks and what the label
			 // shows.
			 GeoPoint middle = (GeoPoint) tProjection.fromPixels(MapRect.centerX(), MapRect.centerY());

			 GeodeticCoordinate tempCenter = new  GeodeticCoordinate(middle.getLatitude(), middle.getLongitude());
			 
			 final String coords = tempCenter.formatLocationWithCurrentLocationFormat(false);
			 
	      // A null or empty formatted string draws no label, only the cross.
	      if (coords != null && coords.length() > 0) {
	            Vector<String>lines =  (TextUtil.split(coords, "\n"));
	            Rect textRect = new Rect();
	            
	            // The line height comes from the first line's bounds only and is used for every
	            // line. For example, 3 lines with a 12-pixel height give a 36-pixel block whose
	            // first baseline is at centerY - 18.
	            mInfoTextPaint.getTextBounds(lines.get(0),0,lines.get(0).length(),textRect);
	            int lineHeight = textRect.height();
	            final float height = lineHeight * lines.size();
	            float y = centerY - height / 2.0f;
	            
	            for (int i = 0; i < lines.size(); i++)  {
	            	 canvas.drawText(lines.get(i), tScreenRect.centerX() + 10, y, mInfoTextPaint);
	                 y += lineHeight;
	            }
	        }
		     
			
	}
}
