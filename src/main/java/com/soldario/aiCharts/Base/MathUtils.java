package com.soldario.aiCharts.Base;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * @return value limited to min..max; min wins when max is below it.
     */
    public static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
