/*
 * CoordinatorLayout behavior that ties a HeaderView to an AppBarLayout. Each time the bar moves,
 * updateHeaderPosition recomputes the header's Y, its horizontal shift and the alpha of its
 * buttons child from how far the bar has collapsed. Margins are read from dimension resources on
 * the first update and then cached, while the action bar height is resolved from the theme on
 * every call. Below API 21 the header is also hidden while the bar is fully collapsed.
 */
package com.ui.editprofile;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selralix.socialafire.R;

/**
 * Custom behavior for the header.
 * This will move the header title up as the collapsing toolbar collapses.
 */
public class TitleViewBehavior extends CoordinatorLayout.Behavior {

    /**
     * Kept from the constructor for theme and resource lookups; the AttributeSet is not used.
     */
    private Context context;

    private int lastOffset = -1;

    /**
     * Tracks the visibility applied below API 21, so setVisibility is called only on transitions.
     */
    private boolean hiddenBelowActionBar;

    private int startMarginLeft;
    private int endMarginLeft;
    private int endMarginRight;
    private int startMarginBottom;

    public TitleViewBehavior(Context context, AttributeSet attrs) {
        this.context = context;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The child must be a HeaderView, otherwise the cast throws ClassCastException.
        return dependsOnAppBar(parent, (HeaderView) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateHeaderPosition(parent, (HeaderView) child, dependency);
    }

    public boolean dependsOnAppBar(CoordinatorLayout parent, HeaderView child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    public boolean updateHeaderPosition(CoordinatorLayout parent, HeaderView child, View dependency) {

        loadDimensions();

        AppBarLayout appBar = (AppBarLayout) dependency;

        int totalScrollRange = appBar.getTotalScrollRange();
        // Runs from 0 when expanded to 1 when collapsed, because getY goes negative as the bar
        // scrolls up; e.g. a range of 300 and Y of -150 give 0.5.
        float appBarOffsetPercent = Math.abs(dependency.getY()) / totalScrollRange;

        // scrolling out over top of app bar
        float offsetY = dependency.getHeight() + dependency.getY() - child.getHeight()
            - ((getActionBarHeight() - child.getHeight()) * appBarOffsetPercent / 2)
            - (startMarginBottom * (1 - appBarOffsetPercent));

        // At 0 the header's bottom sits startMarginBottom above the bar's bottom; at 1 its centre
        // sits half an action bar height above the bar's visible bottom.
        child.setY(offsetY);

        int offsetX = (int) (endMarginLeft * appBarOffsetPercent);
        // Shifts right linearly from startMarginLeft to startMarginLeft + endMarginLeft as the bar
        // collapses.
        child.setTranslationX(startMarginLeft + offsetX);

        if (Build.VERSION.SDK_INT < 21) {
            if (hiddenBelowActionBar && appBarOffsetPercent < 1) {
                child.setVisibility(View.VISIBLE);
                hiddenBelowActionBar = false;
            } else if (!hiddenBelowActionBar && appBarOffsetPercent == 1) {
                child.setVisibility(View.GONE);
                hiddenBelowActionBar = true;
            }
        }

        // fade out the buttons early in the collapse
        float alpha = Math.max(0, 1 - appBarOffsetPercent * 5f);
        // Alpha is 1 - 5 × fraction, so the buttons are fully transparent from 0.2 collapsed
        // onwards, e.g. 0.1 gives 0.5; the header must contain a view with this id.
        child.findViewById(R.id.buttons).setAlpha(alpha);
        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves ?attr/actionBarSize against the theme and returns 0 if the attribute is
        // missing.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    private void loadDimensions() {
        // Zero means "not loaded yet", so a dimension that really is 0 is read again on every
        // update.
        if (startMarginLeft == 0) {
            startMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);
        }

        if (endMarginLeft == 0) {
            endMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);
        }

        if (startMarginBottom == 0) {
            startMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);
        }

        if (endMarginRight == 0) {
            endMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
        }
    }
}
