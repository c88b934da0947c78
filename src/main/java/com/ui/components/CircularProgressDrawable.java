package com.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

/**
 * The progress ring of CircularProgressiveFAB: a full unfinished ring with the finished part drawn
 * over it as an arc that starts at startingDegree (0 is 3 o'clock, 270 is 12 o'clock) and sweeps
 * clockwise by progress / max of the circle. Optionally the progress is written in the middle.
 */
public class CircularProgressDrawable extends View {

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;
    private int max = 100;
    private float progress = 0;
    private int startingDegree = 0;
    private boolean showText = false;

    public CircularProgressDrawable(Context context) {
        super(context);
        finishedStrokeWidth = dpToPx(getResources(), 4);
        unfinishedStrokeWidth = finishedStrokeWidth;
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(Color.WHITE);
        unfinishedPaint.setColor(Color.TRANSPARENT);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public static float dpToPx(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public void setFinishedStrokeWidth(float width) {
        finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedStrokeWidth = width;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2f;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);

        unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
        canvas.drawArc(ringBounds, 0, 360, false, unfinishedPaint);

        finishedPaint.setStrokeWidth(finishedStrokeWidth);
        canvas.drawArc(ringBounds, startingDegree, progress / max * 360f, false, finishedPaint);

        if (showText) {
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText((int) progress + "%", getWidth() / 2f, y, textPaint);
        }
    }
}
