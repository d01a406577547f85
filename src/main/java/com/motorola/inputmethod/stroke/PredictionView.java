/*
 * Draws a horizontal row of prediction strings into an offscreen bitmap that is installed as the
 * view's background, so the view shows whatever was last painted into that buffer. onSizeChanged
 * must run first: it sets the size, creates the bitmap, binds mCanvas to it and forces a full
 * layout. setPredictions, clean and touch handling mark a region in mDirtyRect and call drawBuffer
 * to repaint it. drawBuffer lays out the whole row when mItemDisplayed is 0 and records one hit
 * rectangle per item; otherwise it only repaints items inside the dirty region. Touch events map x
 * to an item, move the highlight, show a delayed preview popup and report a release to the
 * listener.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Displays predictions
 */
public class PredictionView extends View {
    /**
     * Static and reassigned by every init() call, so all instances share the gap loaded by the
     * most recent one.
     */
    private static int X_GAP;

    /**
     * Inset in pixels between an item's hit rectangle and the pressed background drawn inside it.
     */
    static final int HIGHLIGHT_PADDING = 4;

    String[] mPredictions = null;

    /**
     * Hit rectangles of the laid-out items, indexed from 0 relative to mOffset; they span the full
     * view height, rebuilt only on full layout.
     */
    ArrayList<Rect> mPredictionRects = null;

    /**
     * Number of items laid out; 0 means the next drawBuffer performs a full layout instead of a
     * partial repaint.
     */
    int mItemDisplayed = 0;

    int mOffset = 0;

    Canvas mCanvas = new Canvas();

    Paint mPaint = null;

    Bitmap mBitmap = null;

    /**
     * Region to repaint on the next drawBuffer; callers set or union into it first, and drawBuffer
     * empties it at the end.
     */
    Rect mDirtyRect = new Rect();

    Drawable mPredictionBackground = null;

    Drawable mPredictionBackground_Pressed = null;

    int mWidth = 0;

    int mHeight = 0;

    static final int TIME_TO_SHOW_PREVIEW = 200;
    static final int NOT_A_PREDICTION = -1;

    int mDescent;

    int mCurrentPrediction = NOT_A_PREDICTION;

    boolean mHighlightDefault = false;

    private static final int MSG_SHOW_PREVIEW = 1;

    OnPredictionSelectedListener mOnPredictionSelectedListener = null;

    private PopupWindow mPreviewPopup;

    private TextView mPreviewText;

    /**
     * Delivers the delayed preview request, showing whichever item is current when the message
     * fires, not when it was posted.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_PREVIEW:
                showPreview(mCurrentPrediction);
                break;
            default:
                break;
            }
        }
    };

    private GestureDetector mGestureDetector = null;

    public PredictionView(Context context) {
        super(context);
        init();
    }

    public PredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PredictionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        Resources res = getResources();
        mPredictionRects = new ArrayList<Rect>();
        mPredictionBackground = res
                .getDrawable(R.drawable.cands_container_bg);
        mPredictionBackground_Pressed = res
                .getDrawable(R.drawable.moto_normal_key_hl_bg);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(res.getDimension(R.dimen.prediction_text_size));
        p.setTypeface(Typeface.DEFAULT);
        p.setTextAlign(Paint.Align.CENTER);

        mDescent = (int) p.descent();

        mPaint = p;

        X_GAP = res.getDimensionPixelSize(R.dimen.prediction_x_gap);
    }

    protected void initSize() {
        Resources res = getResources();
        // Screen width minus two arrow widths, e.g. 720 - 2*48 = 624 pixels.
        int noArrowWidth = res.getDisplayMetrics().widthPixels
                - (int) res.getDimension(R.dimen.candidate_arrow_width) * 2;
        mWidth = noArrowWidth;
        mHeight = (int) res.getDimension(R.dimen.candidate_bar_height);
    }

    public void setGestureDetector(GestureDetector gd) {
        this.mGestureDetector = gd;
    }

    /**
     * Resets paging and highlight and forces a full relayout of the whole area; returns how many
     * predictions fit.
     */
    public int setPredictions(String[] predictions, int offSet) {
        mPredictions = predictions;
        mOffset = offSet;
        mItemDisplayed = 0;
        mCurrentPrediction = NOT_A_PREDICTION;

        mDirtyRect.set(0, 0, mWidth, mHeight);
        return drawBuffer();
    }

