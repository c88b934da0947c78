/*
 * A frame that layers a circular progress ring under a FloatingActionButton, sizes itself to fixed
 * FAB dimensions, and shrinks the button while the ring is visible so the ring shows around it.
 * The constructor reads styled attributes by index and applies them to the ring drawable and the
 * button. startProgress derives a per-step delay from setProgressDuration and maxProgress, and
 * progressRunnable then adds one to the progress on each tick; stopProgress cancels it and hides
 * the ring. The nested Behavior, the default for CoordinatorLayout, lifts the view above a
 * Snackbar.
 */
package com.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selralix.socialafire.R;

@CoordinatorLayout.DefaultBehavior(value = CircularProgressiveFAB.Behavior.class)
public class CircularProgressiveFAB extends FrameLayout {
    private int strokeWidth = 0;
    private int padding = 0;
    private int finishedColor;
    private int unfinishedColor;
    private float maxProgress;
    private float progress;
    private int startingDegree;
    private CircularProgressDrawable progressBar;
    private FloatingActionButton floatingActionButton;
    private TextView textView;
    private int emptyIconRes;
    private boolean showText;
    private boolean progressVisible;
    private int fabHeight = 0;
    private int fabWidth = 0;
    long animationDelay;
    long animationDuration;
    /**
     * Each tick adds 1 and reposts itself after animationDelay until progress reaches 100.
     * Removing pending callbacks first means a single instance stays queued. For example, a
     * duration of 3000 with a max of 100 gives 30 ms steps, about 100 ticks.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progress < 100) {
                setProgress(progress + 1);
                removeCallbacks(this);
                postDelayed(this, animationDelay);
            } else {
                removeCallbacks(this);
            }
        }
    };

    public CircularProgressiveFAB(Context context) {
        this(context, null);
    }

    public CircularProgressiveFAB(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressiveFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 52dp is the default size for both sides, used unless styled attributes 9 and 10 override
        // it.
        fabHeight = getResources().getDimensionPixelSize(R.dimen.icon_size_52);
        fabWidth = getResources().getDimensionPixelSize(R.dimen.icon_size_52);

        progressBar = new CircularProgressDrawable(getContext());
        // The button receives the same attrs and style, so it also reads its own attributes from
        // the XML tag.
        floatingActionButton = new FloatingActionButton(getContext(), attrs, defStyleAttr);
        padding = (int) CircularProgressDrawable.dpToPx(getResources(), 5);
        strokeWidth = (int) CircularProgressDrawable.dpToPx(getResources(), 5);
        progressVisible = false;
        maxProgress = 100;
        progress = 0;
        startingDegree = 270;

        // Attributes are read by raw index into the styleable array rather than through the
        // generated R.styleable constants, so each index must match that attribute's position in
        // the array.
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressiveFAB, 0, 0);

        padding = styled.getDimensionPixelSize(0, padding);
        strokeWidth = styled.getDimensionPixelSize(1, padding);
        finishedColor = styled.getColor(2, finishedColor);
        unfinishedColor = styled.getColor(3, unfinishedColor);
        progress = styled.getFloat(4, progress);
        maxProgress = styled.getFloat(5, maxProgress);
        startingDegree = styled.getInt(6, startingDegree);
        emptyIconRes = styled.getResourceId(7, 0);
        progressVisible = styled.getBoolean(8, false);
        fabWidth = styled.getDimensionPixelSize(9, fabWidth);
        fabHeight = styled.getDimensionPixelSize(10, fabHeight);

        progressBar.setUnfinishedStrokeWidth(strokeWidth);
        progressBar.setFinishedStrokeWidth(strokeWidth);
        progressBar.setFinishedStrokeColor(finishedColor);
        progressBar.setUnfinishedStrokeColor(unfinishedColor);
        progressBar.setMax((int) maxProgress);
        progressBar.setProgress(progress);
        progressBar.setStartingDegree(startingDegree);
        progressBar.setShowText(false);
        progressBar.setVisibility(progressVisible ? VISIBLE : GONE);
        floatingActionButton.setImageResource(emptyIconRes);

        styled.recycle();
        // The ring is added at index 0 so the button draws above it.
        addView(progressBar, 0);
        addView(floatingActionButton, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are overridden by the fixed fabWidth and fabHeight. With the
        // ring visible, the button shrinks by 3 strokes plus padding; with the 5dp defaults that
        // is 20dp, leaving a 32dp button inside the 52dp box.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set measure size
        setMeasuredDimension(fabWidth, fabHeight);

        // Set FAB invisible edge bounds
        int spaceSize = 0;
        if (progressVisible) spaceSize = 3 * strokeWidth + padding;
        floatingActionButton.getLayoutParams().width = getMeasuredWidth() - spaceSize;
        floatingActionButton.getLayoutParams().height = getMeasuredHeight() - spaceSize;
        floatingActionButton.setUseCompatPadding(false);
        floatingActionButton.requestLayout();

        // Center both children
        FrameLayout.LayoutParams fabParams = (FrameLayout.LayoutParams)floatingActionButton.getLayoutParams();
        fabParams.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams)progressBar.getLayoutParams();
        progressParams.gravity = Gravity.CENTER;
    }

    public float getProgress() {
        return progressBar.getProgress();
    }

    /**
     * The label shows the integer part with at least two digits, e.g. 7.6 becomes "07%".
     */
    public void setProgress(float progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        if (showText && textView != null) textView.setText(String.format("%02d", (int) this.progress) + "%");
    }

