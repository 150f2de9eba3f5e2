package com.soldario.aiCharts.Base;

/**
 * The value range of an axis and the window of it that is shown. A minimum or maximum left null
 * follows the values of the series on the axis. While the zoom size is null the whole range shows;
 * otherwise zoomSize values starting at the zoom position.
 */
public class ChartAxisScale extends ChartElement {
    private Double m_minimum = null;
    private Double m_maximum = null;
    private Double m_zoomSize = null;
    private double m_zoomPosition = Double.NaN;

    /** The range of the series values, gathered by the engine before each drawing. */
    double m_dataMinimum = Double.NaN;
    double m_dataMaximum = Double.NaN;

    public void setMinimum(final Double value) {
        m_minimum = value;
        invalidate();
    }

    public void setMaximum(final Double value) {
        m_maximum = value;
        invalidate();
    }

    /** @return the set minimum, else the smallest series value, else 0 */
    public double getRealMinimum() {
        if (null != m_minimum) {
            return m_minimum;
        }
        return Double.isNaN(m_dataMinimum) ? 0 : m_dataMinimum;
    }

    /** @return the set maximum, else the largest series value, else 1 more than the minimum */
    public double getRealMaximum() {
        if (null != m_maximum) {
            return m_maximum;
        }
        return Double.isNaN(m_dataMaximum) ? getRealMinimum() + 1 : m_dataMaximum;
    }

    public double getRealSize() {
        return getRealMaximum() - getRealMinimum();
    }

    public Double getZoomSize() {
        return m_zoomSize;
    }

    /** Shows value windows of this size (null shows the whole range). */
    public void setZoomSize(final Double value) {
        m_zoomSize = value;
        invalidate();
    }

    /** @return the first value shown; the real minimum until a position is set */
    public double getZoomPosition() {
        return Double.isNaN(m_zoomPosition) ? getRealMinimum() : m_zoomPosition;
    }

    public void setZoomPosition(final double value) {
        m_zoomPosition = value;
        invalidate();
    }

    double getVisibleMinimum() {
        return null != m_zoomSize ? getZoomPosition() : getRealMinimum();
    }

    double getVisibleSize() {
        final double size = null != m_zoomSize ? m_zoomSize : getRealSize();
        // a single value still gets some room
        return size > 0 ? size : 1;
    }

    /** @return where the value lies in the shown window: 0 at its start, 1 at its end */
    double fraction(final double value) {
        return (value - getVisibleMinimum()) / getVisibleSize();
    }

    void include(final double value) {
        if (Double.isNaN(m_dataMinimum) || value < m_dataMinimum) {
            m_dataMinimum = value;
        }
        if (Double.isNaN(m_dataMaximum) || value > m_dataMaximum) {
            m_dataMaximum = value;
        }
    }
}
