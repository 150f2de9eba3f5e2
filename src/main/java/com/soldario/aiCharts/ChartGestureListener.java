/*
 * Turns touch gestures on the chart view into panning of the zoomed window of a Cartesian area's
 * default axes. A scroll shifts each enabled axis's zoom position directly, scaling the drag
 * distance to the area's series bounds. A fling hands its velocity to a Scroller-driven runnable,
 * which reposts itself on the chart and rewrites zoom positions each frame. The shared flags
 * bitmask picks which axes move and whether flings animate, and a new scroll or fling first stops
 * any running fling.
 */
package com.soldario.aiCharts;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.MathUtils;
import com.soldario.aiCharts.Enums.CoordinateSystem;

class ChartGestureListener implements GestureDetector.OnGestureListener {

    public static final int NONE_FLAG = 0x0;
    public static final int VERTICAL_PANNING_FLAG = 0x1;
    public static final int HORIZONTAL_PANNING_FLAG = 0x2;
    public static final int ANIMATED_PANNING_FLAG = 0x4;

    private final ChartView m_chart;
    /**
     * One runnable is reused for every fling, so its per-axis state must be reset with finish
     * before each start.
     */
    private final AxisFlingRunnable m_flingRunnable;
    /**
     * All three options are on by default; setFlags replaces the whole mask rather than merging
     * bits into it.
     */
    private int m_flags = VERTICAL_PANNING_FLAG | HORIZONTAL_PANNING_FLAG | ANIMATED_PANNING_FLAG;

    class AxisFlingRunnable implements Runnable {
        private final Scroller m_scroller;

        /**
         * Scroller range per axis in pixels; it stays 0 for an absent or unzoomed axis, which pins
         * that scroller coordinate at 0.
         */
        private int m_xMax = 0;
        private int m_yMax = 0;

        private ChartAxisScale m_xScale = null;
        private ChartAxisScale m_yScale = null;

        public AxisFlingRunnable(final Context context) {
            m_scroller = new Scroller(context);
        }

        public void start(final ChartAxis xAxis, final ChartAxis yAxis, final float velocityX, final float velocityY) {
            int xStart = 0;
            int yStart = 0;

            // calculate maximal values for scroller
            if (null != xAxis) {
                m_xScale = xAxis.getScale();
                // The whole real range expressed in pixels at the current zoom, e.g. width 400,
                // real size 100, zoom size 25 gives 1600.
                m_xMax = this.getScrollMax(xAxis.getBounds().width(), m_xScale);
                // Maps the current zoom position into scroller pixels, e.g. real minimum 0,
                // position 30, max 1600 gives 1600*30/(100-25) = 640.
                xStart = this.getScrollCoeficient(m_xScale, m_xMax);
            }
            if (null != yAxis) {
                m_yScale = yAxis.getScale();
                m_yMax = this.getScrollMax(yAxis.getBounds().height(), m_yScale);
                yStart = this.getScrollCoeficient(m_yScale, m_yMax);
            }

            // Velocities are truncated to int, and the scroller keeps each coordinate within 0 and
            // its max.
            m_scroller.fling(xStart, yStart, (int) velocityX, (int) velocityY, 0, m_xMax, 0, m_yMax);
            m_chart.post(this);
        }

        // return true if animation ether finished
        public boolean isFinised() {
            return m_scroller.isFinished();
        }

        /**
         * Aborting makes computeScrollOffset return false, so an already posted run stops without
         * reposting; clearing the scales keeps a later start from moving an axis it was not given.
         */
        public void finish() {
            if (!m_scroller.isFinished()) {
                m_scroller.abortAnimation();
            }

            m_xScale = null;
            m_yScale = null;
            m_xMax = 0;
            m_yMax = 0;
        }

        private int getScrollMax(final float length, final ChartAxisScale scale) {
            int result = 0;
            if ((null != scale) && (null != scale.getZoomSize())) {
                result = (int) (length * scale.getRealSize() / scale.getZoomSize());
            }
            return result;
        }

        private int getScrollCoeficient(final ChartAxisScale scale, final int max) {
            int result = 0;
            if ((null != scale) && (null != scale.getZoomSize())) {
                result = (int) (max * (scale.getZoomPosition() - scale.getRealMinimum())
                        / (scale.getRealSize() - scale.getZoomSize()));
            }

            return result;
        }

        private void setScrollCoeficient(final ChartAxisScale scale, final int value, final int max) {
            if ((null != scale) && (null != scale.getZoomSize())) {
                // Inverse of getScrollCoeficient: value 640 with max 1600 over range 0..100 and
                // zoom 25 gives 0 + 640*75/1600 = 30.
                scale.setZoomPosition((scale.getRealMinimum() + (value
                        * (scale.getRealMaximum() - scale.getRealMinimum() - scale.getZoomSize())) / max));
            }
        }

