/*
 * Gives every RecyclerView item an equal share of the inner length along the layout's orientation,
 * so the items fill it without scrolling. All three ways of making layout params pass through
 * span. checkLayoutParams rejects params whose size no longer matches the current share, so they
 * are made again through the same path.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that shares its length equally among all items, so they fill it without
 * scrolling.
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

    public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return span(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return span(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return span(super.generateLayoutParams(lp));
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // A copy is spanned so that the child's own params are compared with the current share and
        // are not changed. A mismatch, such as after the item count changes, returns false.
        RecyclerView.LayoutParams spanned = span(new RecyclerView.LayoutParams(lp));
        return super.checkLayoutParams(lp) && lp.width == spanned.width && lp.height == spanned.height;
    }

    private RecyclerView.LayoutParams span(RecyclerView.LayoutParams lp) {
        // With no items there is nothing to divide by, so the params are left unchanged.
        if (getItemCount() == 0) return lp;
        if (getOrientation() == HORIZONTAL) {
            // For example, a width of 1000 with 20 px padding on each side and 4 items gives
            // (1000-20-20)/4 = 240. The integer division drops any remainder.
            lp.width = (getWidth() - getPaddingLeft() - getPaddingRight()) / getItemCount();
        } else {
            lp.height = (getHeight() - getPaddingTop() - getPaddingBottom()) / getItemCount();
        }
        return lp;
    }
}
