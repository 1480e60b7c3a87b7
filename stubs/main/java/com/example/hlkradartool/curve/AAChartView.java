/*
 * Stand-in for the chart library's AAChartView (a renderer, not served by any registry): a plain
 * View that draws the series of its model as a simple line chart with a legend.
 */
package com.example.hlkradartool.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AAChartView extends View {
    public interface AAChartViewCallBack {
        void chartViewDidFinishLoad(AAChartView aaChartView);

        void chartViewMoveOverEventMessage(AAChartView aaChartView, AAMoveOverEventMessageModel messageModel);
    }

    public AAChartViewCallBack callBack;
    private AAChartModel model;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(28);
    }

    /**
     * Calls chartViewDidFinishLoad at once, before anything is drawn, and never calls
     * chartViewMoveOverEventMessage. The library's web-based view reports the load only after its
     * page has rendered. model.chartType is ignored here: onDraw draws straight line segments for
     * every chart type.
     */
    public void aa_drawChartWithChartModel(AAChartModel chartModel) {
        model = chartModel;
        invalidate();
        if (callBack != null) callBack.chartViewDidFinishLoad(this);
    }

    /** Replaces the points of the model's series in order, keeping their names and colours. */
    public void aa_onlyRefreshTheChartDataWithChartOptionsSeriesArray(AASeriesElement[] series) {
        if (model == null) return;
        for (int i = 0; i < series.length && i < model.series.length; i++) {
            model.series[i].data = series[i].data;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) return;
        float min = 0, max = 1;
        for (AASeriesElement s : model.series)
            for (AAOptionsModel.AADataElement d : s.data) {
                min = Math.min(min, d.y);
                max = Math.max(max, d.y);
            }
        float top = 40, left = 8, w = getWidth() - 2 * left, h = getHeight() - top - 8;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, top + h, left + w, top + h, paint);
        float legendX = left;
        for (AASeriesElement s : model.series) {
            paint.setColor(s.color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(s.name, legendX, 28, paint);
            legendX += paint.measureText(s.name) + 24;
            Path path = new Path();
            for (int i = 0; i < s.data.length; i++) {
                float x = left + (s.data.length == 1 ? 0 : w * i / (s.data.length - 1));
                float y = top + h - h * (s.data[i].y - min) / (max - min);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }
}
