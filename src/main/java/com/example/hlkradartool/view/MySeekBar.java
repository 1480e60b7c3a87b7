/*
 * Draws a range selector and maps touches back to marks: xOf places a mark on a track inset by the
 * thumb radius, and onTouchEvent inverts that mapping, snapped to STEP. The thumb picked on press
 * stays the dragged one until release; setPos moves both from code and, like a release, notifies
 * the listener with the live indicators.
 */
package com.example.hlkradartool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb seek bar over marks 0..MAX_MARK in steps of 10 (a mark is a device limit x 10).
 * Dragging a thumb keeps start <= end; releasing it reports both thumbs to the listener.
 */
public class MySeekBar extends View {
    private static final int MAX_MARK = 1000, STEP = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CircleIndicator start = new CircleIndicator(), end = new CircleIndicator();
    private CircleIndicator dragging;
    private OnSeekFinishListener listener;

    public interface OnSeekFinishListener {
        void seekPos(CircleIndicator start, CircleIndicator end);
    }

    public static class Point {
        private int mark;

        public int getMark() {
            return mark;
        }
    }

    public static class CircleIndicator {
        private final Point point = new Point();

        public Point getPoint() {
            return point;
        }
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        end.point.mark = MAX_MARK;
    }

    public void setListener(OnSeekFinishListener listener) {
        this.listener = listener;
    }

    /** Places the thumbs at the device limits lower and upper (marks lower x 10, upper x 10). */
    public void setPos(int lower, int upper) {
        start.point.mark = lower * STEP;
        end.point.mark = upper * STEP;
        invalidate();
        if (listener != null) listener.seekPos(start, end);
    }

    /**
     * Thumbs are half the height across; insetting the track by one radius at each end keeps the
     * end thumbs inside the view.
     */
    private float radius() {
        return getHeight() / 4f;
    }

    /**
     * Width 520 and height 40 give radius 10 and a 500-pixel track, so mark 500 sits at x = 10 +
     * 500 x 500 / 1000 = 260.
     */
    private float xOf(int mark) {
        return radius() + mark * (getWidth() - 2 * radius()) / MAX_MARK;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(MAX_MARK), y, paint);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawLine(xOf(start.point.mark), y, xOf(end.point.mark), y, paint);
        canvas.drawCircle(xOf(start.point.mark), y, radius(), paint);
        paint.setColor(Color.rgb(0x00, 0x89, 0x7B));
        canvas.drawCircle(xOf(end.point.mark), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float ds = Math.abs(x - xOf(start.point.mark)), de = Math.abs(x - xOf(end.point.mark));
                // Overlapped thumbs tie, so a touch left of them takes start and any other touch
                // takes end, letting them be pulled apart either way.
                dragging = ds < de || (ds == de && x < xOf(start.point.mark)) ? start : end;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragging == null) break;
                // In the same view, x = 137 gives 127 x 1000 / 500 / 10 = 25.4, rounded to 25, so
                // mark 250.
                int mark = Math.round((x - radius()) * MAX_MARK / (getWidth() - 2 * radius()) / STEP) * STEP;
                // Clamping start to 0..end and end to start..MAX_MARK keeps the thumbs from
                // crossing.
                dragging.point.mark = dragging == start ? Math.max(0, Math.min(mark, end.point.mark))
                        : Math.min(MAX_MARK, Math.max(mark, start.point.mark));
                invalidate();
                // Moves only redraw; the listener hears once per drag.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = null;
                    if (listener != null) listener.seekPos(start, end);
                }
                break;
        }
        return true;
    }
}
