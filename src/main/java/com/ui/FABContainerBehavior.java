package com.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps a view clear of a snackbar inside a CoordinatorLayout.
 */
public class FABContainerBehavior extends CoordinatorLayout.Behavior<View> {
    public FABContainerBehavior() {
    }

    public FABContainerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Depends on a shown snackbar
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Moves the view up out of the snackbar's way
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Value from ViewCompat.getTranslationY minus the snackbar height, capped at 0 so the view never moves
        // down. For example, 0 with height 48 gives -48, lifting the view 48 px; 60 with height 48
        // gives 0.
        float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
        // Any running view Animation is cleared before the new translation starts.
        child.clearAnimation();
        child.animate().translationY(translationY).start();
        return true;
    }

    // Moves the view back once the snackbar is gone
    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        child.clearAnimation();
        // 0 is the view's resting position.
        child.animate().translationY(0).start();
    }
}
