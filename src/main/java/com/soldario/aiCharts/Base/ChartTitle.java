/*
 * Draws its text centred within the one-line bounds the engine gives it, one font spacing high.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A line of text centred above the areas.
 */
public class ChartTitle extends ChartElement {
    private final String m_text;
    final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Rect m_bounds = new Rect();

    public ChartTitle(final String text) {
        m_text = text;
        m_paint.setTextSize(20);
    }

    void draw(final Canvas canvas) {
        // The ascent is negative, so subtracting it puts the top of the text at the top of the
        // bounds.
        canvas.drawText(m_text, m_bounds.centerX() - m_paint.measureText(m_text) / 2,
                m_bounds.top - m_paint.getFontMetrics().ascent, m_paint);
    }
}
