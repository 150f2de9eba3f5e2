package com.soldario.aiCharts.Enums;

/**
 * How an area maps values onto its plot.
 */
public enum CoordinateSystem {
    /** Horizontal x axis, vertical y axis. */
    Cartesian
}
