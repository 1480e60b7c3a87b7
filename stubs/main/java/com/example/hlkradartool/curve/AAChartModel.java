/*
 * Stand-in for the chart library's AAChartModel (a renderer, not served by any registry): a plain
 * model holding the chart type and the series AAChartView draws.
 */
package com.example.hlkradartool.curve;

public class AAChartModel {
    public String chartType;
    public AASeriesElement[] series = new AASeriesElement[0];
}
