/*
 * Turns multi-pointer touch events into a single-pointer stream for a soft-keyboard callback, so
 * only one finger is tracked at a time. onTouchEvent keeps the tracked pointer in mDownPid. When
 * another finger lands, the tracked one gets a synthetic up, or a cancel if the callback says no
 * up is needed; the new finger then gets a synthetic down and becomes tracked. mShiftPid remembers
 * which finger pressed shift, so the callback's shift up fires when that finger lifts or the last
 * finger leaves. setSkbStateCallback must be called first: with no callback, multi-touch counts as
 * disabled and nothing is dispatched.
 */
package com.motorola.inputmethod.base;

import android.util.Log;
import android.view.MotionEvent;

public class MultiTouchEventTranslator {
    static final boolean DEBUG = false;
    static final String TAG = "MTIP";
    /**
     * -1 marks that no pointer is recorded; the code tests for >= 0 because real pointer ids are
     * non-negative.
     */
    static final int INVALID_POINTER_ID = -1;

    /**
     * Receiver of the translated stream; apart from cancel and outside events, each event it gets
     * carries a single pointer.
     */
    public static interface SkbStateCallback {
        public boolean onSingleTouchEvent(MotionEvent me);

        public boolean isMultiTouchEnabled();

        public boolean isOnShiftKey(MotionEvent me);

        public void onShiftTouchDown();

        public void onShiftTouchUp();

        public boolean isMTouchUpNeededForKey(MotionEvent me);
    }

    /**
     * Id of the pointer whose events are forwarded, or INVALID_POINTER_ID while no finger is
     * tracked.
     */
    int mDownPid = INVALID_POINTER_ID;
    /**
     * Id of the pointer that went down on the shift key; only checkShiftForTouchUp resets it.
     */
    int mShiftPid = INVALID_POINTER_ID;

    SkbStateCallback mCallback = null;
    
    /**
     * Last event logged by dumpTouchEvent during a move sequence; needDumpEvent compares new moves
     * against it.
     */
    MotionEvent mOldEvent = null;

    public MultiTouchEventTranslator() {
    }
    
