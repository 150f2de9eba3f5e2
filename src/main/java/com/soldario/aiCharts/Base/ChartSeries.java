package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.soldario.aiCharts.Types.ChartTypes;

/**
 * Points drawn in one area in the way its chart type says.
 */
public class ChartSeries extends ChartElement {
    private static int s_count = 0;

    final String m_name;
    private final ChartTypes m_type;
    private final ChartCollection<ChartPoint> m_points = new ChartCollection<ChartPoint>(this);
    private String m_area = null;
    private int m_lineWidth = 1;

    public ChartSeries(final ChartTypes type) {
        this("Series" + (++s_count), type);
    }

    ChartSeries(final String name, final ChartTypes type) {
        m_name = name;
        m_type = type;
    }

    public ChartCollection<ChartPoint> getPoints() {
        return m_points;
    }

    /** Binds the series to the area of this name; with none it goes to the first area. */
    public void setArea(final String name) {
        m_area = name;
        invalidate();
    }

    public void setLineWidth(final int value) {
        m_lineWidth = value;
        invalidate();
    }

    /** @return the area the series is drawn in, or null while it is not in a chart */
    ChartArea getActualArea() {
        return null != m_parent ? ((ChartEngine) m_parent).findArea(m_area) : null;
    }

    public ChartAxis getActualXAxis() {
        final ChartArea area = getActualArea();
        return null != area ? area.getDefaultXAxis() : null;
    }

    public ChartAxis getActualYAxis() {
        final ChartArea area = getActualArea();
        return null != area ? area.getDefaultYAxis() : null;
    }

    /** Draws the points in the order given, clipped to the series bounds of the area. */
    void draw(final Canvas canvas, final ChartArea area, final int color) {
        if (m_points.isEmpty()) {
            return;
        }
        final ChartAxis xAxis = area.getDefaultXAxis();
        final ChartAxis yAxis = area.getDefaultYAxis();
        final int n = m_points.size();
        final float[] x = new float[n];
        final float[] y = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = xAxis.toPixel(m_points.get(i).m_x);
            y[i] = yAxis.toPixel(m_points.get(i).m_y);
        }

        final Path line = new Path();
        line.moveTo(x[0], y[0]);
        for (int i = 1; i < n; i++) {
            if (ChartTypes.Spline == m_type) {
                // Catmull-Rom curve through the points, as cubic Bezier segments
                final int p = Math.max(i - 2, 0);
                final int q = Math.min(i + 1, n - 1);
                line.cubicTo(x[i - 1] + (x[i] - x[p]) / 6, y[i - 1] + (y[i] - y[p]) / 6,
                        x[i] - (x[q] - x[i - 1]) / 6, y[i] - (y[q] - y[i - 1]) / 6, x[i], y[i]);
            } else {
                line.lineTo(x[i], y[i]);
            }
        }

        final Rect bounds = area.getSeriesBounds();
        canvas.save();
        canvas.clipRect(bounds);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (ChartTypes.Area == m_type) {
            final Path fill = new Path(line);
            fill.lineTo(x[n - 1], bounds.bottom);
            fill.lineTo(x[0], bounds.bottom);
            fill.close();
            // the fill is the series colour at half its opacity
            paint.setAlpha(paint.getAlpha() / 2);
            canvas.drawPath(fill, paint);
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(m_lineWidth);
        canvas.drawPath(line, paint);
        canvas.restore();
    }
}
