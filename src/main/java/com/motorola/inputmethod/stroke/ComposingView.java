package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A component to display the composing text.
 */
public class ComposingView extends View {
    /**
     * Blank space added on each side of the text, in pixels.
     */
    private static final int LEFT_RIGHT_MARGIN = 10;

    private Paint.FontMetricsInt mFmi;
    private Paint mPaint;
    private int mMaxLineWidth;
    private int mTotalWidth;
    private int mScreenWidth;

    private String mComposingText = "";
    private int mStrColor;
    private float mFontSize;

    /**
     * Construct a composing view
     * @param context
     * @param attrs
     */
    public ComposingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources r = context.getResources();
        mStrColor = r.getColor(R.color.composing_color);
        mFontSize = r.getDimension(R.dimen.composing_text_size);
        
        mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Any text this wide or wider makes the view take the full screen width.
        mMaxLineWidth = mScreenWidth - 5;
        mPaint = new Paint();
        mPaint.setColor(mStrColor);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mFontSize);
        mPaint.setStrokeWidth(0);
        mFmi = mPaint.getFontMetricsInt();
    }
    
    /**
     * Set composing text
     * @param content
     */
    public void setComposingText(String content) {
        // A null content leaves the composing text unchanged
        if (content != null) {
            mComposingText = content;
            invalidate();
        }
    }

    /**
     * Get the composing text
     * @return composing text
     */
    public String getComposingText() {
        return mComposingText;
    }

    /**
     * Append composing text
     * @param content
     */
    public void appendComposingText(String content) {
        if (content != null) {
            mComposingText = mComposingText + content;
        }
        // Redraw the view
        invalidate();
    }
    
    /**
     * Delete a character at the specific position
     * 
     * @param position
     *            (from leftmost as start)
     */
    public void deleteAt(int position) {
        if (position >= 0 && position < mComposingText.length()) {
            mComposingText = mComposingText.substring(0, position)
                    + mComposingText.substring(position + 1, mComposingText.length());
            invalidate();
        }
    }

    /**
     * Clear the composing text
     */
    public void clear() {
        
        // Callers must invalidate the view themselves to redraw.
        mComposingText = "";
        // Will not update screen here.
    }

    @Override
    public int computeHorizontalScrollRange() {
        // The scroll range is the whole text width including padding and margins, which can exceed
        // the view width.
        return mTotalWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0.0f;
        // The font top is negative, so bottom minus top is the full line height.
        int height = mFmi.bottom - mFmi.top + getPaddingTop() + getPaddingBottom();

        width += getPaddingLeft() + getPaddingRight() + 2 * LEFT_RIGHT_MARGIN;
        width += mPaint.measureText(mComposingText, 0, mComposingText.length());
        mTotalWidth = (int) width;
        
        // Example: with no padding, text 200.3 px wide gives 220.3, which is measured as 220.
        if (width < mMaxLineWidth) {
            setMeasuredDimension((int) (width + 0.5f), height);
        } else {
            setMeasuredDimension(mScreenWidth, height);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft() + LEFT_RIGHT_MARGIN;
        // The baseline is placed so the font top touches the top padding.
        float y = -mFmi.top + getPaddingTop();
        int viewwidth = getMeasuredWidth();

        // Translate the canvas to draw text from right to left
        if (mTotalWidth > viewwidth) {
            // Shifting the canvas left keeps the end of the text in view. Example: a total of 500
            // in a 480-wide view is drawn 20 px to the left.
            canvas.translate(viewwidth - mTotalWidth, 0);
        }

        canvas.drawText(mComposingText, 0, mComposingText.length(), x, y, mPaint);
    }
}