    protected int drawBuffer() {
        // Returns 0 before onSizeChanged has supplied a size.
        if (mWidth == 0 || mHeight == 0)
            return 0;

        final Canvas canvas = mCanvas;
        final Rect dirtyRect = mDirtyRect;

        // REPLACE discards any earlier clip, so only the current dirty region is painted.
        canvas.clipRect(dirtyRect, Region.Op.REPLACE);

        if (mPredictionBackground != null) {
            mPredictionBackground.setBounds(0, 0, mWidth, mHeight);
            mPredictionBackground.draw(canvas);
        }

        if (mPredictions != null) {
            final String[] predictions = mPredictions;
            final Paint paint = mPaint;
            final int predictionOffset = mOffset;
            int predictionLength = predictions.length - predictionOffset;

            // Text baseline that centers the glyphs vertically, e.g. height 60, text size 30,
            // descent 6 gives (60+30-6)/2 = 42.
            final int y = (int) (mHeight + mPaint.getTextSize() - mDescent) / 2;
            // Full layout: measure items in order, each padded by X_GAP on both sides, until one
            // no longer fits in mWidth.
            if (mItemDisplayed == 0) {
                float x = 0;
                int itemDisplayed = 0;
                float total = 0;
                // save the content length of each item
                ArrayList<Float> l = new ArrayList<Float>();
                for (int i = 0; i < predictionLength; ++i) {
                    x += X_GAP;
                    float textWidth = paint.measureText(predictions[i
                            + predictionOffset]);
                    // check whether there is enough space to draw this prediction
                    if ((x + textWidth) < mWidth) {
                        x += textWidth + X_GAP;
                        total += textWidth;
                        l.add(textWidth);
                        itemDisplayed = i + 1;
                    } else {
                        // Only the first item is kept when oversized, so at least one prediction
                        // is always shown.
                        if (i == 0) {
                            // The first prediction is too long; keep its width so
                            // it is still shown, without padding.
                            l.add(textWidth);
                        }
                        break;
                    }
                }

                // Leftover width is split evenly into 2*itemDisplayed gaps, e.g. width 300 with
                // text widths 40, 60, 100 all fitting gives gap (300-200)/6 = 16.67.
                float gap = 0;
                if (predictionLength != 0) {
                    if (itemDisplayed == 0) {
                        // An oversized first item is drawn with no gap, starting at x = 0.
                        gap = 0;
                        itemDisplayed = 1;
                    } else {
                        gap = (mWidth - total) / (itemDisplayed * 2);
                    }
                }

                x = 0;
                mPredictionRects.clear();
                // Each item occupies gap + text + gap; its text is centered in that span and the
                // whole span becomes its hit rectangle, so item 0 in the example spans 0 to 73
                // with its text centered at 36.67.
                for (int i = 0; i < itemDisplayed; i++) {
                    x += gap;
                    float w = l.get(i).floatValue();

                    // Default highlight marks item 0 only during full layout; partial repaints
                    // highlight by mCurrentPrediction instead.
                    if (i == 0 && mHighlightDefault) {
                        if (mPredictionBackground_Pressed != null) {
                            mPredictionBackground_Pressed.setBounds(HIGHLIGHT_PADDING,
                                    HIGHLIGHT_PADDING, (int) (w + 2.0f * gap - HIGHLIGHT_PADDING), mHeight
                                            - HIGHLIGHT_PADDING);
                            mPredictionBackground_Pressed.draw(canvas);
                            paint.setColor(getResources().getColor(R.color.candidate_activate));
                        } else {
                            paint.setColor(getResources().getColor(R.color.candidate_normal));
                        }
                    } else {
                        paint.setColor(getResources().getColor(R.color.candidate_normal));
                    }

                    canvas.drawText(predictions[i + predictionOffset], w / 2 + x,
                            y, paint);
                    mPredictionRects.add(i, new Rect((int) (x - gap), 0, (int) (x
                            + w + gap), mHeight));
                    x += w + gap;
                }

                mItemDisplayed = itemDisplayed;
                if (null != mOnPredictionSelectedListener) {
                    mOnPredictionSelectedListener.predictionDispalyed(itemDisplayed);
                }

            } else {
                // Partial repaint: only items whose rectangles lie wholly inside the dirty region
                // are redrawn, over the background just repainted there.
                int itemDisplayed = mItemDisplayed;
                for (int i = 0; i < itemDisplayed; ++i) {
                    final Rect r = mPredictionRects.get(i);

                    if (dirtyRect.contains(r)) {
                        if (mCurrentPrediction == i) {
                            if (mPredictionBackground_Pressed != null) {
                                mPredictionBackground_Pressed.setBounds(r.left + HIGHLIGHT_PADDING, HIGHLIGHT_PADDING,
                                        r.left + r.width() - HIGHLIGHT_PADDING, mHeight - HIGHLIGHT_PADDING);
                                mPredictionBackground_Pressed.draw(canvas);
                            }
                            paint.setColor(getResources().getColor(R.color.candidate_normal));
                        } else {
                            paint.setColor(getResources().getColor(R.color.def_keyTextColor));
                        }
                        canvas.drawText(predictions[i + predictionOffset], r.left + r.width() / 2, y, paint);
                    }
                }
            }

        }

        // Requesting a redraw makes the view draw the updated bitmap background.
        invalidate(dirtyRect);
        mDirtyRect.setEmpty();

        return mItemDisplayed;
    }

