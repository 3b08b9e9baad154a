/*
 * Plots one line per map entry on a black background, colored by the entry's integer key and
 * scaled so the x range fills the width and the y range the height. init hands in the series and
 * ranges and triggers a redraw. onDraw then trims each queue and has drawGraph join consecutive
 * samples with straight segments, newest at the right edge.
 */
package com.dalrotia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;
import java.util.Queue;

public class CurveView extends View {

    /**
     * Keys double as ARGB colors; the queues are the caller's own objects, so the trimming in
     * onDraw changes them too.
     */
    private Map<Integer,Queue< Integer>> data =null;
    private Paint mAxisPaint =makePaint(Color.WHITE);
    private Paint bgPaint =makePaint(Color.BLACK);
    private int mXrange;
    private int mYrange;
    private float mXscale;
    private float mYscale;

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }

    public void init(Map<Integer, Queue<Integer>> data,int mXrange,int mYrange){
        this.data = data;
        this.mXrange = mXrange;
        this.mYrange =mYrange;
        this.invalidate();
    }

    public int getmYrange() {
        return mYrange;
    }

    public void setmYrange(int mYrange) {
        this.mYrange = mYrange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(bgPaint);
        if (data == null || data.isEmpty()) {
            return;
        }
        
        mXscale = (float)getWidth() / mXrange;
        mYscale = (float)getHeight() / mYrange;

        drawAxis(canvas, "", "min");
        for (Map.Entry<Integer, Queue< Integer>> d : data.entrySet()) {

            // At most one sample is dropped per draw, so a queue two or more over mXrange + 1
            // shrinks by one per frame.
            if (d.getValue().size() > mXrange + 1) {
                d.getValue().poll();
            }
            Paint p = makePaint(d.getKey());
            drawGraph(canvas, d.getValue(), p);
        }
    }

    private void drawGraph(Canvas canvas, Queue<Integer> data, Paint color) {
        int x = 0;
        int y = 0;
        // Right-aligns the series: with mXrange 60 and 61 samples, start is 0 and the last sample
        // lands at step 60, x = width; with 10 samples it starts at step 51.
        int start = mXrange - data.size() + 1;
        int temp_x = 0;
        int temp_y = 0;
        int step = start;
        int count = 0;
        for (Integer i : data) {
            if (i > mYrange) {
                i = mYrange;
            }
            x = (int) (step * mXscale);
            y = (int) ((mYrange - i) * mYscale);
            // The first sample only seeds the previous point, so a single-sample queue draws
            // nothing.
            if (count > 0) {
                canvas.drawLine(temp_x, temp_y, x, y, color);
            } else {
                count++;
            }
            temp_x = x;
            temp_y = y;
            step++;
        }
    }

    private void drawAxis(Canvas canvas, String title, String unit) {
        canvas.drawText(title, 0, 12, mAxisPaint);
        
    }

    private Paint makePaint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
    

}
