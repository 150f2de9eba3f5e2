package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * A plot of the chart: the series bound to it by its name, drawn against its x and y axes.
 */
public class ChartArea extends ChartElement {
    private static int s_count = 0;

    private final String m_name;
    private final ChartAxis m_xAxis = new ChartAxis(false);
    private final ChartAxis m_yAxis = new ChartAxis(true);
    private final Rect m_padding = new Rect();
    private final Rect m_bounds = new Rect();
    private final Rect m_seriesBounds = new Rect();

    public ChartArea() {
        this("Area" + (++s_count));
    }

    ChartArea(final String name) {
        m_name = name;
        m_xAxis.m_parent = this;
        m_yAxis.m_parent = this;
    }

    public String getName() {
        return m_name;
    }

    public ChartAxis getDefaultXAxis() {
        return m_xAxis;
    }

    public ChartAxis getDefaultYAxis() {
        return m_yAxis;
    }

    public CoordinateSystem getCoordinateSystem() {
        return CoordinateSystem.Cartesian;
    }

    /** Room in px kept free inside the bounds, for example for labels that reach past the plot. */
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        m_padding.set(left, top, right, bottom);
        invalidate();
    }

    /** @return the whole area, in px of the view */
    public Rect getBounds() {
        return m_bounds;
    }

    /** @return the part of the area the series are drawn in, in px of the view */
    public Rect getSeriesBounds() {
        return m_seriesBounds;
    }

    /** Places the axes and the series inside the bounds: y labels left, x labels below. */
    void layout(final Rect bounds) {
        m_bounds.set(bounds);
        final int left = bounds.left + m_padding.left;
        final int top = bounds.top + m_padding.top;
        final int right = bounds.right - m_padding.right;
        final int bottom = bounds.bottom - m_padding.bottom;

        final int seriesBottom = bottom - m_xAxis.getDepth(0);
        final int seriesLeft = left + m_yAxis.getDepth(seriesBottom - top);
        m_seriesBounds.set(seriesLeft, top, right, seriesBottom);
        m_xAxis.getBounds().set(seriesLeft, seriesBottom, right, bottom);
        m_yAxis.getBounds().set(left, top, seriesLeft, seriesBottom);
    }

    void draw(final Canvas canvas) {
        m_xAxis.draw(canvas);
        m_yAxis.draw(canvas);
    }
}
