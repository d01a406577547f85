/*
 * Tests LatinKeyboardView and the bell layout mostly in isolation. setUp builds a view on
 * R.xml.bell and installs a listener that records each callback as a string in mCalls, so each
 * test feeds MotionEvents straight to onTouchEvent and compares the recorded sequence. Long press
 * and key repeat are driven by advancing the paused main looper's clock. Two tests instead start
 * an ImeHarness to check the same keys through the full IME and switcher. The layout test
 * recomputes key sizes from the display width and compares them with what Keyboard parsed.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The stroke keyboard: bell.xml's layout, key lookup, and touches on LatinKeyboardView.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private Context mContext;
    private LatinKeyboardView mView;
    private final List<String> mCalls = new ArrayList<String>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The input keyboard is set before the view and keyboard are built; it is the same value
        // the switcher test passes to setKeyboard.
        InputMode.setInputKeyboard(0x0200);
        mView = new LatinKeyboardView(mContext, null);
        mView.setKeyboard(new LatinKeyboard(mContext, R.xml.bell));
        // Each callback is recorded with its code, so order and repeats show in mCalls.toString(),
        // for example "[press 49, key 49, release 49]".
        mView.setOnKeyboardActionListener(new KeyboardBaseView.OnKeyboardActionListener() {
            public void onPress(int code) { mCalls.add("press " + code); }
            public void onRelease(int code) { mCalls.add("release " + code); }
            public void onKey(int code, int[] codes) { mCalls.add("key " + code); }
            public void onText(CharSequence text) { mCalls.add("text " + text); }
            public void swipeLeft() { mCalls.add("left"); }
            public void swipeRight() { mCalls.add("right"); }
            public void swipeDown() { mCalls.add("down"); }
            public void swipeUp() { mCalls.add("up"); }
        });
    }

    @Test
    public void strokeKeyTouchReachesListenerAsPressThenKey() {
        Keyboard.Key key = key(49);
        // touch goes straight to onTouchEvent at the key's centre, without idling the looper
        // between events.
        touch(MotionEvent.ACTION_DOWN, key);
        touch(MotionEvent.ACTION_UP, key);
        assertEquals("[press 49, key 49, release 49]", mCalls.toString());
    }

    @Test
    public void longPressOnStrokeModeKeyAsksForModeDialogInsteadOfTheKey() {
        Keyboard.Key mode = key(-31);
        touch(MotionEvent.ACTION_DOWN, mode);
        // Going one millisecond past the long-press timeout lets the long press fire. The listener
        // then gets key -111 in place of -31, between the press and the release of -31.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1));
        touch(MotionEvent.ACTION_UP, mode);
        assertEquals("[press -31, key -111, release -31]", mCalls.toString());

        // The same long press through the full IME must make the switcher record exactly one mode
        // dialog.
        ImeHarness h = ImeHarness.start();
        h.longPress(-31);
        assertEquals(1, h.switcher().mModeDialogs.size());
    }

    @Test
    public void switcherLoadsBellAndLabelsEnterAndSpaceForTheEditor() {
        ImeHarness h = ImeHarness.start();
        h.editor().setImeOptions(EditorInfo.IME_ACTION_GO);
        h.editor().setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        h.startInput();
        // setKeyboard comes after startInput so the keyboard is rebuilt for the editor's GO action
        // and email input type. As a result, the enter key (code 10) carries the go label and
        // space (code 32) carries the email label.
        h.ime().mKeyboardSwitcher.setKeyboard(0x0200, false);

        LatinKeyboard kb = (LatinKeyboard) h.keyboard().getKeyboard();
        Resources res = mContext.getResources();
        assertEquals(R.xml.bell, kb.getXmlResId());
        assertEquals(res.getString(R.string.label_go_key), find(kb, 10).label);
        assertEquals(res.getString(R.string.label_email_space), find(kb, 32).label);
        // Voice not offered: the voice key takes no room and no touch.
        assertEquals(0, find(kb, -291).width);
    }

    @Test
    public void bellXmlSizesRowsAndModes() {
        Resources res = mContext.getResources();
        int w = res.getDisplayMetrics().widthPixels;
        // Expected sizes come from the screen width, rounded: gaps of 1%, function keys of 17.5%,
        // input keys of 20%, and a vertical gap of 2dp. On a 320-pixel-wide screen that gives gap
        // 3, function 56 and input 64, so key 49 starts at x 3 + 56 + 3 = 62.
        int gap = Math.round(w * 0.01f);
        int function = Math.round(w * 0.175f);
        int input = Math.round(w * 0.20f);
        int rowHeight = res.getDimensionPixelSize(R.dimen.key_height);
        int vGap = Math.round(2 * res.getDisplayMetrics().density);

        Keyboard kb = new Keyboard(mContext, R.xml.bell);
        assertEquals(18, kb.getKeys().size());
        assertEquals(function, find(kb, -31).width);
        assertEquals(input, find(kb, 49).width);
        assertEquals(gap + function + gap, find(kb, 49).x);
        assertEquals(0, find(kb, 49).y);
        assertEquals(rowHeight + vGap, find(kb, 52).y);
        assertEquals(Math.round(w * 0.41f), find(kb, 32).width);
        Keyboard.Key bottom = find(kb, -3);
        // The close key's row is the fourth, so its y is three row heights plus three vertical
        // gaps; its own height comes from key_height_bottom_line.
        assertEquals(3 * (rowHeight + vGap), bottom.y);
        assertEquals(res.getDimensionPixelSize(R.dimen.key_height_bottom_line), bottom.height);
        // The keyboard's height ends exactly at the bottom of that last row.
        assertEquals(bottom.y + bottom.height, kb.getHeight());
        assertTrue(find(kb, -5).repeatable);
        // Rows and keys without a keyboardMode are in every mode.
        assertEquals(18, new Keyboard(mContext, R.xml.bell, KeyboardSwitcher.MODE_EMAIL)
                .getKeys().size());
    }

    @Test
    public void getKeyIndicesFindsKeysGapsAndEdges() {
        Keyboard.Key one = key(49);
        Keyboard.Key close = key(-3);
        List<Keyboard.Key> keys = mView.getKeyboard().getKeys();
        // One pixel inside the key finds it. One pixel left of it falls in the gap, and y at
        // exactly top plus height is already below the key, so both give -1.
        assertEquals(keys.indexOf(one), mView.getKeyIndices(one.x + 1, one.y + 1, null));
        assertEquals(-1, mView.getKeyIndices(one.x - 1, one.y + 1, null));
        assertEquals(-1, mView.getKeyIndices(one.x + 1, one.y + one.height, null));
        // Keys on the keyboard's edges also take touches beyond it.
        assertEquals(keys.indexOf(close),
                mView.getKeyIndices(close.x + close.width + 5, close.y + close.height + 5, null));
        // A point above and left of the keyboard goes to the top-left key, -31.
        assertEquals(keys.indexOf(key(-31)), mView.getKeyIndices(-3, -3, null));
    }

    @Test
    public void heldDeleteRepeatsAndItsUpSendsNothingMore() {
        Keyboard.Key del = key(-5);
        touch(MotionEvent.ACTION_DOWN, del);
        assertEquals("[press -5, key -5]", mCalls.toString());
        // For the repeatable delete key, the first key -5 comes on down rather than on up. The 450
        // ms held adds two repeats, and the up then adds only the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400 + 50));
        touch(MotionEvent.ACTION_UP, del);
        assertEquals("[press -5, key -5, key -5, key -5, release -5]", mCalls.toString());
    }

    @Test
    public void upOffTheKeyOrAfterCancelSendsNoKey() {
        Keyboard.Key one = key(49);
        Keyboard.Key two = key(50);
        touch(MotionEvent.ACTION_DOWN, one);
        // Sliding onto key 50 before lifting makes the up send 50, while the press stays on 49.
        touch(MotionEvent.ACTION_MOVE, two);
        touch(MotionEvent.ACTION_UP, two);
        assertEquals("[press 49, key 50, release 50]", mCalls.toString());
        mCalls.clear();

        touch(MotionEvent.ACTION_DOWN, one);
        // A cancel releases the key but sends no key at all.
        touch(MotionEvent.ACTION_CANCEL, one);
        assertEquals("[press 49, release 49]", mCalls.toString());
    }

    @Test
    public void secondFingerSendsTheFirstKeyAndStartsItsOwn() {
        Keyboard.Key one = key(49);
        Keyboard.Key two = key(50);
        // The pointer index goes in the action's index bits, so this makes a pointer-down for
        // index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointers(MotionEvent.ACTION_DOWN, new int[] {0}, one);
        // The second finger's down first sends and releases the first finger's key 49, then
        // presses 50.
        pointers(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 1}, one, two);
        // With no index bits this lifts index 0, pointer id 0, whose key was already sent, so
        // nothing more is recorded.
        pointers(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, one, two);
        pointers(MotionEvent.ACTION_UP, new int[] {1}, two);
        assertEquals("[press 49, key 49, release 49, press 50, key 50, release 50]",
                mCalls.toString());
    }

    @Test
    public void downwardFlingSwipesDownInsteadOfSendingTheKey() {
        Keyboard.Key one = key(49);
        long t = SystemClock.uptimeMillis();
        float x = cx(one);
        // Moves 60 px every 10 ms, 178 px down in 30 ms. That makes the view call swipeDown and
        // send no key.
        mView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, one.y + 2, 0));
        mView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, one.y + 60, 0));
        mView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, one.y + 120, 0));
        mView.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, one.y + 180, 0));
        assertTrue(mCalls.toString(), mCalls.contains("down"));
        assertTrue(mCalls.toString(), !mCalls.toString().contains("key "));
    }

    private static float cx(Keyboard.Key k) {
        // Float centre, unlike the harness's integer one, so odd widths give a half-pixel point.
        return k.x + k.width / 2f;
    }

    private static float cy(Keyboard.Key k) {
        return k.y + k.height / 2f;
    }

    /** Sends mView an event with a pointer of each id on each key's centre. */
    private void pointers(int action, int[] ids, Keyboard.Key... keys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx(keys[i]);
            coords[i].y = cy(keys[i]);
        }
        long t = SystemClock.uptimeMillis();
        // Pointer ids must stay the same across events so the view can follow each finger. The
        // trailing arguments set metaState, buttonState, precision 1, deviceId, edgeFlags, source
        // and flags.
        mView.onTouchEvent(MotionEvent.obtain(t, t, action, ids.length, props, coords, 0, 0,
                1f, 1f, 0, 0, 0, 0));
    }

    private void touch(int action, Keyboard.Key key) {
        long t = SystemClock.uptimeMillis();
        mView.onTouchEvent(MotionEvent.obtain(t, t, action, cx(key), cy(key), 0));
    }

    private Keyboard.Key key(int code) {
        return find(mView.getKeyboard(), code);
    }

    private static Keyboard.Key find(Keyboard kb, int code) {
        // Matches on first code only; the first match wins and a missing code fails the test.
        for (Keyboard.Key k : kb.getKeys()) {
            if (k.codes[0] == code) {
                return k;
            }
        }
        throw new AssertionError("no key " + code);
    }
}
