/*
 * Lays out a page of predictions in a grid of MAX_LINES rows per column, drawing into the
 * inherited off-screen canvas and recording each item's cell so touches map back to items.
 * setPredictions first contracts the view, then works out how many columns the remaining items
 * would need, capped at MAX_COLUMNS. expand multiplies the layout width by that count and contract
 * divides it back. drawBuffer lays out the whole page when no items are recorded yet, and
 * otherwise repaints only cells inside the dirty rectangle, marking the current prediction with
 * the pressed background.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ExpandablePredictionView extends PredictionView {


    /**
     * Inset of the pressed background inside an item's cell, in pixels.
     */
    static final int HIGHLIGHT_PADDING = 2;
    /** Max lines in a column */
    public int MAX_LINES;
    /** Max columns to draw */
    public int MAX_COLUMNS;

    /**
     * Columns currently laid out; 1 unless expanded.
     */
    private int mColumns = 1;
    /**
     * Columns the current page would need when expanded, set by setPredictions.
     */
    private int mMaxColumns = 0;

    private boolean mExpanded = false;

    public ExpandablePredictionView(Context context) {
        super(context);
    }

    public ExpandablePredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandablePredictionView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        Resources res = getResources();
        // Both limits are read here so they are set before super.init runs.
        MAX_LINES = res.getInteger(R.integer.BuShou_max_lines);
        MAX_COLUMNS = res.getInteger(R.integer.BuShou_max_columns);
        super.init();
    }

    public void expand() {
        if (mExpanded) return;
        // Only widens when more than one column is needed; e.g. a 100-pixel view needing 3 columns
        // becomes 300.
        if (mMaxColumns > mColumns) {
            mColumns = mMaxColumns;
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width *= mMaxColumns;
            setLayoutParams(lp);
            mExpanded = true;
        }
    }
    
    public void contract() {
        if (!mExpanded) return;
        if (mColumns > 1) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Divides by the current column count, undoing the multiplication done in expand.
            lp.width /= mColumns;
            mColumns = 1;
            setLayoutParams(lp);
            mExpanded = false;
        }
    }
    
    public boolean expanded() {
        return mExpanded;
    }

    @Override
    protected int drawBuffer() {
        int itemDiaplayed = 0;
        // Nothing is drawn before the view has a size, and 0 is returned.
        if (mWidth == 0 || mHeight == 0) return itemDiaplayed;
        Canvas canvas = mCanvas;
        Rect dirtyRect = mDirtyRect;

        // REPLACE sets the clip to exactly the dirty area, so only that region of the buffer is
        // repainted.
        canvas.clipRect(dirtyRect, Region.Op.REPLACE);

        mPredictionBackground.setBounds(0, 0, mWidth, mHeight);
        mPredictionBackground.draw(canvas);
        if (mPredictions != null && mColumns > 0) {
            String[] predictions = mPredictions;
            Paint paint = mPaint;
            int predictionOffset = mOffset;
            float lineHeight = mHeight / MAX_LINES;
            float wordWidth = mWidth / mColumns;
            // No recorded items means a new page that needs a full layout; afterwards only dirty
            // cells are repainted.
            if (mItemDisplayed == 0) {
                paint.setColor(getResources().getColor(R.color.def_keyTextColor));
                int line = 0;
                int x = 0;
                // Baseline that centres text vertically in a cell, e.g. lineHeight 40, text size
                // 24 and descent 6 give 29.
                int y = (int) ((lineHeight + paint.getTextSize() - mDescent) / 2);
                mPredictionRects.clear();
                outerFinished: 
                for (int column = 0; column < mColumns; column++) {
                    for (int row = 0; row < MAX_LINES; row++) {
                        // Out of items: undo the vertical shift here; the horizontal shift is
                        // undone after the loop.
                        if (predictionOffset >= predictions.length) {
                            canvas.translate(0, - line * lineHeight);
                            break outerFinished;
                        }
                        // With more predictions on the page than lines, the last row of the first
                        // column stays empty
                        if (predictions.length - mOffset > MAX_LINES
                                && row == MAX_LINES - 1 && column == 0) {
                            // continue skips the end-of-column shift, so it is done here. E.g.
                            // with 4 lines, one column and 10 items only 3 are drawn; expanded to
                            // 3 columns they split 3, 4 and 3.
                            canvas.translate(0, - line * lineHeight);
                            line = 0;
                            x += wordWidth;
                            canvas.translate(wordWidth, 0);
                            continue outerFinished;
                        }
                        canvas.drawText(predictions[predictionOffset++], wordWidth / 2,
                                y, paint);
                        // Stored at the item's page-relative index, which is what
                        // getPredictionIndex returns.
                        mPredictionRects.add(predictionOffset - mOffset - 1,
                                new Rect(x, (int) (line * lineHeight),
                                        (int) (x + wordWidth), (int) ((line + 1) * lineHeight)));
                        // Translate to next position
                        canvas.translate(0, lineHeight);
                        line++;
                        itemDiaplayed++;
                    }
                    canvas.translate(0, - line * lineHeight);
                    line = 0;
                    x += wordWidth;
                    canvas.translate(wordWidth, 0);
                }
                canvas.translate(-x, 0);
                mItemDisplayed = itemDiaplayed;
            } else {
                int y = (int) ((lineHeight + paint.getTextSize() - mDescent) / 2);
                for (int i = 0; i < mItemDisplayed; i++) {
                    Rect r = mPredictionRects.get(i);
                    // Only cells lying wholly inside the dirty rectangle are redrawn.
                    if (dirtyRect.contains(r) ) {
                        canvas.translate(r.left, r.top);
                        // The current item gets the pressed background inset by HIGHLIGHT_PADDING
                        // and a different text colour.
                        if (mCurrentPrediction == i) {
                            Drawable hl = mPredictionBackground_Pressed;
                            hl.setBounds(HIGHLIGHT_PADDING, HIGHLIGHT_PADDING, 
                                    r.width() - HIGHLIGHT_PADDING, r.height() - HIGHLIGHT_PADDING);
                            hl.draw(canvas);
                            paint.setColor(getResources().getColor(R.color.candidate_normal));
                        } else {
                            paint.setColor(getResources().getColor(R.color.def_keyTextColor));
                        }
                        canvas.drawText(predictions[i + predictionOffset], 
                                r.width() / 2, y, paint);
                        canvas.translate(-r.left, -r.top);
                    }
                }
            }
        }

        // Posts the drawn area for redraw on screen and empties the dirty rectangle for the next
        // round.
        invalidate(dirtyRect);
        dirtyRect.setEmpty();
        
        return mItemDisplayed;
    }

    @Override
    public int setPredictions(String[] predictions, int offset) {

        // Contracting first puts the layout width back to one column before the new page's column
        // count is worked out.
        contract();

        int count = predictions.length - offset;
        // Ceiling of count over MAX_LINES, capped at MAX_COLUMNS; e.g. 10 items with 4 lines give
        // 2 with remainder 2, so 3 columns.
        mMaxColumns = count / MAX_LINES;

        if (count > mMaxColumns * MAX_LINES) {
            mMaxColumns ++;
        }
        mMaxColumns = Math.min(mMaxColumns, MAX_COLUMNS);

        return super.setPredictions(predictions, offset);
    }

    @Override
    protected int getPredictionIndex(int x, int y) {
        int touched = -1;
        // Linear search over the recorded cells; returns the page-relative index of the first cell
        // containing the point, or -1.
        for (int i = 0; i < mItemDisplayed; i++) {
            Rect r = mPredictionRects.get(i);
            if (r != null) {
                if (r.contains(x, y)) {
                    touched = i;
                    break;
                }
            }
        }
        return touched;
    }
    

}
