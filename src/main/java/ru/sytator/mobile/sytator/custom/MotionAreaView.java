/*
 * Draws a rows×cols grid sized to fit the view, and lets touches switch cells on or off, keeping
 * the selection as one long bit mask per row in areas. setRowAndCol must come first, because it
 * sizes the grid and clears every row. setAreas then loads a saved mask, and getAreas returns a
 * copy for saving. On ACTION_DOWN the view stops both scroll views from scrolling; nothing in this
 * class turns scrolling back on.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid of the camera's motion-detection area, drawn over the camera preview. Each row is a bit mask
 * (bit c = column c from the left), as in the camera's MotionDetectWindow Region[row]. Touching or dragging
 * over cells selects them in mode 0 and clears them in mode 1.
 */
public class MotionAreaView extends View {
    /**
     * Any mode value other than this one clears cells.
     */
    private static final int MODE_SELECT = 0;

    private final Paint cellPaint = new Paint();
    private final Paint linePaint = new Paint();
    private CustomScrollView scrollView;
    private CustomHScrollView hScrollView;
    private int rows;
    private int cols;
    /**
     * onDraw and onTouchEvent use only rows below both rows and areas.length, so a shorter array
     * leaves the extra rows blank and untouchable.
     */
    private long[] areas = new long[0];
    private int mode = MODE_SELECT;

    public MotionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellPaint.setColor(0x66E53935);
        linePaint.setColor(0x99FFFFFF);
    }

    public void setScrollView(CustomScrollView scrollView, CustomHScrollView hScrollView) {
        this.scrollView = scrollView;
        this.hScrollView = hScrollView;
    }

    public void setRowAndCol(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // The new array starts with every bit zero, so changing the grid size drops the current
        // selection.
        areas = new long[rows];
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long[] getAreas() {
        // The array is copied on the way in and on the way out, so the caller's array and the
        // view's state never share storage.
        return areas.clone();
    }

    public void setAreas(long[] areas) {
        this.areas = areas.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rows == 0 || cols == 0) {
            return;
        }
        // Float cell sizes let the grid fill the view exactly, e.g. a 300 px width over 22 columns
        // gives cells about 13.64 px wide.
        float cellW = (float) getWidth() / cols;
        float cellH = (float) getHeight() / rows;
        for (int r = 0; r < Math.min(rows, areas.length); r++) {
            for (int c = 0; c < cols; c++) {
                // Bit c of the row mask is column c, e.g. a mask of 5 (binary 101) fills columns 0
                // and 2.
                if ((areas[r] & (1L << c)) != 0) {
                    canvas.drawRect(c * cellW, r * cellH, (c + 1) * cellW, (r + 1) * cellH, cellPaint);
                }
            }
        }
        // Using <= also draws the closing line along the far edge.
        for (int r = 0; r <= rows; r++) {
            canvas.drawLine(0, r * cellH, getWidth(), r * cellH, linePaint);
        }
        for (int c = 0; c <= cols; c++) {
            canvas.drawLine(c * cellW, 0, c * cellW, getHeight(), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && scrollView != null) {
            // A touch on the grid edits it, so the scroll views must not take the drag.
            scrollView.setScrollEnable(false);
            hScrollView.setScrollEnable(false);
        }
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0 && getHeight() > 0) {
            // Maps the touch to a cell by proportion, e.g. x 150 on a 300 px wide view with 22
            // columns gives column 11; a point at or beyond the right or bottom edge gives an
            // index that the check below rejects.
            int c = (int) (event.getX() * cols / getWidth());
            int r = (int) (event.getY() * rows / getHeight());
            if (r >= 0 && r < Math.min(rows, areas.length) && c >= 0 && c < cols) {
                long bit = 1L << c;
                long row = mode == MODE_SELECT ? areas[r] | bit : areas[r] & ~bit;
                // Redraws only when the row actually changes, so dragging over cells that are
                // already set causes no invalidate.
                if (row != areas[r]) {
                    areas[r] = row;
                    invalidate();
                }
            }
        }
        // Returning true for every event keeps the whole gesture with this view.
        return true;
    }
}