    /**
     * Only x is tested, since every rectangle covers the full height; returns NOT_A_PREDICTION if
     * x falls outside all laid-out items.
     */
    protected int getPredictionIndex(int x, int y) {
        int predictionIndex = NOT_A_PREDICTION;

        for (int i = 0; i < mItemDisplayed; ++i) {
            Rect r = mPredictionRects.get(i);

            if (r != null && x >= r.left && x <= r.right) {
                predictionIndex = i;
                break;
            }
        }

        return predictionIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean result = false;
        if (mPredictions != null) {
            // A gesture the detector consumes cancels any highlight and preview.
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(me)) {
                result = true;
                mCurrentPrediction = NOT_A_PREDICTION;
                hidePreview();
            } else {
                final int x = (int) me.getX();
                final int y = (int) me.getY();

                int action = me.getAction();

                switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    final int predictionIndex = getPredictionIndex(x, y);
                    // Repaint only when the touched item changes, first clearing the old
                    // highlight, then drawing the new one.
                    if (mCurrentPrediction != predictionIndex) {
                        mHandler.removeMessages(MSG_SHOW_PREVIEW);

                        int oldHighlightIndex = mCurrentPrediction;
                        // With default highlight still showing and the touch on another item, item
                        // 0 must be repainted to drop it.
                        if (mCurrentPrediction == NOT_A_PREDICTION && mHighlightDefault && predictionIndex != 0) {
                            mDirtyRect.union(mPredictionRects.get(0));
                        } else if (mCurrentPrediction != NOT_A_PREDICTION) {
                            mDirtyRect.union(mPredictionRects.get(mCurrentPrediction));
                        }

                        mCurrentPrediction = predictionIndex;
                        // This pass erases the old highlight; with the dirty region still empty it
                        // paints nothing.
                        drawBuffer();

                        if (mCurrentPrediction != NOT_A_PREDICTION) {
                            // Moving onto item 0 while it still carries the default highlight
                            // needs no second repaint.
                            if (oldHighlightIndex != NOT_A_PREDICTION ||
                                        !mHighlightDefault ||
                                        predictionIndex != 0) {
                                mDirtyRect.union(mPredictionRects.get(mCurrentPrediction));
                                drawBuffer();
                            }

                            // Once a preview is visible it follows the finger at once; otherwise
                            // it waits TIME_TO_SHOW_PREVIEW ms.
                            if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
                                showPreview(mCurrentPrediction);
                            } else {
                                // Delay showing prediction preview
                                mHandler.sendMessageDelayed(
                                        mHandler.obtainMessage(MSG_SHOW_PREVIEW),
                                        TIME_TO_SHOW_PREVIEW);
                            }
                        } else {
                            hidePreview();
                        }

                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                    if (mOnPredictionSelectedListener != null &&
                                mCurrentPrediction != NOT_A_PREDICTION) {
                        // Reports the page-relative index together with the string at mOffset plus
                        // that index.
                        mOnPredictionSelectedListener.onPredictionSelected(
                                mCurrentPrediction, mPredictions[mCurrentPrediction + mOffset]);
                    }

                    hidePreview();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    mCurrentPrediction = NOT_A_PREDICTION;
                    hidePreview();
                    break;
                }

                // Every touch is consumed while predictions are set, even when nothing changed.
                result = true;
            }
        }

        return result;
    }

    public void setOnPredictionSelectedListener(OnPredictionSelectedListener l) {
        // A null listener is ignored, so an installed listener cannot be cleared here.
        if (null != l) {
            mOnPredictionSelectedListener = l;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes and unchanged sizes are skipped, so the bitmap is only rebuilt on a real
        // change.
        if (w > 0 && h > 0) {
            if (w != mWidth || h != mHeight) {
                mWidth = w;
                mHeight = h;
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mBitmap);
                // Forces the next drawBuffer to re-lay out items for the new width.
                mItemDisplayed = 0;
                mDirtyRect.set(0, 0, mWidth, mHeight);
                drawBuffer();

                setBackgroundDrawable(new BitmapDrawable(mBitmap));
            }
        }
    }

    /**
     * Drops predictions and default highlight; the full repaint leaves only the background.
     */
    public void clean() {
        mPredictions = null;
        mItemDisplayed = 0;
        mCurrentPrediction = NOT_A_PREDICTION;
        mHighlightDefault = false;

        mDirtyRect.set(0, 0, mWidth, mHeight);
        drawBuffer();

        hidePreview();
    }

    /**
     * Show popup prediction preview for a specific prediction.
     *
     * @param predictionIndex The index of the prediction to show
     * prediction in current paging.
     */
    private void showPreview(int predictionIndex) {
        // The popup and its text view are created on first use and reused afterwards.
        if (mPreviewPopup == null) {
            Context c = getContext();

            mPreviewPopup = new PopupWindow(c);

            LayoutInflater l = (LayoutInflater) c.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            mPreviewText = (TextView) l.inflate(R.layout.prediction_preview, null);
            mPreviewPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mPreviewPopup.setContentView(mPreviewText);
            mPreviewPopup.setBackgroundDrawable(null);
        }

        final String prediction = mPredictions[mOffset + predictionIndex];
        mPreviewText.setText(prediction);
        // Unspecified specs let the text take its natural size, which becomes the popup size.
        mPreviewText.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));

        final int popupWidth = mPreviewText.getMeasuredWidth();
        final int popupHeight = mPreviewText.getMeasuredHeight();

        final Rect predictionRect = mPredictionRects.get(predictionIndex);
        // Centers the popup over the item, e.g. popup width 80 over a rect at left 100, width 60
        // gives x = 100 - 10 = 90.
        final int popupPreviewX = predictionRect.left -
                (popupWidth - predictionRect.width()) / 2;
        // Places the popup directly above the item, shifted down by the view's vertical position
        // in the window.
        final int popupPreviewY = predictionRect.top - popupHeight;

        int[] offsetInWindow = new int[2];
        getLocationInWindow(offsetInWindow);
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(popupPreviewX, popupPreviewY + offsetInWindow[1],
                    popupWidth, popupHeight);
        } else {
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, popupPreviewX,
                    popupPreviewY + offsetInWindow[1]);
        }
        mPreviewText.setVisibility(VISIBLE);
    }

    /**
     * Hide popup prediction preview.
     */
    private void hidePreview() {
        // Cancels a pending delayed show so a preview cannot appear after hiding.
        mHandler.removeMessages(MSG_SHOW_PREVIEW);

        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
    }

    /**
     * Takes effect on the next full layout, such as setPredictions.
     */
    public void setHighlightDefault(boolean flag) {
        mHighlightDefault = flag;
    }
}
