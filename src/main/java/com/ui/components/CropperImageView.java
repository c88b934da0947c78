package com.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view for cropping (ImageCropDemo): the picture first fills the view, can be moved with one
 * finger and zoomed with two, and getCroppedBitmap returns the part of the picture the view shows.
 */
public class CropperImageView extends AppCompatImageView {

    private final Matrix imageMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public CropperImageView(Context context) {
        this(context, null);
    }

    public CropperImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropperImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                keepViewCovered();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fillView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fillView();
    }

    /**
     * Scales the picture so that it covers the whole view and centres it.
     */
    private void fillView() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = Math.max(getWidth() / dw, getHeight() / dh);
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        setImageMatrix(imageMatrix);
    }

    /**
     * Undoes zooming out or moving that would leave part of the view uncovered.
     */
    private void keepViewCovered() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(imageBounds);
        float minScale = Math.max(getWidth() / imageBounds.width(), getHeight() / imageBounds.height());
        if (minScale > 1f) {
            imageMatrix.postScale(minScale, minScale, getWidth() / 2f, getHeight() / 2f);
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(imageBounds);
        }
        float dx = 0, dy = 0;
        if (imageBounds.left > 0) {
            dx = -imageBounds.left;
        } else if (imageBounds.right < getWidth()) {
            dx = getWidth() - imageBounds.right;
        }
        if (imageBounds.top > 0) {
            dy = -imageBounds.top;
        } else if (imageBounds.bottom < getHeight()) {
            dy = getHeight() - imageBounds.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (!scaleDetector.isInProgress()) {
                        imageMatrix.postTranslate(x - lastX, y - lastY);
                        keepViewCovered();
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * The part of the picture that the view currently shows, at the picture's own resolution, or
     * null while no picture is set.
     */
    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap source;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            source = ((BitmapDrawable) drawable).getBitmap();
        } else {
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                return null;
            }
            source = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        // The drawable's intrinsic size can differ from the bitmap's (density scaling).
        float toBitmapX = source.getWidth() / (float) drawable.getIntrinsicWidth();
        float toBitmapY = source.getHeight() / (float) drawable.getIntrinsicHeight();

        Matrix inverse = new Matrix();
        if (!getImageMatrix().invert(inverse)) {
            return null;
        }
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(visible);
        int left = Math.max(0, Math.round(visible.left * toBitmapX));
        int top = Math.max(0, Math.round(visible.top * toBitmapY));
        int right = Math.min(source.getWidth(), Math.round(visible.right * toBitmapX));
        int bottom = Math.min(source.getHeight(), Math.round(visible.bottom * toBitmapY));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }
}
