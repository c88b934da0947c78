/*
 * Places a view along the bottom edge of an AppBarLayout inside a CoordinatorLayout and fades its
 * parts as the app bar collapses. Each time the app bar moves, onDependentViewChanged turns its
 * scroll position into a 0–1 ratio. That ratio places the child, fades the dragger views, and
 * shows the toolbar only when the bar is fully collapsed.
 */
package com.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.selralix.socialafire.R;

public class ViewBehavior extends CoordinatorLayout.Behavior<View> {

    private Context context;
    private int toolbarDragTop = 0;
    private int draggerTop = 0;
    private int draggerOffset = 0;
    private int draggerHeight = 0;
    private float conversationWidth = 0.0f;
    private float fadeThreshold = 0.5f;

    /**
     * CoordinatorLayout uses this (Context, AttributeSet) constructor when the behavior is named
     * in a layout attribute.
     */
    public ViewBehavior(Context context, AttributeSet attrs) {
        this.context = context;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        initConversationWidth(child, dependency);

        View toolbarDragView = child.findViewById(R.id.toolbar_drag_view);
        View draggerView = child.findViewById(R.id.dragger_view);
        View draggerBackground = child.findViewById(R.id.dragger_background);

        int totalScrollRange = ((AppBarLayout) dependency).getTotalScrollRange();
        // The app bar moves to negative Y as it collapses, so ratio is 0 when expanded and 1 when
        // fully collapsed. For example, Y of -150 with a range of 300 gives 0.5.
        float ratio = Math.abs(dependency.getY()) / (float) totalScrollRange;
        
        child.setY(dependency.getY() + dependency.getHeight() - child.getHeight() - (draggerHeight * (1 - ratio)));
        draggerView.setAlpha(1 - ratio);
        // The background fades at half the dragger's alpha: a ratio of 0.5 gives 0.5 for the
        // dragger and 0.25 for the background.
        draggerBackground.setAlpha((1 - ratio) / 2);
        // The toolbar is shown only at exactly full collapse; any partial scroll hides it.
        if (ratio != 1) {
            toolbarDragView.setAlpha(0);
            // de-activate click events.
            dependency.findViewById(R.id.main_toolbar).setVisibility(View.GONE);
        } else {
            dependency.findViewById(R.id.main_toolbar).setVisibility(View.VISIBLE);
            toolbarDragView.setAlpha(ratio);
        }
        return true;
    }

    private void initConversationWidth(View child, View dependency) {
        // The width is taken once. A value of zero means it is not yet set, so the check runs
        // again on the next change. Without the conversation image, a quarter of the child's width
        // is used; for example, 400 px gives 100.
        if (conversationWidth == 0.0f) {
            View viewById = child.findViewById(R.id.conversation_image);
            if (viewById != null) {
                conversationWidth = viewById.getWidth();
            } else {
                conversationWidth = child.getWidth() / 4;
            }
        }
    }
}
