/*
 * Stand-in for the chart library's AAOptionsModel (a renderer, not served by any registry): only
 * its nested AADataElement, one point of a series.
 */
package com.example.hlkradartool.curve;

public class AAOptionsModel {
    public static class AADataElement {
        public float y;

        public AADataElement y(float y) {
            this.y = y;
            return this;
        }
    }
}
