package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.Base.IInvalidateListener;

import java.util.List;

/**
 * This is representation of chart.
 */
public class ChartView extends View {

    /**
     * PANNING_NONE makes onDown return false, so the detector consumes no touches. Every non-zero
     * value includes animated panning, so fling is on whenever panning is.
     */
    public static final int PANNING_NONE = 0;
    public static final int PANNING_VERTICAL = ChartGestureListener.VERTICAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;
    public static final int PANNING_HORIZONTAL = ChartGestureListener.HORIZONTAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;
    public static final int PANNING_BOTH = ChartGestureListener.HORIZONTAL_PANNING_FLAG | ChartGestureListener.VERTICAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;

    private ChartEngine m_chart = null;
    private GestureDetector m_gestureDetector;
    private ChartGestureListener m_gestureListener;

    /**
     * Redraws the view whenever the attached engine reports a change. setChart moves it from the
     * old engine to the new one.
     */
    private final IInvalidateListener m_invalidateListener = new IInvalidateListener() {

        @Override
        public void onInvalidate() {
            invalidate();
        }

    };

    public ChartView(final Context context) {
        this(context, null);
    }

    public ChartView(final Context context, final int resId) {
        this(context, null, -1, resId);
    }

    public ChartView(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChartView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, -1);
    }

    /**
     * defStyle and resId are -1 when not given.
     */
    @SuppressWarnings("boxing")
    private ChartView(final Context context, final AttributeSet attrs, final int defStyle, final int resId) {
        super(context, attrs, defStyle);

        // get chart resource id
        int chartId = resId;
        if (null != attrs) {
            // The resource id comes from the attribute "chart" with no namespace, falling back to
            // resId.
            chartId = attrs.getAttributeResourceValue(null, "chart", resId);
        }

        // load chart
        if (-1 != chartId) {
            setChart(chartId);
        } else {
            // Without a resource an empty engine is attached, so a chart is always present once
            // construction ends.
            setChart(new ChartEngine());
        }
    }

    /**
     * Set panning options for this chart. Use {@link #PANNING_NONE} if you do not want interact with user.
     * 
     * @param value
     *            - a panning options. use {@link #PANNING_HORIZONTAL}, {@link #PANNING_VERTICAL}, {@link #PANNING_BOTH} or
     *            {@link #PANNING_NONE}.
     */
    public void setPanning(final int value) {
        // check that we already have created gesture detector
        if (null == m_gestureDetector) {
            // The detector is created on the first call only. Until then onTouchEvent falls back
            // to View.
            m_gestureListener = new ChartGestureListener(this);
            m_gestureDetector = new GestureDetector(this.getContext(), m_gestureListener);
            // Long press is turned off so that a press held still before dragging is still
            // reported to onScroll.
            m_gestureDetector.setIsLongpressEnabled(false);
        }

        // Passing PANNING_NONE keeps the detector but makes it consume nothing.
        m_gestureListener.setFlags(value);
    }

    /**
     * @return the chart
     */
    public ChartEngine getChart() {
        // Never null once construction ends, since every constructor attaches a chart and setChart
        // rejects null.
        return this.m_chart;
    }

    /**
     * @param chart
     *            the chart to set
     */
    public void setChart(final ChartEngine chart) {
        if (null == chart) {
            throw new NullPointerException("chart");
        }

        // Setting the same engine again does nothing, not even a re-layout.
        if (m_chart != chart) {
            if (null != m_chart) {
                // The old engine must drop the listener, or it would keep invalidating this view.
                m_chart.removeInvalidateListener(this.m_invalidateListener);
            }

            // The re-layout below makes onLayout hand the current bounds to the new engine.
            m_chart = chart;

            if (null != m_chart) {
                m_chart.addInvalidateListener(this.m_invalidateListener);
            }

            // request re-layout
            requestLayout();
        }
    }

    /**
     * Load resource dynamically from xml.
     * 
     * @param resId
     *            - resource id
     */
    public void setChart(final int resId) {
        final Resources res = this.getResources();
        // getXml throws Resources.NotFoundException when the id names no XML resource.
        final XmlResourceParser parser = res.getXml(resId);
        setChart(new ChartEngine(res, parser));
    }

    /**
     * @return the palette
     */
    public ChartPalette getPalette() {
        return null != m_chart ? m_chart.getPalette() : null;
    }

    /**
     * @param palette
     *            the palette to set
     */
    public void setPalette(final ChartPalette palette) {
        if (null != m_chart) {
            m_chart.setPalette(palette);
        }
    }

    /**
     * Enable/Disable hit testing capability.
     */
    public void setHitTestEnabled(final boolean value) {
        if (null != m_chart) {
            m_chart.setHitTestEnabled(value);
        }
    }

    /**
     * Check if hittest capability enabled
     * 
     * @return True if hittestign enabled
     */
    public boolean isHitTestEnabled() {
        return null != m_chart ? m_chart.isHitTestEnabled() : false;
    }

    /**
     * Perform hit test
     * 
     * @param x
     *            - coordinate in pixels
     * @param y
     *            - coordinate in pixels
     * @return - list of objects for hitted point, or null.
     */
    public List<Object> hitTest(final int x, final int y) {
        // x and y are in the same view-relative pixels that onLayout gives the engine.
        return null != m_chart ? m_chart.hitTest(x, y) : null;
    }

    /**
     * Create area add to areas collection
     * 
     * @return - crated area instance, or null.
     */
    public ChartArea addArea() {
        ChartArea result = null;
        if (null != m_chart) {
            // The area is already part of the chart when returned, so the caller configures it in
            // place.
            result = new ChartArea();
            m_chart.getAreas().add(result);
        }

        return result;
    }

    /**
     * Get areas that associated with chart
     * 
     * @return collection of areas or null.
     */
    public ChartCollection<ChartArea> getAreas() {
        return null != m_chart ? m_chart.getAreas() : null;
    }

    /**
     * Get series that associated with chart
     * 
     * @return collection of series or null.
     */
    public ChartNamedCollection<ChartSeries> getSeries() {
        return null != m_chart ? m_chart.getSeries() : null;
    }

    /**
     * Get legends that associated with chart
     * 
     * @return collection of legends or null.
     */
    public ChartCollection<ChartLegend> getLegends() {
        return null != m_chart ? m_chart.getLegends() : null;
    }

    /**
     * Get titles that associated with chart
     * 
     * @return collection of titles or null.
     */
    public ChartCollection<ChartTitle> getTitles() {
        return null != m_chart ? m_chart.getTitles() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (null != m_gestureDetector) {
            // Once panning is set, every touch goes only to the detector, and its result decides
            // whether the view keeps the gesture.
            return m_gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // render chart
        if (null != m_chart) {
            m_chart.draw(canvas);
        }

        super.onDraw(canvas);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (null != m_chart) {
            // arrange chart
            final int l = getPaddingLeft();
            final int t = getPaddingTop();
            // Bounds are relative to the view, not its parent, and inset by padding. For example,
            // left 10, right 310 and padding 8 on each side give 8..292.
            final int r = (right - left) - getPaddingRight();
            final int b = (bottom - top) - getPaddingBottom();

            m_chart.setBounds(l, t, r, b);
        }

        super.onLayout(changed, left, top, right, bottom);
    }
}