    public boolean onTouchEvent(MotionEvent me) {
        boolean ret = false;
        MotionEvent newEvent = null;
        // Masking splits the action. For example, 0x0105 gives realAction ACTION_POINTER_DOWN (5)
        // and pIdx 1, while plain DOWN, MOVE and UP carry index 0. pId is the id of the indexed
        // pointer.
        final int realAction = me.getAction() & MotionEvent.ACTION_MASK;
        final int pIdx = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pId = me.getPointerId(pIdx);

        // With no callback or with multi-touch off, the event passes through unchanged and shift
        // tracking is skipped; mDownPid and mShiftPid keep their values.
        if (!isMultiTouchEnabled()) {
            /* MTouch is disabled, dispatch touch event simply. */
            return onSingleTouchEvent(me);
        }

        switch (realAction) {
            case MotionEvent.ACTION_DOWN: {
                /* Single touch down, we need to record the pointer index/Id */
                mDownPid = pId;

                /* dispatch it. */
                ret = onSingleTouchEvent(me);

                // Runs after dispatch, so the callback has handled the down before it is asked
                // whether the point lies on shift.
                checkShiftForTouchDown(me, pId);
            }
                break;
            // Moves of fingers other than the tracked one are dropped, and the forwarded move
            // carries only the tracked pointer's coordinates.
            case MotionEvent.ACTION_MOVE: {
                /*
                 * Single move, we only handle the move event from pointer
                 * down before
                 */
                if (mDownPid >= 0) {
                    int idx = me.findPointerIndex(mDownPid);
                    if (idx >= 0) {
                        /* find the original down pointer */
                        newEvent = obtain(me, MotionEvent.ACTION_MOVE, idx);

                        if (null != newEvent) {
                            ret = onSingleTouchEvent(newEvent);
                        }
                    }
                }

            }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                /*
                 * A pointer other than the tracked one went up: only check
                 * whether it releases the shift key, nothing is dispatched.
                 * Otherwise handle it like a single touch up.
                 */
                if (pId != mDownPid) {
                    checkShiftForTouchUp(me, pId, false);
                    return ret;
                }
            // Reached directly or by fall-through from ACTION_POINTER_UP of the tracked pointer.
            // Afterwards mDownPid is reset, so moves of fingers still down are ignored until a new
            // down arrives.
            case MotionEvent.ACTION_UP: {
                /* Single touch up out of a multitouch filter */
                if (mDownPid >= 0) {
                    int idx = me.findPointerIndex(mDownPid);
                    if (idx >= 0) {
                        /* Fake an action up with the down pointer id */
                        newEvent = obtain(me, MotionEvent.ACTION_UP, idx);
                        if (null != newEvent) {
                            /* Dispatch this restored single action up */
                            ret = onSingleTouchEvent(newEvent);

                            // On a real up the last finger has left, so shift is released
                            // whichever pointer pressed it. On a pointer up, shift is released
                            // only if the tracked finger was the one on shift.
                            if (realAction == MotionEvent.ACTION_UP) {
                                /* Real touch up, check if lift up from shift */
                                checkShiftForTouchUp(newEvent,
                                        mDownPid, true);
                            }
                            else {
                                /*
                                 * ACTION_POINTER_UP, no need to force check
                                 * shift lift up
                                 */
                                checkShiftForTouchUp(newEvent,
                                        mDownPid, false);
                            }
                        }

                        /* Reset the down pointer id */
                        mDownPid = INVALID_POINTER_ID;

                    }
                }
            }
                break;
            // The event is dispatched as it is, all pointers included, and mShiftPid is not reset
            // here.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                /*
                 * We don't care what they are, just reset the down pointer id
                 * and dispatch it
                 */
                mDownPid = INVALID_POINTER_ID;

                ret = onSingleTouchEvent(me);
            }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                /* Up pervious pointer with keeping it's orignal action */
                if (mDownPid >= 0) {
                    // Example: finger A (id 0) holds a key and finger B (id 1) lands. A is sent an
                    // up at its current position, or a cancel if isMTouchUpNeededForKey returns
                    // false; then B is sent a down and becomes tracked.
                    int idx = me.findPointerIndex(mDownPid);
                    if (idx >= 0) {
                        newEvent = obtain(me, MotionEvent.ACTION_UP, idx);

                        if (null != newEvent) {
                            if (isMTouchUpNeededForKey(newEvent)) {
                                ret = onSingleTouchEvent(newEvent);
                            }
                            else {
                                /* Cancel the restored action up */
                                newEvent.setAction(MotionEvent.ACTION_CANCEL);

                                /*
                                 * Dispatch it as an action cancel to IME
                                 * surface.
                                 */
                                ret = onSingleTouchEvent(newEvent);
                            }
                        }
                    }
                }

                /*
                 * Down the new one, such as onSingleTouchDown() equals ACTION
                 * DOWN
                 */
                if (pIdx >= 0) {
                    // ret ends up as the result of this down, overwriting the result of the
                    // previous pointer's up or cancel.
                    newEvent = this.obtain(me,
                            MotionEvent.ACTION_DOWN,
                            pIdx);
                    if (null != newEvent) {
                        ret = onSingleTouchEvent(newEvent);

                        checkShiftForTouchDown(newEvent, pId);
                    }
                }

                // Set even when no synthetic event was built, so the new finger becomes tracked
                // either way.
                mDownPid = pId;
                break;

            default:
                break;
        }