    /**
     * The ring and button sizes come from the last measure pass, and the shrink follows the same 3
     * strokes plus padding rule as onMeasure.
     */
    public void setProgressVisible(boolean visible) {
        progressVisible = visible;

        // Show or hide progress bar
        progressBar.setVisibility(progressVisible ? VISIBLE : GONE);

        // Set progress parent bounds.
        if (progressVisible) {
            progressBar.getLayoutParams().width = getMeasuredWidth();
            progressBar.getLayoutParams().height = getMeasuredHeight();
            progressBar.requestLayout();
        }

        //Show or hide text view
        if (textView != null) textView.setVisibility(showText && visible ? VISIBLE : INVISIBLE);

        // Set FAB invisible edge bounds
        int spaceSize = 0;
        if (progressVisible) spaceSize = 3 * strokeWidth + padding;
        floatingActionButton.getLayoutParams().width = getMeasuredWidth() - spaceSize;
        floatingActionButton.getLayoutParams().height = getMeasuredHeight() - spaceSize;
        floatingActionButton.requestLayout();

        invalidate();
    }

    /**
     * Only the drawable's maximum changes; startProgress still divides by the maxProgress read in
     * the constructor.
     */
    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public int getFinishedColor() {
        return finishedColor;
    }

    public void setFinishedColor(int color) {
        this.finishedColor = color;
        progressBar.setFinishedStrokeColor(finishedColor);
    }

    public int getUnFinishedColor() {
        return unfinishedColor;
    }

    public void setUnFinishedColor(int color) {
        this.unfinishedColor = color;
        progressBar.setUnfinishedStrokeColor(unfinishedColor);
    }

    /**
     * The CENTER scale type draws the new image at its own size without scaling.
     */
    public void setImageDrawable(Drawable drawable) {
        floatingActionButton.setImageDrawable(drawable);
        floatingActionButton.setScaleType(ImageView.ScaleType.CENTER);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        progressBar.setEnabled(enabled);
        floatingActionButton.setEnabled(enabled);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        progressBar.setAlpha(alpha);
        floatingActionButton.setAlpha(alpha);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    /**
     * Taken in milliseconds, since startProgress turns it into postDelayed steps.
     */
    public void setProgressDuration(long duration) {
        animationDuration = duration;
    }

    public void startProgress() {
        // Integer division: a duration of 1000 with a max of 100 gives 10 ms per step, and a
        // duration shorter than the max gives 0.
        animationDelay = animationDuration / (int) maxProgress;
        setProgress(0);
        setProgressVisible(true);
        // post queues the first tick rather than running it here, so it runs after the current UI
        // work finishes.
        post(progressRunnable);
    }

    /**
     * Cancelling the runnable first stops pending ticks from raising the progress again after the
     * reset to 0.
     */
    public void stopProgress() {
        removeCallbacks(progressRunnable);
        setProgress(0);
        setProgressVisible(false);
    }

    /**
     * Makes the FAB react to a Snackbar in the same CoordinatorLayout.
     */
    public static class Behavior extends CoordinatorLayout.Behavior {
        public Behavior() {
            super();
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public boolean isSnackbarView(CoordinatorLayout parent, CircularProgressiveFAB child, View dependency) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }

        public boolean moveAboveSnackbar(CoordinatorLayout parent, CircularProgressiveFAB child, View dependency) {
            float translationY;

            // The offset is the Snackbar's translation minus its height, capped at 0 so the FAB
            // never moves down. For example, a 48px Snackbar at translation 0 lifts the FAB by
            // 48px, and the same Snackbar at translation 48 gives no lift.
            float offset = dependency.getTranslationY() - dependency.getHeight();
            translationY = Math.min(0, offset);

            // The translation is applied only when the FAB's bottom sits below the Snackbar's top;
            // returning true tells CoordinatorLayout the child changed.
            if(child.getBottom() > dependency.getTop()) {
                child.setTranslationY(translationY);
            }
            return true;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            return isSnackbarView(parent, (CircularProgressiveFAB)child, dependency);
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            return moveAboveSnackbar(parent, (CircularProgressiveFAB)child, dependency);
        }
    }
}
