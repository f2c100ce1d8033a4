/*
 * A fluent builder that passes a copy of the shared per-second traffic samples and one color to
 * the chart's setLine. chart must be set before start is called, and each start hands over a
 * single snapshot of the samples.
 */
package com.melvetro.ovpn.tunnel.view;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;

/** Plots the connection's per-second traffic on a LineChart. */
public class GraphHelper {
    private int color;
    private LineChart chart;

    public static GraphHelper getHelper() {
        return new GraphHelper();
    }

    /**
     * Stores nothing and only returns this, so a chain can include it.
     */
    public GraphHelper with(Context context) {
        return this;
    }

    public GraphHelper color(int color) {
        this.color = color;
        return this;
    }

    public GraphHelper chart(LineChart chart) {
        this.chart = chart;
        return this;
    }

    public void start() {
        chart.setLine(StatisticGraphData.getStatisticData().getDataTransferStats().getPerSecond(), color);
    }
}
