/*
 * Draws the keys of the current Keyboard and turns touches into listener calls. onTouchEvent maps
 * each event to a key index through getKeyIndices and tracks the key the touch began on and the
 * key now under the finger. It posts repeat or long-press messages to mHandler, and on up or
 * cancel releaseKey sends the key, calls onRelease and clears the pressed state. Every event
 * passes through the gesture detector first, and a fling it turns into a swipe ends the touch
 * without sending a key. setKeyboard must be called before anything is drawn or touched, since
 * both read its key array.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A view that draws a {@link Keyboard} and turns touches on its keys into key presses for an
 * {@link OnKeyboardActionListener}: a press on down, the key on up, repeats while a repeatable
 * key is held, a long press through {@link #onLongPress}, and swipes for flings.
 */
public class KeyboardBaseView extends View {

    /**
     * Listener for the keys and swipes of the keyboard view.
     */
    public interface OnKeyboardActionListener {
        /** Called when a key is pressed down, before onKey. */
        void onPress(int primaryCode);

        /** Called when a key is released, after onKey. */
        void onRelease(int primaryCode);

        /**
         * Sends a key.
         *
         * @param primaryCode the key's code
         * @param keyCodes the key's codes; the first is primaryCode
         */
        void onKey(int primaryCode, int[] keyCodes);

        /** Sends the output text of a key. */
        void onText(CharSequence text);

        void swipeLeft();

        void swipeRight();

        void swipeDown();

        void swipeUp();
    }

    /**
     * Index meaning no key; the key-index fields and getKeyIndices use it.
     */
    private static final int NOT_A_KEY = -1;

    private static final int MSG_REPEAT = 1;
    private static final int MSG_LONGPRESS = 2;

    /**
     * A repeatable key sends once on down, repeats for the first time 400 ms later, and then every
     * 50 ms.
     */
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;
    /**
     * The system long-press timeout, read once when the class loads.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    /** Fling speed, in dp a second, above which a fling is a swipe. */
    private static final int SWIPE_VELOCITY_DP = 500;

    private Keyboard mKeyboard;

    /** The keys of the keyboard, in its order. */
    protected Keyboard.Key[] mKeys;

    private OnKeyboardActionListener mKeyboardActionListener;

    private Drawable mKeyBackground;
    private float mKeyTextSize;
    private float mLabelTextSize;
    private int mKeyTextColor;
    private int mFunctionKeyTextColor;
    private int mShadowColor;
    private float mShadowRadius;
    /**
     * Added to the touch y before hit testing, which shifts where a touch lands relative to the
     * drawn keys.
     */
    private int mVerticalCorrection;

    private boolean mPreviewEnabled = true;
    private PopupWindow mPreviewPopup;
    private TextView mPreviewText;
    private int mPreviewOffset;
    private int mPreviewHeight;

    private Paint mPaint;
    /**
     * The key background's padding, used to centre labels inside the padded area.
     */
    private Rect mPadding = new Rect();

    /** The key under the finger, and the key the down landed on. */
    private int mCurrentKey = NOT_A_KEY;
    private int mDownKey = NOT_A_KEY;
    /** Set when the coming up must not send its key: a long press took it, or it was aborted. */
    private boolean mAbortKey;
    /** Set once a repeatable key has sent itself, so the up does not send it again. */
    private boolean mRepeated;

