/*
 * Sequences registered snackbars by integer priority. register stores each snackbar and its flag
 * by priority, showSnackbar picks what to display, and displaySnackbar shows it after 300 ms while
 * recording it as current. On dismissal, onDismissed reports to the ValueListener and, unless
 * dismissCurrent or the end of the queue set isDismissing, moves through showNext to the next
 * higher priority. The ValueListener's canSelect decides which priorities may appear, and a
 * SnackbarListener hears each show and dismissal.
 */
package com.ui.components;

import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ui.ChatContracts;
import com.welvelix.client.log.Logger;

public class SnackbarManager extends Snackbar.Callback {

    /**
     * Starts at 0, which showSnackbar treats as "nothing to dismiss" before scheduling.
     */
    private int currentPriority;
    /**
     * When set, onDismissed does not advance to another snackbar; displaySnackbar clears it each
     * time it schedules a show.
     */
    private boolean isDismissing;
    /**
     * SparseArrayCompat keeps keys sorted, so index + 1 in showNext is the next higher priority:
     * with keys 1, 3 and 7, priority 3 leads to 7.
     */
    private SparseArrayCompat<Snackbar> snackbarQueue;
    /**
     * Only one delayed action is kept: each new schedule cancels the previous one, so within the
     * 300 ms window only the latest request runs.
     */
    private Runnable pendingRunnable;
    private SparseArrayCompat<Boolean> autoLaunchFlags;
    private ChatContracts.ValueListener queue;
    /**
     * A Handler created with no arguments uses the looper of the thread that builds the manager,
     * so every delayed action runs on that thread.
     */
    private Handler handler = new Handler();
    private SnackbarListener listener;

    public interface SnackbarListener {
        void onSnackbarShown(View view);
        void onSnackbarDismissed(View view);
    }

    public SnackbarManager(ChatContracts.ValueListener listener, SnackbarListener sListener) {
        autoLaunchFlags = new SparseArrayCompat<>(4);
        snackbarQueue = new SparseArrayCompat<>(4);
        queue = listener;
        this.listener = sListener;
    }


    @Override
    public void onDismissed(Snackbar snackbar, int i) {
        // showNext also calls this directly with DISMISS_EVENT_MANUAL at the end of the queue,
        // after setting isDismissing, so that call does not loop back into showNext.
        super.onDismissed(snackbar, i);
        queue.onPositionChanged(currentPriority, i);
        if(listener != null)
            listener.onSnackbarDismissed(snackbar != null ? snackbar.getView() : null);
        if (!isDismissing)
            showNext(currentPriority);
    }

    @Override
    public void onShown(final Snackbar snackbar) {
        super.onShown(snackbar);
        if(listener != null)
            listener.onSnackbarShown(snackbar.getView());
    }

    /**
     * Registering an existing priority replaces both its snackbar and its flag.
     */
    public void register(int priority, Snackbar snackbar, boolean autoLaunch) {
        snackbarQueue.put(priority, snackbar);
        autoLaunchFlags.put(priority, autoLaunch);
    }

    /**
     * Example: with current 3 and a request for 5, if canSelect(3) is true, snackbar 3 is
     * displayed again, which does nothing if it is already shown or queued. Otherwise 5 is shown
     * if selectable. If neither can be selected, the current snackbar is dismissed silently, and
     * after 300 ms showNext(priority) tries the next higher priority.
     */
    public void showSnackbar(final int priority) {
        if(currentPriority < priority && queue.canSelect(currentPriority)) {
            displaySnackbar(currentPriority);
        } else if(queue.canSelect(priority)) {
            displaySnackbar(priority);
        } else {
            if(currentPriority != 0) {
                // The callback is removed before dismissing so this dismissal does not reach
                // onDismissed and start a second showNext next to the delayed one.
                snackbarQueue.get(currentPriority).setCallback((Snackbar.Callback) null);
                snackbarQueue.get(currentPriority).dismiss();
            }
            if(pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);

            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    showNext(priority);
                }
            };
            handler.postDelayed(pendingRunnable, 300);
        }
    }

    private void displaySnackbar(final int priority) {
        final Snackbar snackbar = snackbarQueue.get(priority);
        Logger.assertTrue(snackbar != null, "FIXME :: Snackbar not registered for "+priority);
        snackbar.setCallback(this);
        // When isShownOrQueued() is true nothing is scheduled and currentPriority keeps its old value.
        if (!snackbar.isShownOrQueued()) {
            // The stored flag is unboxed here, so the priority must have been registered. When it
            // is true, a one-shot pre-draw listener removes the snackbar's CoordinatorLayout
            // behaviour before its first draw; the listener removes itself so it runs once.
            if (autoLaunchFlags.get(priority)) {
                final View view = snackbar.getView();
                // clear the layout behaviour once the snackbar view is about to be drawn
                view.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                ViewGroup.LayoutParams p = view.getLayoutParams();
                                view.getViewTreeObserver().removeOnPreDrawListener(this);
                                if (p instanceof CoordinatorLayout.LayoutParams) {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) p;
                                    params.setBehavior(null);
                                }
                                return true;
                            }
                        }
                );
            }
            if(pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);

            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    snackbar.show();
                }
            };
            handler.postDelayed(pendingRunnable, 300);
            // The current priority changes when the show is scheduled, not when the snackbar
            // actually appears 300 ms later.
            currentPriority = priority;
            isDismissing = false;
        }
    }

    /**
     * Setting isDismissing first makes the resulting onDismissed report the change without showing
     * the next snackbar.
     */
    public void dismissCurrent() {
        if(snackbarQueue != null && snackbarQueue.get(currentPriority) != null) {
            isDismissing = true;
            snackbarQueue.get(currentPriority).dismiss();
        }
    }

    /**
     * Example: with keys 1, 3 and 7, priority 7 has no successor, so the manager marks itself
     * dismissing and reports the current snackbar as dismissed manually.
     */
    private void showNext(int priority) {
        int index = snackbarQueue.indexOfKey(priority);
        if(index + 1 < snackbarQueue.size()) {
            int newPriority = snackbarQueue.keyAt(index + 1);
            if(newPriority != currentPriority) {
                // Advancing must always move to a higher priority than the current one; the
                // assertion logs otherwise.
                Logger.assertTrue(newPriority > currentPriority, "FIXME :: Can't have a lower priority snackbar visible mCurrent = "+currentPriority+" new = "+newPriority);
                showSnackbar(newPriority);
            }
        } else {
            isDismissing = true;
            onDismissed(snackbarQueue.get(currentPriority), Snackbar.Callback.DISMISS_EVENT_MANUAL);
        }
    }

    public Snackbar getSnackbar(int priority) {
        return snackbarQueue.get(priority);
    }

    public void showCurrent() {
        showSnackbar(currentPriority);
    }

    /**
     * removeCallbacksAndMessages(null) clears everything posted to this handler, including any
     * pending show or showNext.
     */
    public void cancelPending() {
        handler.removeCallbacks(pendingRunnable);
        handler.removeCallbacksAndMessages(null);
    }
}
