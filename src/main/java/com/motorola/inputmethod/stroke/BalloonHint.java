/*
 * Shows a non-touchable popup over a parent view that previews a key as an icon, a single label,
 * or a letter key's number and letters with one of them highlighted. A caller first picks the
 * content with one of the setBalloonConfig methods, which fill fields of the inner BalloonView and
 * size the popup through setSize, and then calls delayedShow or delayedUpdate. Both store the
 * target in the pending fields and post mShowTimer on the main-looper handler, or run it at once.
 * delayedDismiss cancels any pending show and posts or runs mDismissTimer, and mDismissPending
 * records whether that dismissal is still waiting.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A small popup window above a key that shows the key's icon, its label, or, for a letter key,
 * its number and letters with the highlighted one in the highlight size and colour. Show,
 * update and dismiss run after a delay, or at once for a delay of 0.
 */
public class BalloonHint extends PopupWindow {

    /** The view the balloon is placed in; locations are relative to it. */
    private View mParent;

    /** MeasureSpec mode for the balloon size: EXACTLY keeps the size asked for. */
    private int mMeasureSpecMode;

    /**
     * Holds everything the balloon draws: the setBalloonConfig methods write its fields directly,
     * and setSize invalidates it so the next draw uses them.
     */
    private BalloonView mBalloonView;

    /**
     * Padding on each side that setSize adds around the content size, only when the measure mode
     * is not EXACTLY.
     */
    private int mXMargin;
    private int mYMargin;

    /**
     * Bound to the main looper, so both timers run there whichever thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** Set while a delayed dismiss waits; a new show must dismiss first. */
    private boolean mDismissPending;

    /**
     * Clears the flag before dismissing, so needForceDismiss reports false once the dismissal has
     * run.
     */
    private final Runnable mDismissTimer = new Runnable() {
        public void run() {
            mDismissPending = false;
            dismiss();
        }
    };

    /**
     * Location, size and kind of the next show or update. schedule writes them and mShowTimer
     * reads them when it runs, so a later schedule overwrites an earlier one that has not run yet.
     */
    private int[] mPendingLocation = new int[2];
    private int mPendingWidth;
    private int mPendingHeight;
    private boolean mPendingUpdate;

