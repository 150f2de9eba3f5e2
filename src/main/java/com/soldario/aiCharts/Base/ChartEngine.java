/*
 * Holds the areas, series, legends and titles of one chart, each added through a ChartCollection
 * that makes the engine its owner, so their invalidate calls end here and reach the listeners.
 * draw is where the layout is computed: it first gathers each area's axis ranges from its series'
 * points, then gives bounds to titles, legends and areas, then paints. hitTest reads the bounds
 * left by the last draw, so its answers match what was last painted. A series finds its area by
 * name through findArea, and its palette colour is its position in the series list.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.soldario.aiCharts.Types.ChartTypes;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole chart: titles at the top, legends at the bottom and the areas stacked between them,
 * laid out in the bounds and drawn on a Canvas. Tells its listeners when anything in it changes.
 */
public class ChartEngine extends ChartElement {
    /** Distance in px within which hitTest finds a point. */
    private static final int HIT_RADIUS = 10;

    private final ChartCollection<ChartArea> m_areas = new ChartCollection<ChartArea>(this);
    /**
     * getActualArea casts a series' owner to ChartEngine, so a series is only drawn once it has
     * been added to this collection.
     */
    private final ChartNamedCollection<ChartSeries> m_series = new ChartNamedCollection<ChartSeries>(this);
    private final ChartCollection<ChartLegend> m_legends = new ChartCollection<ChartLegend>(this);
    private final ChartCollection<ChartTitle> m_titles = new ChartCollection<ChartTitle>(this);
    private final List<IInvalidateListener> m_listeners = new ArrayList<IInvalidateListener>();
    private final Rect m_bounds = new Rect();
    /**
     * Four colours, so a fifth series reuses the first colour.
     */
    private ChartPalette m_palette = new ChartPalette(Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA);
    private boolean m_hitTestEnabled = false;

    public ChartEngine() {
    }

