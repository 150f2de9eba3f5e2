package com.soldario.aiCharts.Base;

/**
 * Colours given to the series in turn.
 */
public class ChartPalette {
    private final int[] m_colors;

    public ChartPalette(final int... colors) {
        m_colors = colors;
    }

    /** The colour of the series at this index; the colours repeat when there are more series. */
    int getColor(final int index) {
        return m_colors[index % m_colors.length];
    }
}
