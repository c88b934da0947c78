/*
 * Couples two views so they are dragged vertically together. Touches on either view go through
 * onTouch into dispatchMove. There the touched view's x is held fixed, both views follow the
 * finger's y while it stays within the parent, and horizontal finger movement is reported to a
 * ChatContracts.ChatScreen listener through animateDim. A GestureDetectorCompat sees each event
 * first, and a detected fling is reported through onFling. As a SnackbarListener, it records a
 * shown snackbar's height, which lowers the bottom drag limit, and moves both views to a fixed
 * height.
 */
package com.ui.components;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.ui.ChatContracts;

import java.util.ArrayList;
import java.util.List;

public class DragTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener, SnackbarManager.SnackbarListener{



    /**
     * The offsets are the view's position minus the raw touch point at ACTION_DOWN, so adding a
     * later raw coordinate gives the view's new position. startX is the x restored on every move
     * and on lift. lastRawX is the raw x of the previous event.
     */
    private float startYOffset = 0, startXOffset = 0, lastRawX = 0, startX = 0;
    /**
     * The magnitude stays 40, and onTouch sets the sign per view: positive for the first view,
     * negative for the second. On ACTION_DOWN it is multiplied by the display density; at density
     * 2.0 this gives 80 or -80 pixels as the starting dim position.
     */
    private int swipeDirection = 40;
    private View firstView;
    private View secondView;
    private GestureDetectorCompat gestureDetector;
    private ChatContracts.ChatScreen listener;
    /**
     * These extra listeners receive only ACTION_DOWN events of their own view; the add methods
     * ignore a listener that is already present.
     */
    private List<View.OnTouchListener> firstTouchListeners = new ArrayList<>(1);
    private List<View.OnTouchListener> secondTouchListeners = new ArrayList<>(1);
    /**
     * bottomMargin and snackbarHeight are both subtracted from the lowest y a dragged view may
     * reach.
     */
    private float bottomMargin;
    private float snackbarHeight;

    /**
     * Also installs this object as the view's touch listener; both views must be set before the
     * first touch, because onTouch and dispatchMove use both of them.
     */
    public void setFirstView(View view) {
        firstView = view;
        firstView.setOnTouchListener(this);
    }

    public void setSecondView(View view) {
        secondView = view;
        secondView.setOnTouchListener(this);
    }

    public void addFirstTouchListener(View.OnTouchListener listener) {
        if(!firstTouchListeners.contains(listener))
            firstTouchListeners.add(listener);
    }

    public void addSecondTouchListener(View.OnTouchListener listener) {
        if(!secondTouchListeners.contains(listener))
            secondTouchListeners.add(listener);
    }

    public void clearListener() {
        listener = null;
    }

    public void setSwipeListener(ChatContracts.ChatScreen listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (gestureDetector == null)
            gestureDetector = new GestureDetectorCompat(view.getContext(), this);

        // Views are told apart by id: any view whose id differs from firstView's counts as the
        // second view, so the two views need distinct ids.
        int id = view.getId() == firstView.getId() ? 1 : 2;
        switch (id) {
            case 1:
                swipeDirection = Math.abs(swipeDirection);
                break;
            case 2:
                swipeDirection = -Math.abs(swipeDirection);
                break;
        }
        return dispatchMove(id, event);
    }

