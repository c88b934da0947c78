/*
 * Customises three steps of a RecyclerView smooth scroll: speed per pixel, the interim step while
 * seeking an off-screen position, and the final step once the target view is laid out. While
 * seeking, updateActionForInterimTarget issues long decelerating runs in the target's direction.
 * When the target appears, onTargetFound replaces that with an accelerating scroll over the
 * remaining distance.
 */
package com.ui.editprofile;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * LinearSmoothScroller that uses a decelerate interpolator while seeking and an accelerate interpolator
 * once the target is found.
 */
public class DecelerateSmoothScroller extends LinearSmoothScroller {

    public DecelerateSmoothScroller(Context context) {
        super(context);
    }

    Interpolator decelerateInterpolator = new DecelerateInterpolator(3.5f);
    Interpolator accelerateInterpolator = new AccelerateInterpolator(3.5f);

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // 25 ms per inch expressed as ms per pixel; at 480 dpi that is about 0.052 ms per pixel,
        // so 1000 px takes about 52 ms before deceleration time is applied.
        return 25f / displayMetrics.densityDpi;
    }

    @Override
    protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
        int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
        // Straight-line distance to the snap position, e.g. dx 300 and dy 400 give 500 px, which
        // calculateTimeForDeceleration turns into a duration.
        int distance = (int) Math.sqrt(dx * dx + dy * dy);
        final int time = calculateTimeForDeceleration(distance);
        // A zero duration leaves the action as it was.
        if (time > 0) {
            // The calculate methods return how far the view must move, which is the opposite of
            // the scroll direction, hence the negation.
            action.update(-dx, -dy, time, accelerateInterpolator);
        }
    }

    @Override
    protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        super.onSeekTargetStep(dx, dy, state, action);
    }

    @Override
    protected void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
        // Scroll a little past the interim target along the normalized scroll vector.
        final PointF scrollVec = computeScrollVectorForPosition(getTargetPosition());
        // Without a usable direction, the scroller jumps straight to the position and stops.
        if (scrollVec == null || (scrollVec.x == 0 && scrollVec.y == 0)) {
            action.jumpTo(getTargetPosition());
            stop();
            return;
        }
        normalize(scrollVec);
        mTargetVector = scrollVec;

        // The interim target is 10000 px along the unit vector, which LinearSmoothScroller counts
        // down during seek steps; the action covers 1.2 times that distance and time, i.e. 12000
        // px at the same speed.
        mInterimTargetDx = (int) (10000.f * scrollVec.x);
        mInterimTargetDy = (int) (10000.f * scrollVec.y);
        final int time = calculateTimeForScrolling(10000);
        action.update((int) (mInterimTargetDx * 1.2f), (int) (mInterimTargetDy * 1.2f), (int) (time * 1.2f), decelerateInterpolator);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
    }
}
