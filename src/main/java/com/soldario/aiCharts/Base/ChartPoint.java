package com.soldario.aiCharts.Base;

/**
 * One value pair of a series.
 */
public class ChartPoint {
    final double m_x;
    final double m_y;

    public ChartPoint(final double x, final double y) {
        m_x = x;
        m_y = y;
    }
}