    /**
     * Reads a chart from XML: a root element holding, in any order, {@code <title text="..."/>},
     * {@code <legend/>}, {@code <area name="..."/>} and {@code <series name="..." type="Line|Spline|Area"
     * area="..."/>}.
     */
    public ChartEngine(final Resources res, final XmlResourceParser parser) {
        try {
            // Only start tags are acted on; end tags, text and any tag other than the four listed,
            // such as the root, are passed over.
            for (int event = parser.next(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {
                if (XmlPullParser.START_TAG != event) {
                    continue;
                }
                final String tag = parser.getName();
                if ("title".equals(tag)) {
                    m_titles.add(new ChartTitle(parser.getAttributeValue(null, "text")));
                } else if ("legend".equals(tag)) {
                    m_legends.add(new ChartLegend());
                } else if ("area".equals(tag)) {
                    m_areas.add(new ChartArea(parser.getAttributeValue(null, "name")));
                } else if ("series".equals(tag)) {
                    final ChartSeries series = new ChartSeries(parser.getAttributeValue(null, "name"),
                            ChartTypes.valueOf(parser.getAttributeValue(null, "type")));
                    m_series.add(series);
                    // A missing area attribute gives null, which findArea answers with the first
                    // area.
                    series.setArea(parser.getAttributeValue(null, "area"));
                }
            }
        } catch (Exception e) {
            // Any parsing or I/O failure is wrapped here, and the finally still closes the parser.
            throw new IllegalArgumentException("bad chart resource", e);
        } finally {
            parser.close();
        }
    }

    public ChartCollection<ChartArea> getAreas() {
        return m_areas;
    }

    public ChartNamedCollection<ChartSeries> getSeries() {
        return m_series;
    }

    public ChartCollection<ChartLegend> getLegends() {
        return m_legends;
    }

    public ChartCollection<ChartTitle> getTitles() {
        return m_titles;
    }

    public ChartPalette getPalette() {
        return m_palette;
    }

    public void setPalette(final ChartPalette palette) {
        m_palette = palette;
        invalidate();
    }

    public boolean isHitTestEnabled() {
        return m_hitTestEnabled;
    }

    public void setHitTestEnabled(final boolean value) {
        m_hitTestEnabled = value;
    }

    public void addInvalidateListener(final IInvalidateListener listener) {
        m_listeners.add(listener);
    }

    public void removeInvalidateListener(final IInvalidateListener listener) {
        m_listeners.remove(listener);
    }

    @Override
    void invalidate() {
        // The engine has no owner, so the invalidate chain from every element stops here;
        // listeners are told in the order they were added.
        for (IInvalidateListener listener : m_listeners) {
            listener.onInvalidate();
        }
    }

    /** Sets the px rectangle the chart takes on the Canvas it is drawn on. */
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        m_bounds.set(left, top, right, bottom);
        invalidate();
    }

    /** @return the area of this name, the first area for null, or null */
    ChartArea findArea(final String name) {
        for (ChartArea area : m_areas) {
            // A null name matches the first area; with duplicate names the earliest area wins;
            // with no areas the result is null and the series is skipped.
            if (null == name || name.equals(area.getName())) {
                return area;
            }
        }
        return null;
    }

    public void draw(final Canvas canvas) {
        // the axes without a set minimum or maximum follow their series
        for (ChartArea area : m_areas) {
            for (ChartAxisScale scale : new ChartAxisScale[] { area.getDefaultXAxis().getScale(),
                    area.getDefaultYAxis().getScale() }) {
                // The ranges are reset on each draw so that values from earlier draws do not keep
                // widening the axes.
                scale.m_dataMinimum = Double.NaN;
                scale.m_dataMaximum = Double.NaN;
            }
        }
        for (ChartSeries series : m_series) {
            final ChartArea area = series.getActualArea();
            if (null != area) {
                for (ChartPoint point : series.getPoints()) {
                    // This has to run before the layout below, because layout sizes the y axis
                    // labels from getTicks, which reads these ranges.
                    area.getDefaultXAxis().getScale().include(point.m_x);
                    area.getDefaultYAxis().getScale().include(point.m_y);
                }
            }
        }

        // layout: titles, then the areas one below the other, then legends
        int top = m_bounds.top;
        for (ChartTitle title : m_titles) {
            final int height = (int) Math.ceil(title.m_paint.getFontSpacing());
            title.m_bounds.set(m_bounds.left, top, m_bounds.right, top + height);
            top += height;
        }
        int bottom = m_bounds.bottom;
        // Walking back from the last legend stacks them upward, so the first legend in the list
        // ends up topmost.
        for (int i = m_legends.size() - 1; i >= 0; i--) {
            final ChartLegend legend = m_legends.get(i);
            final int height = (int) Math.ceil(legend.m_paint.getFontSpacing());
            legend.m_bounds.set(m_bounds.left, bottom - height, m_bounds.right, bottom);
            bottom -= height;
        }
        for (int i = 0; i < m_areas.size(); i++) {
            // Each edge is computed from i alone, so neighbouring areas share an edge with no gap
            // from rounding; for a height of 100 and three areas the bands are 0-33, 33-66 and
            // 66-100.
            m_areas.get(i).layout(new Rect(m_bounds.left, top + (bottom - top) * i / m_areas.size(),
                    m_bounds.right, top + (bottom - top) * (i + 1) / m_areas.size()));
        }

        for (ChartArea area : m_areas) {
            area.draw(canvas);
        }
        // An index loop, so series i gets palette colour i, the same colour its legend box gets; a
        // series without an area still takes up its index.
        for (int i = 0; i < m_series.size(); i++) {
            final ChartArea area = m_series.get(i).getActualArea();
            if (null != area) {
                m_series.get(i).draw(canvas, area, m_palette.getColor(i));
            }
        }
        // Titles and legends are drawn after the series, on top of them.
        for (ChartTitle title : m_titles) {
            title.draw(canvas);
        }
        for (ChartLegend legend : m_legends) {
            legend.draw(canvas, m_series, m_palette);
        }
    }

    /**
     * @return what lies at the px point: the titles, legends and areas there and the points drawn
     *         within a few px of it; null while hit testing is off
     */
    public List<Object> hitTest(final int x, final int y) {
        if (!m_hitTestEnabled) {
            return null;
        }
        final List<Object> result = new ArrayList<Object>();
        for (ChartTitle title : m_titles) {
            if (title.m_bounds.contains(x, y)) {
                result.add(title);
            }
        }
        for (ChartLegend legend : m_legends) {
            if (legend.m_bounds.contains(x, y)) {
                result.add(legend);
            }
        }
        for (ChartArea area : m_areas) {
            if (area.getBounds().contains(x, y)) {
                result.add(area);
            }
        }
        for (ChartSeries series : m_series) {
            final ChartArea area = series.getActualArea();
            // Points are tested only while the point lies inside the plot; each one within
            // HIT_RADIUS px in straight-line distance is added, so a point drawn at (100, 50) is
            // hit from (106, 58), exactly 10 px away.
            if (null != area && area.getSeriesBounds().contains(x, y)) {
                for (ChartPoint point : series.getPoints()) {
                    if (Math.hypot(area.getDefaultXAxis().toPixel(point.m_x) - x,
                            area.getDefaultYAxis().toPixel(point.m_y) - y) <= HIT_RADIUS) {
                        result.add(point);
                    }
                }
            }
        }
        return result;
    }
}
