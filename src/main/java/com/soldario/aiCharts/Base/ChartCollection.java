package com.soldario.aiCharts.Base;

import java.util.ArrayList;

/**
 * The items of one kind in a chart (areas, series, legends, titles, points). Adding or clearing
 * redraws the chart; an added chart part gets the owner of the collection as its owner.
 */
public class ChartCollection<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    private final ChartElement m_owner;

    ChartCollection(final ChartElement owner) {
        m_owner = owner;
    }

    @Override
    public boolean add(final T item) {
        if (item instanceof ChartElement) {
            ((ChartElement) item).m_parent = m_owner;
        }
        super.add(item);
        m_owner.invalidate();
        return true;
    }

    @Override
    public void clear() {
        super.clear();
        m_owner.invalidate();
    }
}
