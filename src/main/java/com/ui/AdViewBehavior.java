/*
 * Custom CoordinatorLayout behavior that places its view directly below the profile toolbar and
 * moves it whenever the toolbar's position or size changes.
 */
package com.ui;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.selralix.socialafire.R;

public class AdViewBehavior extends CoordinatorLayout.Behavior<View> {
    public AdViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Depends on the profile toolbar
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency.getId() == R.id.toolbar_profile_view;
    }

    // Keeps the view right below the profile toolbar
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        // For example, a toolbar at y 0 with height 56 places the child at y 56.
        child.setY(dependency.getHeight() + dependency.getY());

        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }
}
