/*
 * Draws a size-by-size grid of circles and records the cells a finger passes through, each at most
 * once, in touch order. A touch down starts a fresh pattern and every move sample, batched history
 * included, is hit-tested. Lifting the finger reports onPatternDetected, or clears the pattern if
 * no cell was hit. Display mode and the stealth flags only change drawing: wrong mode is red, and
 * the matching stealth flag hides selected cells and lines.
 */
package com.bratebex.applock.lock.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A grid of cells (3x3 by default) joined by touch. The pattern string is the index of each
 * touched cell (row * size + column) in the order they were touched.
 */
public class PatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    private int size = 3;
    /**
     * The order of this list is the pattern; the contains check in addCellAt keeps each cell in it
     * once.
     */
    private final ArrayList<Integer> cells = new ArrayList<>();
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean inErrorStealthMode;
    private boolean tactileFeedbackEnabled;
    private boolean inputEnabled = true;
    private PatternViewListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        // Cell indices are row * size + column, so a stored pattern would point at other cells
        // under a new size.
        clearPattern();
    }

    public void setOnPatternListener(PatternViewListener listener) {
        this.listener = listener;
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        // Each index is appended as decimal text with no separator; on the default 3x3 grid every
        // index is one digit, so the top row from left to right gives "012".
        for (int cell : cells) {
            sb.append(cell);
        }
        return sb.toString();
    }

    public void clearPattern() {
        cells.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    public void clearPatternDelayed(long delayMillis) {
        // Removing the callback first leaves at most one pending clear, timed from the latest
        // call.
        removeCallbacks(clearRunnable);
        postDelayed(clearRunnable, delayMillis);
    }

    public void cancelClearPattern() {
        removeCallbacks(clearRunnable);
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setInErrorStealthMode(boolean inErrorStealthMode) {
        this.inErrorStealthMode = inErrorStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    private float cellWidth() {
        // Cells share the padded area evenly: a width of 300 with 30 padding on each side and size
        // 3 gives 80-pixel cells.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    /** The cell whose inner circle holds (x, y), or -1. */
    private int hitCell(float x, float y) {
        float w = cellWidth();
        float h = cellHeight();
        if (w <= 0 || h <= 0) {
            return -1;
        }
        // Truncation toward zero maps the point to a column and row; the range check drops points
        // past the grid, and the circle test drops points near cell edges.
        int col = (int) ((x - getPaddingLeft()) / w);
        int row = (int) ((y - getPaddingTop()) / h);
        if (col < 0 || row < 0 || col >= size || row >= size) {
            return -1;
        }
        float dx = x - (getPaddingLeft() + (col + 0.5f) * w);
        float dy = y - (getPaddingTop() + (row + 0.5f) * h);
        // A point counts only if it is within a third of the smaller cell side from the centre,
        // about 26.7 pixels for 80-pixel cells, so a swipe can cross a cell's corner without
        // selecting it.
        float radius = Math.min(w, h) / 3f;
        if (dx * dx + dy * dy > radius * radius) {
            return -1;
        }
        return row * size + col;
    }

    private void addCellAt(float x, float y) {
        int cell = hitCell(x, y);
        // Missed points and cells already in the pattern are ignored; cells lying between two
        // touched ones are not filled in.
        if (cell < 0 || cells.contains(cell)) {
            return;
        }
        cells.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        invalidate();
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the previous pattern without calling onPatternCleared.
                cells.clear();
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move event can batch several samples; checking each historical point keeps a
                // fast swipe from skipping cells.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                // A gesture that never landed on a cell is cleared instead of reported.
                if (cells.isEmpty()) {
                    clearPattern();
                } else if (listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = cellWidth();
        float h = cellHeight();
        // Drawn dots are half the hit radius: a sixth of the smaller cell side.
        float radius = Math.min(w, h) / 6f;
        boolean wrong = displayMode == DisplayMode.Wrong;
        boolean hidden = wrong ? inErrorStealthMode : inStealthMode;
        int selectedColor = wrong ? Color.RED : Color.GREEN;
        for (int i = 0; i < size * size; i++) {
            boolean selected = !hidden && cells.contains(i);
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(selected ? selectedColor : Color.GRAY);
            canvas.drawCircle(centerX(i, w), centerY(i, h), radius, paint);
        }
        if (hidden) {
            return;
        }
        paint.setColor(selectedColor);
        paint.setStrokeWidth(radius / 3f);
        // Lines join consecutive cells in touch order; starting at 1 draws each pair once.
        for (int i = 1; i < cells.size(); i++) {
            int a = cells.get(i - 1);
            int b = cells.get(i);
            canvas.drawLine(centerX(a, w), centerY(a, h), centerX(b, w), centerY(b, h), paint);
        }
    }

    private float centerX(int cell, float w) {
        return getPaddingLeft() + (cell % size + 0.5f) * w;
    }

    private float centerY(int cell, float h) {
        // Integer division gives the row and % gives the column, reversing row * size + column:
        // cell 5 on a 3x3 grid is row 1, column 2.
        return getPaddingTop() + (cell / size + 0.5f) * h;
    }

    public interface PatternViewListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }
}
