package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the pull-to-refresh library's RecyclerRefreshLayout (not served by Maven Central): wraps one
 * scrolling child; pulling it down from its top past a threshold starts a refresh and calls the listener.
 * The refresh view (setRefreshView) must implement IRefreshStatus. PINNED keeps it at the top while the
 * content slides down; NORMAL moves it down with the content.
 */
public class RecyclerRefreshLayout extends ViewGroup {

    /**
     * Only two styles here; the library also offers FLOAT.
     */
    public enum RefreshStyle { NORMAL, PINNED }

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final int threshold;
    private View refreshView;
    private RefreshStyle style = RefreshStyle.NORMAL;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float offset;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshStyle(RefreshStyle style) {
        this.style = style;
        setOffset(offset);
    }

    public void setRefreshView(View view, ViewGroup.LayoutParams lp) {
        if (!(view instanceof IRefreshStatus)) {
            throw new ClassCastException("the refresh view must implement IRefreshStatus");
        }
        if (refreshView != null) {
            removeView(refreshView);
        }
        refreshView = view;
        addView(view, lp);
        setOffset(offset);
    }

    /** Shows or ends the refresh; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        // Jumps straight to the new offset, where the library animates the content to its
        // refreshing or resting position.
        setOffset(refreshing ? threshold : 0);
        if (refreshView != null) {
            if (refreshing) {
                ((IRefreshStatus) refreshView).refreshing();
            } else {
                ((IRefreshStatus) refreshView).reset();
            }
        }
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != refreshView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void setOffset(float offset) {
        this.offset = offset;
        View target = target();
        if (target != null) {
            target.setTranslationY(offset);
        }
        if (refreshView != null) {
            refreshView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            refreshView.setTranslationY(style == RefreshStyle.PINNED ? 0 : offset - threshold);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        View target = target();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        if (refreshView != null) {
            measureChild(refreshView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = target();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + target.getMeasuredWidth(),
                    getPaddingTop() + target.getMeasuredHeight());
        }
        if (refreshView != null) {
            int w = refreshView.getMeasuredWidth();
            int h = refreshView.getMeasuredHeight();
            int left = (getWidth() - w) / 2;
            int top = getPaddingTop() + (threshold - h) / 2;
            refreshView.layout(left, top, left + w, top + h);
        }
    }

    /** A drag starts when the content is at its top and the finger has moved down past the touch slop. */
    private void startDragIfPulled(float y) {
        View target = target();
        if (!dragging && !refreshing && target != null && !target.canScrollVertically(-1) && y - downY > touchSlop) {
            dragging = true;
            downY += touchSlop;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                if (dragging) {
                    setOffset(Math.max(0, Math.min((ev.getY() - downY) / 2, 2 * threshold)));
                    if (refreshView != null) {
                        ((IRefreshStatus) refreshView).pullProgress(offset, offset / threshold);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setOffset(0);
                        if (refreshView != null) {
                            ((IRefreshStatus) refreshView).reset();
                        }
                    }
                }
                return true;
        }
        return false;
    }
}
