/*
 * A horizontal scroll view with its fading edge removed. It does not intercept touch events from
 * its children until setScrollEnable(true) is called, so children keep horizontal gestures while
 * it is disabled.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CustomHScrollView extends HorizontalScrollView {

    View.OnTouchListener mGestureListener;

    /**
     * Starts false, so a new view intercepts nothing until it is enabled.
     */
    private boolean mEnable = false;

    public CustomHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    public void setScrollEnable(boolean enable) {
        mEnable = enable;
    }

    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) < Math.abs(distanceX);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Calls super first, so the base class still follows the gesture while the view is
        // disabled. With &&, the view intercepts only when it is enabled and the base class also
        // wants to intercept.
        return super.onInterceptTouchEvent(ev) && mEnable;
    }

}
