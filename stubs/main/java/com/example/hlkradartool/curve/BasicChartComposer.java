/*
 * Stand-in for the chart library's sample BasicChartComposer (a renderer, not served by any
 * registry): builds the three chart models the control screens ask for.
 */
package com.example.hlkradartool.curve;

import java.util.List;

public class BasicChartComposer {
    /** Moving target energy against its sensitivity per gate. */
    public static AAChartModel configureLineChartAndSplineChartStyle(String chartType, List<Integer> target, List<Integer> sensitivity, String targetName, String sensitivityName) {
        return model(chartType, series(targetName, 0xFFD32F2F, target), series(sensitivityName, 0xFF1565C0, sensitivity));
    }

    /** Still target energy against its sensitivity per gate. */
    public static AAChartModel configureLineChartAndSplineChartStyle2(String chartType, List<Integer> target, List<Integer> sensitivity, String targetName, String sensitivityName) {
        return model(chartType, series(targetName, 0xFFF06292, target), series(sensitivityName, 0xFF1565C0, sensitivity));
    }

    /** One value over time. */
    public static AAChartModel configureLineChartAndSplineChartStyle3(String chartType, List<Integer> values, String name) {
        return model(chartType, series(name, 0xFF00897B, values));
    }

    private static AAChartModel model(String chartType, AASeriesElement... series) {
        AAChartModel model = new AAChartModel();
        model.chartType = chartType;
        model.series = series;
        return model;
    }

    private static AASeriesElement series(String name, int color, List<Integer> values) {
        AAOptionsModel.AADataElement[] data = new AAOptionsModel.AADataElement[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = new AAOptionsModel.AADataElement().y(values.get(i));
        }
        AASeriesElement element = new AASeriesElement().data(data);
        element.name = name;
        element.color = color;
        return element;
    }
}
