/*
 * Drives StrokeIME end to end through ImeHarness. Each test starts a new harness, taps keys by
 * code and candidates or radicals by text, then reads back the editor text, the composing strokes
 * and the bars. Timing rules such as the comma rule and long presses are driven by advancing the
 * main looper's clock through the harness. Settings are written through ImeHarness.settings before
 * start, or followed by startInput, so StrokeIME reads them.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/**
 * StrokeIME on an editor, hosted by the switcher stand-in, driven through its keyboard and bars.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeImeTest {
    // Key codes of the stroke keyboard
    static final int HENG = 49, SHU = 50, PIE = 51, DIAN = 52, SEPARATOR = 39, SPACE = 32;
    static final int DELETE = -5, COMMA = -2009, CLOSE = -3, STROKE_KEY = -31, CENTRE = -100;

    @Test
    public void startShowsKeyboardAndCandidateBar() {
        ImeHarness ime = ImeHarness.start();
        assertTrue(ime.keyboard().isShown() && ime.keyboard().getHeight() > 0);
        assertTrue(ime.candidates().isShown() && ime.candidates().getHeight() > 0);
        assertFalse(ime.buShou().isShown());
    }

    @Test
    public void strokesListCandidatesAndTapCommits() {
        ImeHarness ime = ImeHarness.start();
        // Strokes show as their glyphs in the composing window, so HENG, PIE, DIAN read 一丿丶.
        ime.tap(HENG, PIE, DIAN);
        assertEquals("一丿丶", ime.composing());
        assertTrue(ime.candidateList().contains("大"));
        ime.tapCandidate("大");
        assertEquals("大", ime.text());
        assertEquals("", ime.composing());

        // SPACE commits the first candidate for the same strokes, 大 again.
        ime.tap(HENG, PIE, DIAN, SPACE);
        assertEquals("大大", ime.text());
    }

    @Test
    public void arrowsAndFlingsPageCandidatesLoadingMoreOnDemand() {
        ImeHarness ime = ImeHarness.start();
        ime.tap(HENG);
        CandidateViewContainer bar = ime.candidates();
        // The first load holds 60 candidates. More are fetched only when paging reaches the end,
        // which the loop below drives with at most 20 forward taps.
        assertEquals(60, bar.mPredictions.length);
        String first = ime.candidateList().get(0);
        View page = ime.candidates().findViewById(R.id.prediction_flipper);
        // A leftward fling moves forward to page 1.
        fling(ime, ((ViewFlipper) page).getCurrentView(), -1);
        assertEquals(1, bar.getCurrentPage());
        View forward = bar.findViewById(R.id.arrow_page_forward);
        for (int i = 0; i < 20 && bar.mPredictions.length == 60; i++) {
            ime.tapAt(forward, 1, 1);
        }
        assertTrue(bar.mPredictions.length > 60);
        int last = bar.getCurrentPage();
        ime.tapAt(bar.findViewById(R.id.arrow_page_backward), 1, 1);
        assertEquals(last - 1, bar.getCurrentPage());
        // A rightward fling goes back one page, as the backward arrow does.
        fling(ime, ((ViewFlipper) page).getCurrentView(), 1);
        assertEquals(last - 2, bar.getCurrentPage());
        for (int i = last - 2; i > 0; i--) {
            ime.tapAt(bar.findViewById(R.id.arrow_page_backward), 1, 1);
        }
        assertEquals(first, ime.candidateList().get(0));
    }

    /** Flings across view v, to the left for direction -1 and to the right for 1. */
    private static void fling(ImeHarness ime, View v, int direction) {
        // Starts 100 px off centre, against the direction, and moves 50 px every 10 ms for four
        // steps, 200 px in 40 ms. For direction -1 on a view 300 wide, it runs from x 250 to x 50.
        float from = v.getWidth() / 2f - direction * 100, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            MotionEvent me = MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    from + direction * i * 50, y, 0);
            // Events go to the view without idling between them, so they form one quick gesture;
            // idle runs once at the end.
            v.dispatchTouchEvent(me);
            me.recycle();
        }
        ime.idle();
    }

    @Test
    public void separatorBuildsWordsOfAtMostNine() {
        ImeHarness ime = ImeHarness.start();
        // A separator with no strokes before it adds nothing.
        ime.tap(SEPARATOR);
        assertEquals("", ime.composing());
        ime.tap(HENG, SEPARATOR, PIE, DIAN);
        assertEquals("一'丿丶", ime.composing());
        assertEquals("一个", ime.candidateList().get(0));
        // a shorter pick commits its part and keeps composing the rest
        ime.tapCandidate("一");
        assertEquals("一", ime.text());
        assertEquals("丿丶", ime.composing());
        ime.tap(SPACE);
        assertEquals("一人", ime.text());
        // The centre-select key picks the default and types nothing itself.
        ime.ime().onKey(CENTRE, new int[] {CENTRE});
        ime.tap(HENG, PIE, DIAN);
        ime.ime().onKey(CENTRE, new int[] {CENTRE});
        assertEquals("一人大", ime.text());

        // Nine one-stroke characters, each followed by a separator. The last separator is dropped,
        // so a word holds at most nine characters and never ends in a separator.
        for (int i = 0; i < 9; i++) {
            ime.tap(HENG, SEPARATOR);
        }
        assertEquals("一'一'一'一'一'一'一'一'一", ime.composing());
    }

    @Test
    public void buShouReplacesStrokesExpandsAndUndoes() {
        ImeHarness ime = ImeHarness.start();
        ime.tap(HENG);
        assertTrue(ime.buShou().isShown());
        int contracted = ime.buShouList().size();
        View arrow = ime.buShou().findViewById(R.id.arrow_page_forward);
        ime.tapAt(arrow, 1, 1);
        assertTrue(ime.buShouList().size() > contracted);
        ime.tapAt(arrow, 1, 1);
        assertEquals(contracted, ime.buShouList().size());

        // Picking 木 replaces the 一 it was offered for and hides the bar; a delete then brings the
        // stroke back.
        ime.tapBuShou("木");
        assertEquals("木", ime.composing());
        assertFalse(ime.buShou().isShown());
        ime.tap(DELETE);
        assertEquals("一", ime.composing());
    }

    @Test
    public void backspaceRemovesStrokesThenDeletesInEditor() {
        ImeHarness ime = ImeHarness.start();
        ime.tap(HENG, PIE, DIAN, DELETE);
        assertEquals("一丿", ime.composing());
        ime.tap(DELETE, DELETE);
        assertEquals("", ime.composing());
        assertTrue(ime.candidateList().isEmpty());

        // Once committed, no strokes remain, so this DELETE reaches the editor and removes 大.
        ime.tap(HENG, PIE, DIAN, SPACE, DELETE);
        assertEquals("", ime.text());
        assertTrue(ime.candidateList().isEmpty());
    }

    @Test
    public void secondCommaWithin800msMakesFullStop() {
        ImeHarness ime = ImeHarness.start();
        // a separator key first commits the default candidate, then types itself
        ime.tap(HENG, PIE, DIAN, COMMA);
        assertEquals("大，", ime.text());
        ime.tap(COMMA);
        assertEquals("大。", ime.text());
        ime.tap(COMMA);
        // Waiting 801 ms, past the 800 ms window, keeps the next comma a comma.
        ime.idleFor(801);
        ime.tap(COMMA);
        assertEquals("大。，，", ime.text());
    }

    @Test
    public void modeKeysAskTheSwitcher() {
        ImeHarness ime = ImeHarness.start();
        // Each mode key asks the switcher for a target, recorded in order in mSwitchedTo. With the
        // itap setting on and input restarted, -32 asks for bellpad:en:itap instead of
        // bellpad:en:tap.
        ime.tap(-32, -34, -35, -102);
        ImeHarness.settings().putBoolean("itap", true).commit();
        ime.startInput();
        ime.tap(-32);
        assertEquals(Arrays.asList("bellpad:en:tap", "bellpad:en:number", "bellpad:en:itap:page",
                "switchbutton", "bellpad:en:itap"), ime.switcher().mSwitchedTo);
        ime.longPress(STROKE_KEY);
        assertEquals(1, ime.switcher().mModeDialogs.size());

        ime.tap(CLOSE);
        // CLOSE makes the switcher hide the input view.
        assertFalse(ime.switcher().isInputViewShown());
    }

    @Test
    public void vibrationFollowsTheSetting() {
        ImeHarness.settings().putInt("ime_config_vibrate_duration", 25).commit();
        ImeHarness ime = ImeHarness.start();
        Vibrator vibrator = (Vibrator) ime.ime().getSystemService(Context.VIBRATOR_SERVICE);
        ime.tap(HENG);
        // A duration alone does not vibrate while the vibrate setting is off. Turning it on and
        // restarting input, which re-reads settings, gives the 25 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        ImeHarness.settings().putBoolean("ime_config_vibrate", true).commit();
        ime.startInput();
        ime.tap(HENG);
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void configurationChangeClearsAndTaiwanPrefersTraditional() {
        ImeHarness ime = ImeHarness.start();
        ime.tap(HENG, PIE, DIAN);
        assertEquals("大", ime.candidateList().get(0));
        Configuration conf = new Configuration(ime.ime().getResources().getConfiguration());
        conf.setLocale(Locale.TAIWAN);
        // The configuration change clears the composing strokes and the candidates. With the
        // Taiwan locale, the same strokes then put the traditional 來 first.
        ime.switcher().onConfigurationChanged(conf);
        assertEquals("", ime.composing());
        assertTrue(ime.candidateList().isEmpty());
        ime.tap(HENG, PIE, DIAN);
        assertEquals("來", ime.candidateList().get(0));
    }
}
