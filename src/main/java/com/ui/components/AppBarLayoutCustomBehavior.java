/*
 * Extends the design-library app bar behavior so a lock flag can block user drags and so a touch
 * release or cancel, while the dragging flag is set, animates the bar collapsed. Both touch hooks
 * read the shared flags and measure scroll progress as |y| over the total scroll range.
 * Interception snaps whenever the bar is not fully collapsed, while a release in onTouchEvent
 * snaps only past halfway; the superclass still handles every event.
 */
package com.ui.components;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AppBarLayoutCustomBehavior extends AppBarLayout.Behavior {
    private boolean handled = false;
    private boolean dragLocked = false;
    private boolean dragging = false;

    public AppBarLayoutCustomBehavior() {
        setupDragGuard();
    }

    public AppBarLayoutCustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDragGuard();
    }

    /**
     * Both constructors install this callback, so the superclass asks it before starting a drag on
     * the bar itself; a true dragLocked refuses the drag.
     */
    private void setupDragGuard() {
        setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return !dragLocked;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout coordinatorLayout,
                     AppBarLayout appBarLayout,
                     MotionEvent ev) {
        handled = super.onInterceptTouchEvent(coordinatorLayout, appBarLayout, ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Clearing the flag after the animated collapse makes the snap happen once per
                // gesture.
                if (dragging && isNotFullyCollapsed(appBarLayout)) {
                    appBarLayout.setExpanded(false, true);
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && isNotFullyCollapsed(appBarLayout)) {
                    appBarLayout.setExpanded(false, true);
                    dragging = false;
                }
                break;
        }

        return handled;
    }

    /**
     * The ratio is exactly 1 only at full scroll; y = -100 with range 200 gives 0.5, so not
     * collapsed. A zero range gives NaN or infinity, which also count as not collapsed.
     */
    private boolean isNotFullyCollapsed(AppBarLayout appBarLayout) {
        float ratio = Math.abs(appBarLayout.getY()) / (float)appBarLayout.getTotalScrollRange();
        return ratio != 1f;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout coordinatorLayout,
                     AppBarLayout appBarLayout,
                     MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float ratio = Math.abs(appBarLayout.getY()) /
                                  (float)appBarLayout.getTotalScrollRange();

                    // Past halfway collapses: y = -120 over range 200 gives 0.6, while 0.4 leaves
                    // the bar where it is.
                    if (ratio > 0.5f) {
                        appBarLayout.setExpanded(false, true);
                    }

                    dragging = false;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    appBarLayout.setExpanded(false, true);
                    dragging = false;
                }

                break;
        }

        return super.onTouchEvent(coordinatorLayout, appBarLayout, ev);
    }
}
