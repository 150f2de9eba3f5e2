package com.soldario.aiCharts.Base;

/**
 * The series of a chart, each with its own name, which the legend shows.
 */
public class ChartNamedCollection<T> extends ChartCollection<T> {
    private static final long serialVersionUID = 1L;

    ChartNamedCollection(final ChartElement owner) {
        super(owner);
    }
}
