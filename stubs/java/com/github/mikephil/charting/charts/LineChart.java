// Stand-in for MPAndroidChart's LineChart: a View that keeps its data and settings and draws each data set as a plain polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean touchEnabled = true;
    private boolean drawGridBackground;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public boolean isDrawGridBackgroundEnabled() {
        return drawGridBackground;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        for (LineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) {
                continue;
            }
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
            if (axisLeft.getAxisMinimum() != null) {
                minY = axisLeft.getAxisMinimum();
            }
            if (axisLeft.getAxisMaximum() != null) {
                maxY = axisLeft.getAxisMaximum();
            }
            float spanX = maxX > minX ? maxX - minX : 1f;
            float spanY = maxY > minY ? maxY - minY : 1f;
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = (e.getX() - minX) / spanX * getWidth();
                float py = getHeight() - (e.getY() - minY) / spanY * getHeight();
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo((set.getEntryForIndex(n - 1).getX() - minX) / spanX * getWidth(), getHeight());
                fill.lineTo((set.getEntryForIndex(0).getX() - minX) / spanX * getWidth(), getHeight());
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
    }
}