        @Override
        public void run() {
            // True while the animation runs, and it advances getCurrX/getCurrY; reposting each
            // time loops until the scroller finishes.
            if (m_scroller.computeScrollOffset()) {
                // update scales
                if (null != m_xScale) {
                    setScrollCoeficient(m_xScale, m_scroller.getCurrX(), m_xMax);
                }
                if (null != m_yScale) {
                    setScrollCoeficient(m_yScale, m_scroller.getCurrY(), m_yMax);
                }

                m_chart.post(this);
            }
        }
    }

    public ChartGestureListener(final ChartView chart) {
        m_chart = chart;
        m_flingRunnable = new AxisFlingRunnable(m_chart.getContext());
    }

    public void setFlags(final int value) {
        m_flags = value;
    }

    /**
     * @return the flags
     */
    public int getFlags() {
        return this.m_flags;
    }

    /**
     * Returning false makes the detector report the down as unhandled, so ChartView gets no
     * further events of that gesture.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        // consume only if any panning option is enabled
        return 0 != (m_flags);
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        // do nothing
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        final boolean horizontalPanning = 0 != (m_flags & HORIZONTAL_PANNING_FLAG);
        final boolean verticalPanning = 0 != (m_flags & VERTICAL_PANNING_FLAG);

        // cancel's fling if exists
        m_flingRunnable.finish();

        // The fling is cancelled above even when both panning flags are off.
        if (horizontalPanning || verticalPanning) {
            // The area is chosen from e1, the gesture's first event, so panning stays on the area
            // where the finger landed.
            final ChartArea area = getTochedArea(m_chart, e1);
            if (null != area) {
                final Rect bounds = area.getSeriesBounds();

                // move x axis if required
                if (horizontalPanning) {
                    // distanceX is previous minus current x in pixels. Dragging right by 40 over a
                    // width of 400 passes 0.1, which moves the position back by 0.1 times the zoom
                    // size, or 2.5 at zoom 25. The y term is not negated, so it uses the opposite
                    // sign convention.
                    moveAxis(area.getDefaultXAxis(), -distanceX / bounds.width());
                }

                // move y if required
                if (verticalPanning) {
                    moveAxis(area.getDefaultYAxis(), distanceY / bounds.height());
                }

                // consume this event
                return true;
            }
        }

        return false;
    }

    /**
     * The axis must be non-null. An unzoomed scale (null zoom size) is left unchanged, and the
     * clamp keeps the window inside realMinimum..realMaximum minus zoom.
     */
    private static void moveAxis(final ChartAxis axis, final float value) {
        final ChartAxisScale scale = axis.getScale();

        final Double zoom = scale.getZoomSize();
        if (null != zoom) {
            scale.setZoomPosition(MathUtils.clamp(scale.getZoomPosition() + (-value) * zoom,
                    scale.getRealMinimum(), scale.getRealMaximum() - zoom));
        }
    }

    /**
     * Returns the first Cartesian area in collection order whose bounds contain the truncated
     * touch point, or null.
     */
    private static ChartArea getTochedArea(final ChartView chart, final MotionEvent e) {
        for (ChartArea area : chart.getAreas()) {
            // only Cartesian coordinates systems supported
            if ((CoordinateSystem.Cartesian == area.getCoordinateSystem())
                    && area.getBounds().contains((int) e.getX(), (int) e.getY())) {
                return area;
            }
        }

        return null;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        // do nothing
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        final boolean animatedPanning = 0 != (m_flags & ANIMATED_PANNING_FLAG);
        final boolean horizontalPanning = 0 != (m_flags & HORIZONTAL_PANNING_FLAG);
        final boolean verticalPanning = 0 != (m_flags & VERTICAL_PANNING_FLAG);

        // check if we do not have anything to process - do nothing
        if (!animatedPanning || (!horizontalPanning && !verticalPanning)) {
            return false;
        }

        // start animated panning of the touched area axes
        final ChartArea area = getTochedArea(m_chart, e1);
        if (null != area) {
            // A disabled axis is passed as null, so its scroller coordinate stays at 0 with max 0.
            final ChartAxis xAxis = horizontalPanning ? area.getDefaultXAxis() : null;
            final ChartAxis yAxis = verticalPanning ? area.getDefaultYAxis() : null;

            m_flingRunnable.finish();
            // X velocity is negated to match the -distanceX sign used by onScroll, so a fling
            // keeps moving the way the drag did.
            m_flingRunnable.start(xAxis, yAxis, -velocityX, velocityY);

            return true;
        }

        return false;
    }
}
