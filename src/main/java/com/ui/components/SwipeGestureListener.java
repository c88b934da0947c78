/*
 * Classifies flings and scrolls as up, down, left or right from the angle between the gesture's
 * first and last touch points. The direction is then passed to onDirectionFling or
 * onDirectionScroll, which subclasses override; the base versions return false, so the gesture is
 * not consumed.
 */
package com.ui.components;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public SwipeGestureListener() {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        float x1 = e1.getRawX();
        float y1 = e1.getRawY();
        float x2 = e2.getRawX();
        float y2 = e2.getRawY();
        SwipeDirection swipeDirection = getDirection(x1, y1, x2, y2);
        return onDirectionFling(swipeDirection, x2, y2);
    }

    public boolean onDirectionFling(SwipeDirection directionFling, float x2, float y2) {
        return false;
    }

    public boolean onDirectionScroll(SwipeDirection directionScroll, MotionEvent event01, MotionEvent event02) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event01, MotionEvent event02, float distanceX, float distanceY) {
        float x1 = event01.getRawX();
        float y1 = event01.getRawY();
        float x2 = event02.getRawX();
        float y2 = event02.getRawY();
        SwipeDirection swipeDirection = getDirection(x1, y1, x2, y2);
        return onDirectionScroll(swipeDirection, event01, event02);
    }


    public SwipeDirection getDirection(float x1, float y1, float x2, float y2) {
        double angle = getAngle(x1, y1, x2, y2);
        return SwipeDirection.fromAngle(angle);
    }

    /**
     * The y difference is reversed because screen y grows downward, giving a counter-clockwise
     * angle from the rightward axis; adding π radians and then 180 degrees, modulo 360, leaves the
     * angle in [0, 360). Example: moving from (0,0) to (0,-100) gives atan2(100, 0) = π/2, so 270
     * + 180 = 450, and 450 % 360 = 90, which is up; a rightward move gives 0.
     */
    public double getAngle(float x1, float y1, float x2, float y2) {

        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }


    public enum SwipeDirection {
        up, down, left, right;

        /**
         * Ranges are half-open, so boundaries fall to the next sector: exactly 45 is up, 135 is
         * left, 225 is down and 315 is right, and everything from 135 up to 225 is left.
         */
        public static SwipeDirection fromAngle(double angle) {
            if (inRange(angle, 45, 135)) {
                return up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return right;
            } else if (inRange(angle, 225, 315)) {
                return down;
            } else {
                return left;
            }

        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

}
