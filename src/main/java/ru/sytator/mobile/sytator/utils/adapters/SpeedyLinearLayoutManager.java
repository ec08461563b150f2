/*
 * Linear layout manager whose smooth scrolls to a position run at a custom, fixed speed per inch;
 * layout and other scrolling stay with LinearLayoutManager.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds spent scrolling one inch; divided by the screen density below, it gives
     * milliseconds per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 3f; //bigger = slower


    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * This four-argument form is the one used when the manager is named in a RecyclerView's XML
     * layout.
     */
    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        //смена стандартной скорости пролистывания RecyclerView
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }

            // At 480 dpi this returns 3 / 480 = 0.00625 ms per pixel, so a 1000 px scroll lasts
            // about 6 ms.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                //change 3.0 to another value to adjust speed
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        // A new scroller is built on each call; startSmoothScroll stops any smooth scroll already
        // running before starting this one.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
