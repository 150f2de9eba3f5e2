package com.soldario.aiCharts.Base;

/**
 * Told when a chart has changed and must be drawn again.
 */
public interface IInvalidateListener {
    void onInvalidate();
}
