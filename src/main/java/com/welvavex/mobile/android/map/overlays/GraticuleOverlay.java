package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;


import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws a grid of meridians and parallels over the map, spaced by the zoom level, with each line
 * labelled by its coordinate.
 */
public class GraticuleOverlay extends Overlay{

	Paint mPaintLine;
	Paint mPaintText;

    /**
     * Spacing in degrees between two grid lines, indexed by zoom level.
     */
    private static double[] coordinateDeltas = { 45, 45, 45, 30, 30, 15, 10, 5, 2, 1, 0.5, 0.25, 0.1,
    	0.05, 0.02, 0.01, 0.005, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001 };
	
	
	/** Remembering the last zoom level we where in. */
    private int lastZoomLevel;
    
	public GraticuleOverlay(Context ctx) {
		super(ctx);
		mPaintLine = new Paint();
		mPaintLine.setAntiAlias(true);
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeCap(Paint.Cap.ROUND);
		mPaintLine.setStrokeJoin(Paint.Join.ROUND);
		mPaintLine.setStrokeWidth(2);
		mPaintLine.setColor(Color.RED);
		mPaintLine.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setStrokeWidth(1);
		mPaintText.setColor(Color.RED);
		mPaintText.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
		mPaintText.setTextSize(12);
		mPaintText.setTypeface(Typeface.DEFAULT);
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow)  {

         Projection tProjection = mapView.getProjection();
         Rect tScreenRect = tProjection.getScreenRect();
    	 
         // pick the grid spacing for the current zoom level
         final int zoomLevel = (int) tProjection.getZoomLevel();
         // The table has 26 entries, so only zoom levels 0 to 25 have a spacing; a higher level
         // throws ArrayIndexOutOfBoundsException.
         double delta = coordinateDeltas[zoomLevel];
         
		 Rect MapRect = new Rect();
		 MapRect.set(tProjection.getScreenRect());
		 	
		 // coordinate of the top left screen corner
		 GeoPoint topLeft = (GeoPoint) tProjection.fromPixels(MapRect.left, MapRect.top);

		 final double latitude = topLeft.getLatitude();
		 final double longitude = topLeft.getLongitude();

        // first lines of meridian
            // the meridians are drawn with an identity matrix, so the current
            // translation of the canvas is kept and applied by hand
            float[] values = new float[9];
            Matrix matrix = new Matrix();
            
            canvas.getMatrix(matrix);
            matrix.getValues(values);
            
            Matrix newMatrix = new Matrix();
            
            // first meridian at or east of the left screen border
            double start = longitude - longitude % delta;
            while (start < longitude)
            {
                start += delta;
            }

            Point lastPoint = tProjection.toPixels(new GeoPoint(latitude, start), null);

            // calculate space between longitude lines in pixel; it only
            // changes with the zoom level
            if (spaceBetweenLongitudeLinesInPixels == -1 || lastZoomLevel != tProjection.getZoomLevel()) {
                // The pixel spacing is measured once per zoom level and reused for every line; -1
                // means not yet measured.
                // measure on a pair of meridians that does not cross the antimeridian
                double measureFrom = (start + delta > 180) ? start - delta : start;
                Point fromPoint = tProjection.toPixels(new GeoPoint(latitude, measureFrom), null);
                Point newPoint = tProjection.toPixels(new GeoPoint(latitude, measureFrom + delta), null);
                spaceBetweenLongitudeLinesInPixels = newPoint.x - fromPoint.x;
            }

            lastZoomLevel = (int)tProjection.getZoomLevel();

            int i = 0;
            
            // Lines after the first are placed by adding the fixed pixel spacing, not by
            // projecting each longitude.
            while (lastPoint.x <= tScreenRect.right)
            {
                        canvas.save();
                        canvas.setMatrix (newMatrix);
                        // values[2] and values[5] are the x and y translation of the canvas before
                        // the identity matrix was set.
                        canvas.drawLine(lastPoint.x + values[2], tScreenRect.top  + values[5], 
                        		lastPoint.x + values[2], tScreenRect.bottom  + values[5], mPaintLine);
                        canvas.restore();

                        // print label
                        canvas.save();
                        // The label is rotated to run along the line, 200 pixels above the bottom
                        // border.
                        canvas.translate(lastPoint.x +  7, tScreenRect.bottom - 200);
                        canvas.rotate(90);
                        
                        String s;
                        
                		String[] tempStr = getFormattedLocationString(new GeodeticCoordinate(0, start + delta * i));
                		
                		// The longitude label is the second part whether the format yields two or
                		// three parts.
                		if(tempStr.length == 2)
                        {
                			s = tempStr[1];
                        }
                		else if(tempStr.length == 3)
                        {
                			s = tempStr[1];
                        }
                        else
                        {
                        	s = null;
                        }
                		
                        if (s != null) {
                            canvas.drawText(s, 0, 0, mPaintText);
                        }
                        canvas.restore();

                    lastPoint.x += spaceBetweenLongitudeLinesInPixels;
                    i++;
            }

            
            // first parallel at or south of the top screen border
            double startHoriz = latitude - latitude % delta;
            
            // For positive latitudes the rounded value is already north of the border and is kept;
            // for -7.3 and delta 2 it is -6, so it steps down to -8.
            while (!(startHoriz <= latitude))
            {
                startHoriz -= delta;
            }

            double lineLatitude = startHoriz;
            Point lastPointHorizontal;
            

            do {
                lastPointHorizontal = tProjection.toPixels(new GeoPoint(lineLatitude, longitude), null);
                // Drawing stops at the first parallel below the bottom border. The -90 parallel is
                // also where it stops.
                if (lastPointHorizontal.y <= tScreenRect.bottom && !(lineLatitude == -90))
                {
                	canvas.drawLine(tScreenRect.left, lastPointHorizontal.y, tScreenRect.right, lastPointHorizontal.y, mPaintLine);
                    // print label
                	String s;
            		String[] tempStr = getFormattedLocationString(new GeodeticCoordinate(lineLatitude, 0));
            		
            		// With two parts the latitude is the first; with three it is the third.
            		if(tempStr.length == 2)
                    {
            			s = tempStr[0];
                    }
            		else if(tempStr.length == 3)
                    {
            			s = tempStr[2];
                    }
                    else
                    {
                    	s = null;
                    }
            		
                    if (s != null) {
                        canvas.drawText(s, tScreenRect.right - 65, lastPointHorizontal.y - 7,
                                mPaintText);
                    }
                    
                } else {
                    break;
                }
                lineLatitude -= delta;
            } while (true);
        
	}
	
	/**
	 * Formats the coordinate with the configured location format, split into its parts.
	 * Formats other than 0, 1, 2, 3 and 5 fall back to format 0.
	 */
	private String[] getFormattedLocationString(GeodeticCoordinate coordinate) {
		int format = (int) ConfigurationManager.locationFormat.get();
		if (format != GeodeticCoordinate.LOCATION_FORMAT_DD && format != GeodeticCoordinate.LOCATION_FORMAT_DMM && format != GeodeticCoordinate.LOCATION_FORMAT_DMS && format != GeodeticCoordinate.LOCATION_FORMAT_UTM && format != GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S) {
			format = GeodeticCoordinate.LOCATION_FORMAT_DD;
		}
		// "@@" separates the parts of the formatted location so each can be picked out alone.
		return coordinate.formatLocation("@@", format, false).split("@@");
	}
	
	private int spaceBetweenLongitudeLinesInPixels = -1 ;

}