    private boolean dispatchMove(int id, MotionEvent event) {
        final View view;
        final View toMove;
        if (id == 1) {
            view = firstView;
            toMove = secondView;
        } else {
            view = secondView;
            toMove = firstView;
        }
        float py = view.getContext().getResources().getDisplayMetrics().density;
        final View parent = (View) view.getParent();
        boolean eventHandled = true;
        // getAction rather than getActionMasked is used, so multi-touch pointer actions fall into
        // the default branch and return false.
        int action = event.getAction();
        // ACTION_DOWN is always fed to the detector and then handled below so that tracking
        // starts. For later events, a true result means a fling was handled in onFling: the event
        // counts as consumed, and the move or lift handling below is skipped.
        if (action == MotionEvent.ACTION_DOWN)
            gestureDetector.onTouchEvent(event);
        else if (gestureDetector.onTouchEvent(event))
            return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                startYOffset = view.getY() - event.getRawY();
                startXOffset = view.getX() - event.getRawX();
                startX = view.getX();
                lastRawX = event.getRawX();
                if (listener != null) {
                    float startPosition = swipeDirection * py;
                    listener.animateDim(startPosition, false, false, false);
                }
                for (View.OnTouchListener listener: (id == 1) ? firstTouchListeners : secondTouchListeners) {
                    listener.onTouch(view, event);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                float y = event.getRawY() + startYOffset;
                float x = event.getRawX() + startXOffset;

                if (listener != null) {
                    // x - startXOffset is just the raw x, so this is the horizontal movement since
                    // the previous event; raw x 300 then 312 gives 12.
                    float posChange = (x - startXOffset) - lastRawX;
                    listener.animateDim(posChange, false, false, false);
                }
                // move vertically only while the view stays inside the parent's bounds
                boolean smoothScroll = true;

                // Lower limit: with a parent 1000 high, a view 200 high, bottomMargin 0 and a
                // 100-high snackbar, any y above 700 stops the vertical move.
                if (y > parent.getHeight() - view.getHeight() - bottomMargin - snackbarHeight) {
                    smoothScroll = false;
                } else {
                    // diff is top minus bottom, the negative parent height, so the comparison is y
                    // < 0: dragging above the parent's top also stops the vertical move.
                    int diff = parent.getTop() - parent.getBottom();
                    if (y < parent.getHeight() + diff)
                        smoothScroll = false;
                }

                // Zero-duration animations apply the new positions at once. The touched view's x
                // is snapped back to startX on every move, so horizontal drags never shift it, and
                // the other view receives only y.
                ViewPropertyAnimator animator = view.animate();
                ViewPropertyAnimator animator1 = toMove.animate();

                animator.x(startX);

                if (smoothScroll) {
                    animator.y(y);
                    animator1.y(y);
                }

                animator.setDuration(0);
                animator1.setDuration(0);
                animator.start();
                animator1.start();
                lastRawX = event.getRawX();
            }
            break;

            // The final horizontal movement is sent with the first flag true. After a fling the
            // detector has already consumed ACTION_UP, so this branch does not run.
            case MotionEvent.ACTION_UP: {
                view.animate().x(startX).setDuration(0).start();
                if (listener != null) {
                    float posChange = (event.getRawX() - lastRawX);
                    listener.animateDim(posChange, true, false, false);
                }
            }
            break;
            default:
                eventHandled = false;
        }
        return eventHandled;
    }

    /**
     * Returning true from onDown makes the detector keep tracking the gesture, which it needs to
     * report flings later.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v1) {
        boolean handled = false;
        // v is the horizontal velocity; the last flag is true for a fling toward the right
        // (positive x velocity).
        if(listener != null && Math.abs(v) > 0) {
            listener.animateDim(0, true, true, v > 0);
            handled = true;
        }
        return handled;
    }

    /**
     * Sets bottomMargin to 0; after that, only snackbarHeight lowers the drag limit.
     */
    public void resetBottomMargin(int rid) {
        bottomMargin = 0;
    }

    @Override
    public void onSnackbarShown(View view) {
        snackbarHeight = view.getHeight();
        repositionViews();
    }

    /**
     * Puts the first view's bottom at the parent's vertical middle and moves the second view to
     * the same y. Example: parent y 0 and height 1000 with a first view 200 high sends both views
     * to y 400.
     */
    private void repositionViews() {
        View parent = (View) firstView.getParent();
        float start = parent.getY();
        float mid = start + parent.getHeight()/2;
        firstView.clearAnimation();
        secondView.clearAnimation();
        float targetY = mid - firstView.getHeight();
        firstView.animate().y(targetY).start();
        secondView.animate().y(targetY).start();
    }

    /**
     * Only the stored height is cleared; the views stay where repositionViews put them until the
     * next drag.
     */
    @Override
    public void onSnackbarDismissed(View view) {
        snackbarHeight = 0;
    }
}
