package com.ui.components;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that is as tall as it is wide in mode 1 (the default, used while no picture is
 * loaded). Any other mode (EditProfileAdapter sets 3 once a picture is loaded and its layout
 * height is set) keeps the size the layout gives it.
 */
public class SquareImageView extends AppCompatImageView {

    private static final int MODE_SQUARE = 1;

    private int mode = MODE_SQUARE;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mode == MODE_SQUARE) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width);
        }
    }
}
