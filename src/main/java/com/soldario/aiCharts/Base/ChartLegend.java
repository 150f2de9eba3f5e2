/*
 * Draws one row of entries in the order of the series list, each a square filled with the palette
 * colour at the same index the engine gives that series. Its bounds are set by the engine's layout
 * before each draw.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

/**
 * A row below the areas naming each series beside a box of its colour.
 */
public class ChartLegend extends ChartElement {
    final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Rect m_bounds = new Rect();

    public ChartLegend() {
        m_paint.setTextSize(14);
    }

    void draw(final Canvas canvas, final List<ChartSeries> series, final ChartPalette palette) {
        final float size = m_paint.getTextSize();
        // The ascent is negative, so this baseline puts the top of the text at the top of the
        // bounds.
        final float baseline = m_bounds.top - m_paint.getFontMetrics().ascent;
        final Paint box = new Paint();
        float x = m_bounds.left;
        for (int i = 0; i < series.size(); i++) {
            box.setColor(palette.getColor(i));
            canvas.drawRect(x, baseline - size, x + size, baseline, box);
            // A box of text-size width, then half a size of gap; with size 14 the name starts 21
            // px after the box start.
            x += size * 1.5f;
            canvas.drawText(series.get(i).m_name, x, baseline, m_paint);
            x += m_paint.measureText(series.get(i).m_name) + size;
        }
    }
}
