// Stand-in for MPAndroidChart's LineChart (a chart library not served here): a View that keeps the
// points it is given and draws them as one line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Long> points = new ArrayList<>();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    /**
     * MPAndroidChart's LineChart is fed through setData with LineData; this stub takes a plain
     * list and one color instead.
     */
    public void setLine(List<Long> points, int color) {
        this.points = new ArrayList<>(points);
        paint.setColor(color);
        invalidate();
    }

    public List<Long> getPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long max = 1;
        for (long point : points) max = Math.max(max, point);
        float step = getWidth() / (float) Math.max(1, points.size() - 1);
        for (int i = 1; i < points.size(); i++) {
            canvas.drawLine((i - 1) * step, getHeight() * (1 - points.get(i - 1) / (float) max),
                    i * step, getHeight() * (1 - points.get(i) / (float) max), paint);
        }
    }
}
