package com.soldario.aiCharts.Types;

/**
 * How a series draws its points.
 */
public enum ChartTypes {
    /** Straight segments between the points. */
    Line,
    /** A smooth curve through the points. */
    Spline,
    /** Straight segments with the space below them filled. */
    Area
}
