/*
 * Feeds built MotionEvents to MultiTouchEventTranslator through send and records every callback in
 * mCalls, in order. Single-touch events are written as the action name and the column, x / 100, so
 * "down 1" is a down with x from 100 up to 200. The callback treats x below 100 as shift and
 * reports that only column 2 needs no up. Each block sends events, compares mCalls with the
 * expected order and clears it before the next block.
 */
package com.motorola.inputmethod.base;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * MultiTouchEventTranslator as a keyboard view uses it: keys are 100 px wide columns, column 0
 * is shift and column 2 needs no up, so a second pointer cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiTouchEventTranslatorTest {

    /**
     * Pointer index 1 placed in the action's index bits, so ACTION_POINTER_DOWN | SECOND means the
     * pointer at index 1 went down; an action without it means index 0.
     */
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private final List<String> mCalls = new ArrayList<String>();
    private final MultiTouchEventTranslator mTranslator = new MultiTouchEventTranslator();

    @Before
    public void setUp() {
        mTranslator.setSkbStateCallback(new MultiTouchEventTranslator.SkbStateCallback() {
            public boolean onSingleTouchEvent(MotionEvent me) {
                // Indexed by getAction(), so only actions 0 to 3 without index bits can be
                // recorded; any other action would throw and fail the test.
                String[] names = {"down", "up", "move", "cancel"};
                // The cast binds before the division: x 150.0 becomes 150, then 1.
                mCalls.add(names[me.getAction()] + " " + (int) me.getX() / 100);
                return true;
            }

            public boolean isMultiTouchEnabled() {
                return true;
            }

            public boolean isOnShiftKey(MotionEvent me) {
                return me.getX() < 100;
            }

            public void onShiftTouchDown() {
                mCalls.add("shift down");
            }

            public void onShiftTouchUp() {
                mCalls.add("shift up");
            }

            public boolean isMTouchUpNeededForKey(MotionEvent me) {
                // False only when x is at least 200 and below 300. For example, x 250 gives false,
                // so that pointer is ended with cancel instead of up.
                return me.getX() < 200 || me.getX() >= 300;
            }
        });
    }

    @Test
    public void secondPointerEndsTheFirstAsUpOrCancel() {
        // The down at 150 gives "down 1". The second pointer at 350 ends the first with "up 1" and
        // gives "down 3". The move then reports only x 360 as "move 3", so the first pointer's
        // move to 160 is not sent.
        send(MotionEvent.ACTION_DOWN, new int[] {0}, 150);
        send(MotionEvent.ACTION_POINTER_DOWN | SECOND, new int[] {0, 1}, 150, 350);
        send(MotionEvent.ACTION_MOVE, new int[] {0, 1}, 160, 360);
        assertEquals("[down 1, up 1, down 3, move 3]", mCalls.toString());
        mCalls.clear();

        // Here the first pointer is on column 2, which needs no up, so the second pointer ends it
        // as "cancel 2". The final up then gives "up 1" and "shift up" even though shift was never
        // pressed.
        send(MotionEvent.ACTION_DOWN, new int[] {0}, 250);
        send(MotionEvent.ACTION_POINTER_DOWN | SECOND, new int[] {0, 1}, 250, 150);
        // The first pointer lifting is not the tracked one any more: nothing is sent.
        send(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 250, 150);
        send(MotionEvent.ACTION_UP, new int[] {1}, 150);
        assertEquals("[down 2, cancel 2, down 1, up 1, shift up]", mCalls.toString());
        mCalls.clear();

        // A new pointer reusing the lowest id comes at index 0.
        send(MotionEvent.ACTION_DOWN, new int[] {1}, 150);
        send(MotionEvent.ACTION_POINTER_DOWN, new int[] {0, 1}, 350, 150);
        send(MotionEvent.ACTION_UP, new int[] {0}, 350);
        assertEquals("[down 1, up 1, down 3, up 3, shift up]", mCalls.toString());
    }

    @Test
    public void shiftIsReleasedWithItsOwnPointer() {
        send(MotionEvent.ACTION_DOWN, new int[] {0}, 50);
        send(MotionEvent.ACTION_POINTER_DOWN | SECOND, new int[] {0, 1}, 50, 150);
        // Together these two events give, in order, down 0, shift down, up 0 and down 1. The shift
        // pointer is reported as a down and up of its key, and shift down is signalled before the
        // second pointer is tracked.
        assertEquals("[down 0, shift down, up 0, down 1]", mCalls.toString());
        mCalls.clear();

        // Lifting the shift pointer sends only "shift up"; the tracked pointer on column 1 gets
        // nothing.
        send(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 50, 150);
        assertEquals("[shift up]", mCalls.toString());
        mCalls.clear();

        // The last pointer lifting always releases shift.
        send(MotionEvent.ACTION_UP, new int[] {1}, 150);
        // A second "shift up" follows, though shift was already released by the earlier pointer
        // up.
        assertEquals("[up 1, shift up]", mCalls.toString());
    }

    /** Sends an event with a pointer of each id at each x (y 10). */
    private void send(int action, int[] ids, float... xs) {
        // Pairs ids[i] with xs[i], so xs needs at least as many values as ids. The event's index
        // order is the array order, which is how a reused id is put at index 0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        long t = SystemClock.uptimeMillis();
        mTranslator.onTouchEvent(MotionEvent.obtain(t, t, action, ids.length, props, coords, 0,
                0, 1f, 1f, 0, 0, 0, 0));
    }
}
