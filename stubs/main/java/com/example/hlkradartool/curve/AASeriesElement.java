/*
 * Stand-in for the chart library's AASeriesElement (a renderer, not served by any registry): one
 * named, coloured line of points.
 */
package com.example.hlkradartool.curve;

public class AASeriesElement {
    String name = "";
    int color;
    public AAOptionsModel.AADataElement[] data = new AAOptionsModel.AADataElement[0];

    public AASeriesElement data(AAOptionsModel.AADataElement[] data) {
        this.data = data;
        return this;
    }
}
