/*
 * Robolectric tests of ChartView drawing an elevation profile as an Area series. drawProfile,
 * which each test calls first, builds one area with fixed scales (x from 0 to 3, y from 0 to 500).
 * It then lays the view out at 400 by 300 and draws it into a bitmap. One test reads pixels where
 * the scales place the data; the other drags across a zoomed x axis and checks the window's
 * position and its stop at the end of the data.
 */
package com.soldario.aiCharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Types.ChartTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing fill real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ChartViewTest {

	/** Distance (km) against elevation (m), set up the way ChartsFragment does it. */
	private static final double[][] PROFILE = { { 0, 100 }, { 1, 300 }, { 2, 200 }, { 3, 400 } };

	private ChartView view;
	private ChartArea area;
	private Bitmap bitmap;

	private void drawProfile() {
		view = new ChartView(RuntimeEnvironment.getApplication());
		view.setPalette(new ChartPalette(Color.RED));
		area = new ChartArea();
		area.setPadding(0, 5, 25, 0);
		ChartSeries series = new ChartSeries(ChartTypes.Area);
		view.getAreas().add(area);
		view.getSeries().add(series);
		series.setArea(area.getName());
		series.setLineWidth(3);
		for (double[] p : PROFILE)
			series.getPoints().add(new ChartPoint(p[0], p[1]));
		// With fixed scale limits, the test can compute each point's pixel position.
		series.getActualXAxis().getScale().setMinimum(0.0);
		series.getActualXAxis().getScale().setMaximum(3.0);
		series.getActualYAxis().getScale().setMinimum(0.0);
		series.getActualYAxis().getScale().setMaximum(500.0);

		// The view is measured and laid out at exactly 400 by 300 before drawing, the size of the
		// bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 300);
		bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
	}

	@Test
	public void paintsTheProfileWhereTheScalesPutIt() {
		drawProfile();
		Rect plot = area.getSeriesBounds();
		assertTrue("room for the axis labels", plot.left > 0 && plot.bottom < 300 - 5 && plot.top == 5);

		// Only the two inner points are checked. Point 1 (1 km, 300 m) lies a third of the plot
		// width in and 0.6 of its height above the bottom; point 2 lies two thirds in and 0.4 up.
		for (int i = 1; i <= 2; i++) {
			int x = Math.round(plot.left + (float) (PROFILE[i][0] / 3 * plot.width()));
			int y = Math.round(plot.bottom - (float) (PROFILE[i][1] / 500 * plot.height()));
			// the line in the palette colour, nothing above it, the half-transparent fill below
			assertEquals(Color.RED, bitmap.getPixel(x, y) | 0xFF000000);
			assertTrue(Color.alpha(bitmap.getPixel(x, y)) > 200);
			// The new bitmap is fully transparent, so 0 means nothing was drawn 15 px above the
			// line.
			assertEquals(0, bitmap.getPixel(x, y - 15));
			int fill = bitmap.getPixel(x, y + 15);
			assertEquals(Color.RED, fill | 0xFF000000);
			assertTrue(Color.alpha(fill) > 100 && Color.alpha(fill) < 160);
		}
	}

	@Test
	public void draggingMovesTheZoomedXAxisWithinItsRange() {
		drawProfile();
		ChartAxisScale scale = area.getDefaultXAxis().getScale();
		// A zoom size of 1.0 shows a window one unit wide of the 0 to 3 x range.
		scale.setZoomSize(1.0);
		view.setPanning(ChartView.PANNING_HORIZONTAL);
		Rect plot = area.getSeriesBounds();
		float y = plot.centerY();

		// a drag of half the plot width to the left shows values half a window further on
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, plot.centerX(), y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, plot.centerX() - plot.width() / 2f, y, 0));
		assertEquals(0.5, scale.getZoomPosition(), 0.01);

		// dragging on stops at the end of the data
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, plot.centerX() - 4 * plot.width(), y, 0));
		// The drag now totals four plot widths, which is four units, but the position stops at
		// 2.0: the x maximum of 3 less the window size of 1.
		assertEquals(2.0, scale.getZoomPosition(), 1e-9);
	}
}
