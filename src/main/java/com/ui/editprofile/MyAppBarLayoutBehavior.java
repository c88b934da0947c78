/*
 * AppBarLayout behavior that adds a pull-to-stretch effect to the standard collapse handling.
 * While the list is dragged down past its top, it zooms the profile picture and lowers the bar's
 * bottom edge, then springs both back when the gesture ends. onLayoutChild finds the picture once
 * and records the bar's resting bottom, and onNestedScroll flags a pull when downward drag is left
 * unconsumed. onNestedPreScroll then sends each drag either to stretchPicture or to the default
 * handling, and onStopNestedScroll animates the stretch away and clears the flag. onNestedFling
 * also flips the fling velocity to match the last drag direction.
 */
package com.ui.editprofile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.selralix.socialafire.R;

/**
 * Behavior for the AppBarLayout that stretches the profile picture when the content is pulled.
 */
public class MyAppBarLayoutBehavior extends AppBarLayout.Behavior {

    private View profilePicture;
    private int originalBottom;
    private int stretchedBottom;
    /**
     * Measured at the first layout that finds the picture; the bar's bottom moves by half of it
     * per unit of extra scale.
     */
    private int pictureHeight;
    private float stretchScale;

    private boolean lastScrollDown;

    /**
     * Pull distance in pixels at which the picture reaches scale 2; pulling further adds nothing.
     */
    private float maxOverscroll = 500;
    /**
     * Accumulated pull; grows while dragging down and is reset to 0 only in animateBack.
     */
    private float overscrollAmount;

    // whether the content is being pulled past its top, which stretches the picture
    private boolean isPulling = false;

    public MyAppBarLayoutBehavior() {
    }

    public MyAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout child, int layoutDirection) {
        boolean returnVal = super.onLayoutChild(parent, child, layoutDirection);

        // Runs setupPicture only on the first layout that finds the picture, so later layouts do
        // not re-measure originalBottom or pictureHeight.
        if (profilePicture == null) {
            profilePicture = child.findViewById(R.id.profile_picture);
            if (profilePicture != null) {
                setupPicture(child);
            }
        }

        return returnVal;
    }


    @Override
    public void onNestedScroll(final CoordinatorLayout parent, final AppBarLayout child, final View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // negative unconsumed scroll means the content is pulled beyond its top
        isPulling = dyUnconsumed < 0;

        super.onNestedScroll(parent, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        // Stretches on a downward drag while the bar is at or below its resting bottom, and on an
        // upward drag only while it is still below it, so pushing back shrinks the picture until
        // the bar returns to rest.
        if (isPulling && profilePicture != null && ((dy < 0 && abl.getBottom() >= originalBottom) || (dy > 0 && abl.getBottom() > originalBottom))) {
            stretchPicture(abl, target, dy);
        } else {
            super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        }

        // Remembered so onNestedFling can compare the fling direction with the last drag.
        lastScrollDown = dy > 0;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int type) {
        animateBack(abl);
        isPulling = false;

        super.onStopNestedScroll(coordinatorLayout, abl, target, type);
    }

    private void setupPicture(AppBarLayout abl) {
        // need to allow the picture to extend beyond the bounds of the AppBarLayout
        abl.setClipChildren(false);

        // Recorded once as the bottom edge that the stretch and the spring-back animation are
        // measured from.
        originalBottom = abl.getBottom();
        pictureHeight = profilePicture.getHeight();
    }

    private void stretchPicture(AppBarLayout abl, View target, int dy) {
        // A downward drag gives negative dy, so subtracting adds to the pull; e.g. 250 px of pull
        // gives scale 1.5, and with a 400 px picture the bottom moves down (400/2)*0.5 = 100 px.
        overscrollAmount -= dy;
        overscrollAmount = Math.min(overscrollAmount, maxOverscroll);
        // Math.max keeps the scale at 1 or more when an upward drag pushes the pull below zero.
        stretchScale = Math.max(1, (overscrollAmount / maxOverscroll) + 1);

        ViewCompat.setScaleY(profilePicture, stretchScale);
        ViewCompat.setScaleX(profilePicture, stretchScale);
        stretchedBottom = originalBottom + (int) ((pictureHeight / 2) * (stretchScale - 1));
        abl.setBottom(stretchedBottom);
    }

    private void animateBack(final AppBarLayout abl) {
        // Only a positive pull is animated back.
        if (overscrollAmount > 0) {
            overscrollAmount = 0;
            // Fraction of the scroll range the bar has moved up; when it is exactly 1 (fully
            // collapsed) no animation runs.
            float barVisibility = Math.abs(abl.getY()) / abl.getTotalScrollRange();
            if (barVisibility != 1) {
                // Over 400 ms with an overshoot, the scale goes from the current stretch to 1 and
                // the bottom moves from stretchedBottom towards originalBottom by the animated
                // fraction.
                ValueAnimator animator = ValueAnimator.ofFloat(stretchScale, 1).setDuration(400);
                animator.setInterpolator(new OvershootInterpolator(2.5f));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        ViewCompat.setScaleX(profilePicture, value);
                        ViewCompat.setScaleY(profilePicture, value);
                        float offsetFromStart = stretchedBottom - originalBottom;
                        int newBottom = (int) (stretchedBottom - (offsetFromStart * animation.getAnimatedFraction()));
                        abl.setBottom(newBottom);
                    }
                });
                animator.start();
            }
        }
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // Override if the velocity and scroll direction are different.
        if ((velocityY > 0 && !lastScrollDown || (velocityY < 0 && lastScrollDown))) {
            // E.g. a velocity of 800 after an upward drag (lastScrollDown false) becomes -800.
            velocityY *= -1;
        }

        // When we start flinging, if any items are < 3rd position, don't consume so toolbar will animate by itself.
        if (target instanceof RecyclerView && velocityY < 0) {
            RecyclerView recyclerView = (RecyclerView) target;
            final int firstChildPosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            // For a downward fling this replaces the passed-in value: it is true only when the
            // first visible child's adapter position is above 3 (4 or more), and false for
            // positions 0 to 3.
            consumed = firstChildPosition > 3;
        }

        return super.onNestedFling(parent, child, target, velocityX, velocityY, consumed);
    }
}