        return ret;
    }

    /**
     * Builds a new one-pointer event from pointer pidx, keeping the original down time, event time
     * and meta state; other pointers and the original pointer id are not carried over.
     */
    MotionEvent obtain(MotionEvent me, int action, int pidx) {
        return MotionEvent.obtain(me.getDownTime(), me.getEventTime(),
                action, me.getX(pidx), me.getY(pidx), me.getMetaState());
    }

    /**
     * Records which pointer pressed shift, so a later up can be matched against it.
     */
    void checkShiftForTouchDown(MotionEvent me, int id) {
        if (isOnShiftKey(me)) {
            /* A touch down on shift key, call shift down */
            onShiftTouchDown();
            mShiftPid = id;
        }
    }

    /**
     * Example: shift is held by pointer 0 and pointer 1 lifts with bForced false; the ids differ,
     * so no shift up is sent. With bForced true, shift is released whatever mShiftPid holds.
     */
    void checkShiftForTouchUp(MotionEvent me, int id, boolean bForced) {
        if (mShiftPid == id || bForced) {
            /* Call shift up for the real ACTION_UP or the pointer down before */
            onShiftTouchUp();
            mShiftPid = INVALID_POINTER_ID;
        }
    }

    public void setSkbStateCallback(SkbStateCallback callback) {
        mCallback = callback;
    }

    public SkbStateCallback getSkbStateCallback() {
        return mCallback;
    }

    /**
     * Returns false when no callback is set.
     */
    boolean onSingleTouchEvent(MotionEvent me) {
        return (null != mCallback) ? mCallback.onSingleTouchEvent(me) : false;
    }

    boolean isMultiTouchEnabled() {
        return (null != mCallback) ? mCallback.isMultiTouchEnabled() : false;
    }

    boolean isOnShiftKey(MotionEvent me) {
        return (null != mCallback) ? mCallback.isOnShiftKey(me) : false;
    }

    void onShiftTouchDown() {
        if (null != mCallback) {
            mCallback.onShiftTouchDown();
        }
    }

    void onShiftTouchUp() {
        if (null != mCallback) {
            mCallback.onShiftTouchUp();
        }
    }

    /**
     * Unlike the other queries, this defaults to true when no callback is set.
     */
    boolean isMTouchUpNeededForKey(MotionEvent me){
        return (null != mCallback) ? mCallback
                .isMTouchUpNeededForKey(me) : true;
    }

    /**
     * Decides whether an event is worth logging. Logged are any non-move, the first move, a move
     * whose pointer count or any pointer id differs from the reference, and a move where any
     * pointer shifted more than kBase (2) on either axis. Example: with reference x=10, x=11.5 is
     * skipped and x=12.5 is logged. The reference only advances when an event is logged, so slow
     * drift gets logged once it exceeds 2 from the last logged event.
     */
    boolean needDumpEvent(MotionEvent me) {
        boolean ret = false;

        if (null == mOldEvent) {
            if (me.getAction() == MotionEvent.ACTION_MOVE) {
                mOldEvent = me;
            }
            ret = true;
        } else {
            // A non-move clears the reference, so the next move is logged as if it were the first.
            if (me.getAction() != MotionEvent.ACTION_MOVE) {
                mOldEvent = null;
                ret = true;
            } else if (mOldEvent.getPointerCount() != me.getPointerCount()) {
                mOldEvent = me;

                ret = true;
            } else {
                ret = false;

                final float kBase = 2;

                for (int i = 0; i < me.getPointerCount(); i++) {
                    if (me.getPointerId(i) != mOldEvent.getPointerId(i)) {
                        ret = true;
                        break;
                    } else if (me.getX(i) > (mOldEvent.getX(i) + kBase) ||
                            me.getX(i) < (mOldEvent.getX(i) - kBase) ||
                            me.getY(i) > (mOldEvent.getY(i) + kBase) ||
                            me.getY(i) < (mOldEvent.getY(i) - kBase)) {
                        ret = true;
                        break;
                    }
                }

                if (ret) {
                    mOldEvent = me;
                }
            }
        }
        return ret;

    }

    /**
     * Logs the action in hex, the pointer count, and each pointer's index, id and coordinates, but
     * only for events that needDumpEvent lets through.
     */
    void dumpTouchEvent(MotionEvent me) {
        if (!needDumpEvent(me)) {
            return;
        }

        Log.d(TAG, "----------------------------------------------");

        Log.d(TAG, "Action = 0X" + Integer.toHexString(me.getAction())
                + " , PointerCount = " + me.getPointerCount());
        for (int i = 0; i < me.getPointerCount(); i++) {
            int pid = me.getPointerId(i);
            Log.d(TAG, "\tindex = " + i + " , pid = " + pid
                    + ", X = " + me.getX(i) + ", Y = " + me.getY(i));
        }
    }
}
