package com.soldario.aiCharts.Base;

/**
 * A part of a chart. A change to it is passed up through its owners to the engine, which redraws.
 */
abstract class ChartElement {
    ChartElement m_parent;

    void invalidate() {
        if (null != m_parent) {
            m_parent.invalidate();
        }
    }
}
