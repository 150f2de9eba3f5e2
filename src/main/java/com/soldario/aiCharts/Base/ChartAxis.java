package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis along the bottom (x) or the left side (y) of an area's series: its line, tick marks at
 * round values and their labels.
 */
public class ChartAxis extends ChartElement {
    /** Length of a tick mark and the gap between it and its label, in px. */
    private static final int TICK = 5;

    private final boolean m_vertical;
    private final ChartAxisScale m_scale = new ChartAxisScale();
    private final Rect m_bounds = new Rect();
    private final Paint m_linePaint = new Paint();
    private final Paint m_labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Format m_format = new DecimalFormat("0.##");
    private int m_spacing = 10;

    ChartAxis(final boolean vertical) {
        m_vertical = vertical;
        m_scale.m_parent = this;
        m_linePaint.setStrokeWidth(1);
        m_labelPaint.setTextSize(12);
    }

    public ChartAxisScale getScale() {
        return m_scale;
    }

    /** @return the strip beside the series that holds the ticks and labels, in px */
    public Rect getBounds() {
        return m_bounds;
    }

    public Paint getLinePaint() {
        return m_linePaint;
    }

    public Paint getLabelPaint() {
        return m_labelPaint;
    }

    /** Formats the labels; it is given the value as a Double. */
    public void setFormat(final Format format) {
        m_format = format;
        invalidate();
    }

    /** Least room between two labels, in px. */
    public void setSpacing(final int value) {
        m_spacing = value;
        invalidate();
    }

    String getLabel(final double value) {
        return m_format.format(Double.valueOf(value));
    }

    /** @return the pixel of the value along the axis bounds */
    float toPixel(final double value) {
        final double f = m_scale.fraction(value);
        return m_vertical ? (float) (m_bounds.bottom - f * m_bounds.height())
                : (float) (m_bounds.left + f * m_bounds.width());
    }

    /**
     * @return round values inside the shown window, spaced so that their labels fit along
     *         length px with the spacing between them
     */
    List<Double> getTicks(final float length) {
        final double min = m_scale.getVisibleMinimum();
        final double size = m_scale.getVisibleSize();
        final float label = m_vertical ? m_labelPaint.getFontSpacing()
                : Math.max(m_labelPaint.measureText(getLabel(min)), m_labelPaint.measureText(getLabel(min + size)));
        final int count = Math.max(1, (int) (length / (label + m_spacing)));

        // the step is 1, 2 or 5 times a power of ten
        final double raw = size / count;
        final double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = 10 * power;
        if (raw <= power) {
            step = power;
        } else if (raw <= 2 * power) {
            step = 2 * power;
        } else if (raw <= 5 * power) {
            step = 5 * power;
        }

        final List<Double> result = new ArrayList<Double>();
        for (double v = Math.ceil(min / step) * step; v <= min + size + step / 1000; v += step) {
            result.add(v);
        }
        return result;
    }

    /** @return the room the labels and ticks take across the axis when it is length px long */
    int getDepth(final float length) {
        float depth = m_labelPaint.getFontSpacing();
        if (m_vertical) {
            depth = 0;
            for (Double v : getTicks(length)) {
                depth = Math.max(depth, m_labelPaint.measureText(getLabel(v)));
            }
        }
        return (int) Math.ceil(depth) + 2 * TICK;
    }

    void draw(final Canvas canvas) {
        final Paint.FontMetrics fm = m_labelPaint.getFontMetrics();
        if (m_vertical) {
            canvas.drawLine(m_bounds.right, m_bounds.top, m_bounds.right, m_bounds.bottom, m_linePaint);
            for (Double v : getTicks(m_bounds.height())) {
                final float y = toPixel(v);
                final String label = getLabel(v);
                canvas.drawLine(m_bounds.right - TICK, y, m_bounds.right, y, m_linePaint);
                canvas.drawText(label, m_bounds.right - 2 * TICK - m_labelPaint.measureText(label),
                        y - (fm.ascent + fm.descent) / 2, m_labelPaint);
            }
        } else {
            canvas.drawLine(m_bounds.left, m_bounds.top, m_bounds.right, m_bounds.top, m_linePaint);
            for (Double v : getTicks(m_bounds.width())) {
                final float x = toPixel(v);
                final String label = getLabel(v);
                canvas.drawLine(x, m_bounds.top, x, m_bounds.top + TICK, m_linePaint);
                canvas.drawText(label, x - m_labelPaint.measureText(label) / 2, m_bounds.top + 2 * TICK - fm.ascent,
                        m_labelPaint);
            }
        }
    }
}