    private final Runnable mShowTimer = new Runnable() {
        public void run() {
            // Without a window token the parent is not attached, so the request is dropped and is
            // not retried.
            if (mParent.getWindowToken() == null) {
                return;
            }
            int[] parentLocation = new int[2];
            mParent.getLocationInWindow(parentLocation);
            // The pending location is relative to the parent, and adding the parent's window
            // location gives the window coordinates that LEFT|TOP placement expects. For example,
            // a parent at (0, 900) and a pending (40, -60) give (40, 840).
            int x = parentLocation[0] + mPendingLocation[0];
            int y = parentLocation[1] + mPendingLocation[1];
            // An update needs a showing popup. A delayedUpdate that arrives while the balloon is
            // hidden falls back to showAtLocation, which uses the popup's current width and height
            // rather than the pending ones.
            if (mPendingUpdate && isShowing()) {
                update(x, y, mPendingWidth, mPendingHeight);
            } else {
                showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, x, y);
            }
        }
    };

    /**
     * @param context the context for the balloon's view and dimensions
     * @param parent the view the balloon is shown over
     * @param measureSpecMode MeasureSpec.EXACTLY to keep the sizes asked for, otherwise the
     *        balloon grows to fit its content
     */
    public BalloonHint(Context context, View parent, int measureSpecMode) {
        super(context);
        mParent = parent;
        mMeasureSpecMode = measureSpecMode;
        mXMargin = (int) context.getResources().getDimension(R.dimen.balloon_x_margin);
        mYMargin = (int) context.getResources().getDimension(R.dimen.balloon_y_margin);
        mBalloonView = new BalloonView(context);
        setContentView(mBalloonView);
        // Touches pass through to the keyboard underneath. With a null background, the
        // BalloonView's own drawable is the only one drawn. Disabling clipping lets the window
        // extend past the screen edge above the top row.
        setTouchable(false);
        setBackgroundDrawable(null);
        setClippingEnabled(false);
    }

    public void setBalloonBackground(Drawable drawable) {
        mBalloonView.setBackgroundDrawable(drawable);
    }

    /** Sets whether the balloon shows a letter key's number and letters. */
    public void setEnglishLetterFlag(boolean englishLetter) {
        mBalloonView.mEnglishLetter = englishLetter;
    }

    /** Shows an icon. */
    public void setBalloonConfig(Drawable icon, int desiredWidth, int desiredHeight) {
        mBalloonView.mIcon = icon;
        mBalloonView.mLabel = null;
        // The content size is the icon's intrinsic size, so icon must not be null.
        setSize(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), desiredWidth,
                desiredHeight);
    }

    /** Shows a label. */
    public void setBalloonConfig(String label, float textSize, boolean textBold, int textColor,
            int desiredWidth, int desiredHeight) {
        BalloonView v = mBalloonView;
        v.mIcon = null;
        v.mLabel = label;
        v.mTextSize = textSize;
        v.mBold = textBold;
        v.mTextColor = textColor;
        // -1 sends onDraw down the plain-label path even when the English-letter flag is set.
        v.mHlIndex = -1;
        // The paint's size is set before measureText, so the measured width matches the size the
        // label is drawn in.
        v.mPaint.setTextSize(textSize);
        setSize((int) v.mPaint.measureText(label), (int) textSize, desiredWidth, desiredHeight);
    }

    /**
     * Shows a letter key: its number on top, its letters below, and the letter (or number) at
     * hlIndex highlighted. Index 0 is the number, 1 to 3 the letters left to right, 4 the
     * letter below for four-letter keys.
     */
    public void setBalloonConfig(String label, int numberCode, float textSize, boolean textBold,
            int textColor, int hlIndex, float hlTextSize, boolean hlBold, int hlColor,
            int desiredWidth, int desiredHeight) {
        BalloonView v = mBalloonView;
        v.mIcon = null;
        v.mLabel = label;
        v.mNumberCode = numberCode;
        v.mTextSize = textSize;
        v.mBold = textBold;
        v.mTextColor = textColor;
        v.mHlIndex = hlIndex;
        v.mHlTextSize = hlTextSize;
        v.mHlBold = hlBold;
        v.mHlColor = hlColor;
        // The cell is the larger of the two text sizes, and three cells each way fit the 3×3 grid
        // that drawLetters uses. For example, textSize 20 and hlTextSize 30 give 90×90 before
        // margins.
        float cell = Math.max(textSize, hlTextSize);
        setSize((int) (cell * 3), (int) (cell * 3), desiredWidth, desiredHeight);
    }

    private void setSize(int contentWidth, int contentHeight, int desiredWidth,
            int desiredHeight) {
        int width = desiredWidth;
        int height = desiredHeight;
        // In EXACTLY mode the desired size is kept even if the content is larger. Otherwise the
        // balloon grows to fit: a desired width of 60, a content width of 50 and an x margin of 8
        // give max(60, 66) = 66.
        if (mMeasureSpecMode != View.MeasureSpec.EXACTLY) {
            width = Math.max(width, contentWidth + 2 * mXMargin);
            height = Math.max(height, contentHeight + 2 * mYMargin);
        }
        setWidth(width);
        setHeight(height);
        mBalloonView.invalidate();
    }

    /** Shows the balloon at a location in the parent after delay milliseconds. */
    public void delayedShow(long delay, int[] locationInParent) {
        mPendingUpdate = false;
        // Reuses the popup's current size from setSize, which showAtLocation applies.
        schedule(delay, locationInParent, getWidth(), getHeight());
    }

    /** Moves and resizes the showing balloon after delay milliseconds. */
    public void delayedUpdate(long delay, int[] locationInParent, int width, int height) {
        mPendingUpdate = true;
        schedule(delay, locationInParent, width, height);
    }

    private void schedule(long delay, int[] locationInParent, int width, int height) {
        // Dropping any earlier pending show first means repeated calls within the delay collapse
        // into the last one.
        mHandler.removeCallbacks(mShowTimer);
        // The values are copied, so the caller may reuse its array right away.
        mPendingLocation[0] = locationInParent[0];
        mPendingLocation[1] = locationInParent[1];
        mPendingWidth = width;
        mPendingHeight = height;
        if (delay <= 0) {
            // A delay of zero or less shows at once on the calling thread instead of posting.
            mShowTimer.run();
        } else {
            mHandler.postDelayed(mShowTimer, delay);
        }
    }

    /** Dismisses the balloon after delay milliseconds; a pending show is dropped. */
    public void delayedDismiss(long delay) {
        // Dropping the pending show keeps it from appearing after the dismissal, and replacing an
        // earlier dismiss timer restarts the delay.
        mHandler.removeCallbacks(mShowTimer);
        mHandler.removeCallbacks(mDismissTimer);
        if (delay <= 0) {
            mDismissTimer.run();
        } else {
            // The flag is set only on the delayed path. The immediate path runs the timer, which
            // leaves it false.
            mDismissPending = true;
            mHandler.postDelayed(mDismissTimer, delay);
        }
    }

    /** Whether a delayed dismiss is still waiting, so the balloon must go before it shows. */
    public boolean needForceDismiss() {
        return mDismissPending;
    }

    /**
     * The balloon's content.
     */
    private class BalloonView extends View {
        /**
         * A single paint is shared by every draw. drawText sets the size, typeface and colour on
         * each call, so nothing carries over between parts.
         */
        Paint mPaint = new Paint();
        Drawable mIcon;
        String mLabel;
        int mNumberCode;
        float mTextSize;
        boolean mBold;
        int mTextColor;
        boolean mEnglishLetter;
        /**
         * -1 means no highlight. The grid layout is used only when mEnglishLetter is set and this
         * index is 0 or more.
         */
        int mHlIndex = -1;
        float mHlTextSize;
        boolean mHlBold;
        int mHlColor;

        BalloonView(Context context) {
            super(context);
            mPaint.setAntiAlias(true);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The icon takes precedence. Each config method nulls the other content field, so only
            // one of them is normally set.
            if (mIcon != null) {
                int left = (width - mIcon.getIntrinsicWidth()) / 2;
                int top = (height - mIcon.getIntrinsicHeight()) / 2;
                mIcon.setBounds(left, top, left + mIcon.getIntrinsicWidth(),
                        top + mIcon.getIntrinsicHeight());
                mIcon.draw(canvas);
            } else if (mLabel != null) {
                if (mEnglishLetter && mHlIndex >= 0) {
                    drawLetters(canvas, width, height);
                } else {
                    drawText(canvas, mLabel, width / 2f, height / 2f, false);
                }
            }
        }

        /**
         * Draws the number at index 0 (top), the letters at 1 to 3 (middle row) and, for four
         * letters, the third one at 4 (bottom).
         */
        private void drawLetters(Canvas canvas, int width, int height) {
            // Slots are indexed as hlIndex counts them, and null slots are left undrawn.
            String[] parts = new String[5];
            parts[0] = String.valueOf(mNumberCode);
            parts[1] = mLabel.substring(0, 1);
            parts[2] = mLabel.length() > 1 ? mLabel.substring(1, 2) : null;
            // "ABC" puts A, B and C in the middle row. "PQRS" puts P, Q and S in the middle row
            // and R at index 4 below. A single letter fills only slot 1.
            if (mLabel.length() == 3) {
                parts[3] = mLabel.substring(2, 3);
            } else if (mLabel.length() >= 4) {
                parts[3] = mLabel.substring(3, 4);
                parts[4] = mLabel.substring(2, 3);
            }
            // Centres of the top, middle and bottom cells of a 3×3 grid: each third's centre lies
            // at 1/6, 1/2 or 5/6 of the size.
            float[][] centres = {
                {width / 2f, height / 6f}, {width / 6f, height / 2f}, {width / 2f, height / 2f},
                {width * 5 / 6f, height / 2f}, {width / 2f, height * 5 / 6f}
            };
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    // The highlight is matched against the slot index, so hlIndex 0 highlights the
                    // number.
                    drawText(canvas, parts[i], centres[i][0], centres[i][1], i == mHlIndex);
                }
            }
        }

        /** Draws text centred on (cx, cy); highlighted text sits on a disc of the text colour. */
        private void drawText(Canvas canvas, String text, float cx, float cy,
                boolean highlighted) {
            float size = highlighted ? mHlTextSize : mTextSize;
            if (highlighted) {
                mPaint.setColor(mTextColor);
                // The disc is drawn first, in the normal text colour, so the highlighted text sits
                // on it in the highlight colour. Its radius is 0.75 of the highlight size.
                canvas.drawCircle(cx, cy, size * 0.75f, mPaint);
            }
            mPaint.setTextSize(size);
            mPaint.setTypeface((highlighted ? mHlBold : mBold)
                    ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            mPaint.setColor(highlighted ? mHlColor : mTextColor);
            // Subtracting half of descent plus the negative ascent moves the baseline so the
            // glyphs centre on cy. For example, ascent -28 and descent 7 put the baseline at cy +
            // 10.5.
            canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
        }
    }
}