    private GestureDetector mGestureDetector;
    private float mSwipeThreshold;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REPEAT:
                    // A repeat fires only while the finger is still on the key it went down on,
                    // and then posts the next repeat.
                    if (mCurrentKey != NOT_A_KEY && mCurrentKey == mDownKey) {
                        sendKey(mKeys[mCurrentKey]);
                        sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_INTERVAL);
                    }
                    break;
                case MSG_LONGPRESS:
                    // If the subclass takes the long press, the coming up sends nothing and the
                    // preview is hidden.
                    if (mCurrentKey != NOT_A_KEY && onLongPress(mKeys[mCurrentKey])) {
                        mAbortKey = true;
                        dismissPreview();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public KeyboardBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardBaseView,
                defStyle, R.style.KeyboardBaseView);
        mKeyBackground = a.getDrawable(R.styleable.KeyboardBaseView_keyBackground);
        mKeyTextSize = a.getDimension(R.styleable.KeyboardBaseView_keyTextSize, 18);
        mLabelTextSize = a.getDimension(R.styleable.KeyboardBaseView_labelTextSize, 14);
        mKeyTextColor = a.getColor(R.styleable.KeyboardBaseView_keyTextColor, 0xFF000000);
        mFunctionKeyTextColor = a.getColor(R.styleable.KeyboardBaseView_functionKeyTextColor,
                mKeyTextColor);
        int previewLayout = a.getResourceId(R.styleable.KeyboardBaseView_keyPreviewLayout, 0);
        mPreviewOffset = a.getDimensionPixelOffset(R.styleable.KeyboardBaseView_keyPreviewOffset,
                0);
        mPreviewHeight = a.getDimensionPixelSize(R.styleable.KeyboardBaseView_keyPreviewHeight,
                80);
        mVerticalCorrection = a.getDimensionPixelOffset(
                R.styleable.KeyboardBaseView_verticalCorrection, 0);
        mShadowColor = a.getColor(R.styleable.KeyboardBaseView_shadowColor, 0);
        mShadowRadius = a.getFloat(R.styleable.KeyboardBaseView_shadowRadius, 0f);
        a.recycle();

        // Without a preview layout there is no popup, so previews stay off; setPreviewEnabled
        // cannot turn them on later.
        if (previewLayout != 0) {
            mPreviewText = (TextView) LayoutInflater.from(context).inflate(previewLayout, null);
            mPreviewPopup = new PopupWindow(mPreviewText);
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setBackgroundDrawable(null);
        } else {
            mPreviewEnabled = false;
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mKeyBackground != null) {
            // The padding is read once, so replacing the background drawable's padding afterwards
            // is not seen.
            mKeyBackground.getPadding(mPadding);
        }

        // The threshold in pixels per second: at density 2 it is 1000.
        mSwipeThreshold = SWIPE_VELOCITY_DP * getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        // The first event can be null, in which case no swipe is reported.
                        return e1 != null && onSwipe(e2.getX() - e1.getX(),
                                e2.getY() - e1.getY(), velocityX, velocityY);
                    }
                });
        // The detector's long press is off because the view times long presses itself through
        // MSG_LONGPRESS.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    public OnKeyboardActionListener getOnKeyboardActionListener() {
        return mKeyboardActionListener;
    }

    /**
     * Shows a keyboard; a key held on the previous one is dropped.
     */
    public void setKeyboard(Keyboard keyboard) {
        // Timers are cleared and the indices reset, so a pending message cannot act on the new
        // keyboard with an old key index.
        removeMessages();
        dismissPreview();
        mKeyboard = keyboard;
        List<Keyboard.Key> keys = keyboard.getKeys();
        // The array is a snapshot: keys added to the keyboard's list later are not seen until
        // setKeyboard runs again.
        mKeys = keys.toArray(new Keyboard.Key[keys.size()]);
        mCurrentKey = NOT_A_KEY;
        mDownKey = NOT_A_KEY;
        // A relayout is requested because the new keyboard may need a different size.
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Sets the keyboard's shift state and redraws it if it changed.
     *
     * @return true if the state changed
     */
    public boolean setShifted(boolean shifted) {
        if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
            invalidate();
            return true;
        }
        return false;
    }

    public boolean isShifted() {
        return mKeyboard != null && mKeyboard.isShifted();
    }

    /** Turns the popup showing the pressed key above it on or off. */
    public void setPreviewEnabled(boolean previewEnabled) {
        // Enabling requires the popup built from a preview layout.
        mPreviewEnabled = previewEnabled && mPreviewPopup != null;
        if (!mPreviewEnabled) {
            dismissPreview();
        }
    }

    /** Returns the x offset of the keys in the view. */
    public int getOffset() {
        return getPaddingLeft();
    }

    /** Makes the coming up of the current touch send no key. */
    public void abortKeyup() {
        // Lasts only until the next down, which resets the flag.
        mAbortKey = true;
    }

    /**
     * Shows the key at index pressed or unpressed.
     */
    public void invalidateUnpressedKey(int index, boolean pressed) {
        // Out-of-range indices, including -1, are ignored, so callers may pass either key-index
        // field as it stands.
        if (mKeys != null && index >= 0 && index < mKeys.length) {
            mKeys[index].pressed = pressed;
            invalidateKey(index);
        }
    }

    /**
     * Returns the index of the key at a point in keyboard coordinates, or -1 between keys.
     *
     * @param allKeys if not null, takes the codes of that key
     */
    public int getKeyIndices(int x, int y, int[] allKeys) {
        if (mKeys == null) {
            return NOT_A_KEY;
        }
        for (int i = 0; i < mKeys.length; i++) {
            // The first key in order that contains the point wins. Zero-width keys are never hit,
            // and edge keys also take points beyond their edge.
            if (mKeys[i].width > 0 && mKeys[i].isInside(x, y)) {
                if (allKeys != null) {
                    // Copies as many codes as fit in allKeys.
                    System.arraycopy(mKeys[i].codes, 0, allKeys, 0,
                            Math.min(allKeys.length, mKeys[i].codes.length));
                }
                return i;
            }
        }
        return NOT_A_KEY;
    }

    /**
     * Called when a key is held. A key with a number sends the number's character.
     *
     * @return true if the long press took the key, so that the up sends nothing
     */
    protected boolean onLongPress(Keyboard.Key key) {
        if (key.indexCode != 0 && mKeyboardActionListener != null) {
            // Sends the character of the number's first digit: indexCode 2 sends '2' (50), and 10
            // sends '1'.
            int code = String.valueOf(key.indexCode).codePointAt(0);
            mKeyboardActionListener.onKey(code, new int[] { code });
            return true;
        }
        return false;
    }

    /** Drops the pressed key, its timers and its preview, as the keyboard goes away. */
    public void closing() {
        removeMessages();
        dismissPreview();
        if (mCurrentKey != NOT_A_KEY && mKeys != null) {
            invalidateUnpressedKey(mCurrentKey, false);
        }
        mCurrentKey = NOT_A_KEY;
        mDownKey = NOT_A_KEY;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a keyboard, the view is only as large as its padding.
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(),
                    getPaddingTop() + getPaddingBottom());
            return;
        }
        int width = mKeyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
        // Under EXACTLY or AT_MOST the width is capped at the size offered, while the height is
        // always the keyboard's full height.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        setMeasuredDimension(width,
                mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeys == null) {
            return;
        }
        boolean shifted = isShifted();
        // The same shadow applies to every label.
        mPaint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
        for (Keyboard.Key key : mKeys) {
            if (key.width <= 0) {
                continue;
            }
            // Key positions are in keyboard coordinates, so the padding offsets them into view
            // coordinates.
            int left = getOffset() + key.x;
            int top = getPaddingTop() + key.y;
            if (mKeyBackground != null) {
                mKeyBackground.setState(key.getCurrentDrawableState());
                mKeyBackground.setBounds(left, top, left + key.width, top + key.height);
                mKeyBackground.draw(canvas);
            }
            if (key.label != null) {
                String label = key.label.toString();
                // Shifting upper-cases labels of one or two characters and leaves longer labels as
                // they are.
                if (shifted && label.length() < 3) {
                    label = label.toUpperCase();
                }
                // A multi-character label on a single-code key is drawn in the smaller bold label
                // size. A multi-code key with a long label keeps the key size.
                if (label.length() > 1 && key.codes.length < 2) {
                    mPaint.setTextSize(mLabelTextSize);
                    mPaint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    mPaint.setTextSize(mKeyTextSize);
                    mPaint.setTypeface(Typeface.DEFAULT);
                }
                // Keys with a negative primary code are drawn in the function-key colour.
                mPaint.setColor(key.codes[0] < 0 ? mFunctionKeyTextColor : mKeyTextColor);
                // Centres the text in the key less its background padding. For example, a key with
                // top 0 and height 100 and padding 10 top and 6 bottom centres at 52.
                float baseline = top + (key.height + mPadding.top - mPadding.bottom) / 2f
                        - (mPaint.descent() + mPaint.ascent()) / 2f;
                canvas.drawText(label,
                        left + (key.width + mPadding.left - mPadding.right) / 2f,
                        baseline, mPaint);
            } else if (key.icon != null) {
                int iconWidth = key.icon.getIntrinsicWidth();
                int iconHeight = key.icon.getIntrinsicHeight();
                int iconLeft = left + (key.width - iconWidth) / 2;
                int iconTop = top + (key.height - iconHeight) / 2;
                key.icon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
                key.icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mKeys == null) {
            return true;
        }
        // A fling the detector accepts as a swipe ends the touch without sending a key.
        if (mGestureDetector.onTouchEvent(me)) {
            releaseKey(false);
            return true;
        }
        // Converts to keyboard coordinates to match Key.x and Key.y, with the vertical correction
        // applied.
        int x = (int) me.getX() - getOffset();
        int y = (int) me.getY() + mVerticalCorrection - getPaddingTop();
        int keyIndex = getKeyIndices(x, y, null);

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts with a clear abort flag and no repeat.
                mAbortKey = false;
                mRepeated = false;
                mDownKey = keyIndex;
                mCurrentKey = keyIndex;
                if (keyIndex != NOT_A_KEY) {
                    Keyboard.Key key = mKeys[keyIndex];
                    if (mKeyboardActionListener != null) {
                        mKeyboardActionListener.onPress(key.codes[0]);
                    }
                    invalidateUnpressedKey(keyIndex, true);
                    showPreview(keyIndex);
                    // Repeatable keys send on down and then repeat, with no long press. Other keys
                    // wait for the long-press timer.
                    if (key.repeatable) {
                        sendKey(key);
                        mRepeated = true;
                        mHandler.sendEmptyMessageDelayed(MSG_REPEAT, REPEAT_START_DELAY);
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_LONGPRESS, LONGPRESS_TIMEOUT);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding onto another key cancels the timers and moves the pressed state and the
                // preview to it. The new key gets its own long-press timer, but repeating never
                // restarts because MSG_REPEAT fires only on the down key.
                if (keyIndex != mCurrentKey) {
                    removeMessages();
                    invalidateUnpressedKey(mCurrentKey, false);
                    mCurrentKey = keyIndex;
                    if (keyIndex != NOT_A_KEY) {
                        invalidateUnpressedKey(keyIndex, true);
                        showPreview(keyIndex);
                        if (!mKeys[keyIndex].repeatable) {
                            mHandler.sendEmptyMessageDelayed(MSG_LONGPRESS, LONGPRESS_TIMEOUT);
                        }
                    } else {
                        dismissPreview();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // When the finger lifts over a different key, that key becomes current and is the
                // one sent.
                if (keyIndex != mCurrentKey) {
                    invalidateUnpressedKey(mCurrentKey, false);
                    mCurrentKey = keyIndex;
                }
                // The key is sent unless a long press or abortKeyup took it, or a repeatable key
                // already sent itself on down.
                releaseKey(!mAbortKey && !mRepeated);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel sends nothing but still calls onRelease.
                releaseKey(false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends the touch: sends the key under the finger if send, calls onRelease for it (or for
     * the key of the down if the finger left every key) and unpresses them.
     */
    private void releaseKey(boolean send) {
        removeMessages();
        dismissPreview();
        // onRelease falls back to the down key when the finger is off every key. For example, a
        // touch that goes down on A and lifts between keys sends nothing and calls onRelease for
        // A's code.
        int keyIndex = (mCurrentKey != NOT_A_KEY) ? mCurrentKey : mDownKey;
        if (keyIndex != NOT_A_KEY) {
            if (send && mCurrentKey != NOT_A_KEY) {
                sendKey(mKeys[mCurrentKey]);
            }
            if (mKeyboardActionListener != null) {
                mKeyboardActionListener.onRelease(mKeys[keyIndex].codes[0]);
            }
        }
        // Both keys are unpressed, and a -1 index is ignored.
        invalidateUnpressedKey(mDownKey, false);
        invalidateUnpressedKey(mCurrentKey, false);
        mCurrentKey = NOT_A_KEY;
        mDownKey = NOT_A_KEY;
    }

    /** Sends a key's output text, or its codes. */
    private void sendKey(Keyboard.Key key) {
        if (mKeyboardActionListener == null) {
            return;
        }
        // Output text takes precedence over the codes.
        if (key.text != null) {
            mKeyboardActionListener.onText(key.text);
        } else {
            mKeyboardActionListener.onKey(key.codes[0], key.codes);
        }
    }

    /**
     * Turns a fast, mostly straight fling into a swipe.
     *
     * @return true if it was a swipe
     */
    private boolean onSwipe(float dx, float dy, float velocityX, float velocityY) {
        if (mKeyboardActionListener == null) {
            return false;
        }
        // A horizontal swipe needs enough horizontal speed and vertical travel under half the
        // horizontal travel. For example, dx 200 and dy 80 gives 80 < 100, a right swipe.
        // Horizontal swipes are checked before vertical ones.
        if (Math.abs(velocityX) > mSwipeThreshold && Math.abs(dy) < Math.abs(dx) / 2) {
            if (dx > 0) {
                mKeyboardActionListener.swipeRight();
            } else {
                mKeyboardActionListener.swipeLeft();
            }
            return true;
        }
        if (Math.abs(velocityY) > mSwipeThreshold && Math.abs(dx) < Math.abs(dy) / 2) {
            if (dy > 0) {
                mKeyboardActionListener.swipeDown();
            } else {
                mKeyboardActionListener.swipeUp();
            }
            return true;
        }
        return false;
    }

    private void invalidateKey(int index) {
        Keyboard.Key key = mKeys[index];
        int left = getOffset() + key.x;
        int top = getPaddingTop() + key.y;
        // Only the key's rectangle is redrawn.
        invalidate(left, top, left + key.width, top + key.height);
    }

    /** Shows the key's label or icon in the preview popup above it. */
    private void showPreview(int keyIndex) {
        // Without a window token the view is not attached, so no preview is shown.
        if (!mPreviewEnabled || getWindowToken() == null) {
            return;
        }
        Keyboard.Key key = mKeys[keyIndex];
        if (key.label != null) {
            mPreviewText.setCompoundDrawables(null, null, null, null);
            mPreviewText.setText(key.label);
            // Multi-character labels use the label size, and single characters use twice the key
            // text size.
            mPreviewText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    key.label.length() > 1 ? mLabelTextSize : mKeyTextSize * 2);
        } else {
            mPreviewText.setText(null);
            mPreviewText.setCompoundDrawables(null, key.icon, null, null);
        }
        mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The preview is at least as wide as the key, and its height is always the configured
        // preview height.
        int width = Math.max(mPreviewText.getMeasuredWidth(), key.width);
        int height = mPreviewHeight;
        int[] location = new int[2];
        getLocationInWindow(location);
        // The preview is centred over the key, with its bottom at the key's top moved by the
        // preview offset. For example, a key of width 80 under a preview of width 120 shifts the
        // preview 20 pixels left of the key.
        int popupX = location[0] + getOffset() + key.x - (width - key.width) / 2;
        int popupY = location[1] + getPaddingTop() + key.y - height + mPreviewOffset;
        // A preview that is already showing is moved and resized rather than shown again.
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(popupX, popupY, width, height);
        } else {
            mPreviewPopup.setWidth(width);
            mPreviewPopup.setHeight(height);
            mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, popupX, popupY);
        }
    }

    private void dismissPreview() {
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
    }

    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
    }
}
