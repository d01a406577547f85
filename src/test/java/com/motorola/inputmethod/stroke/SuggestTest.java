/*
 * Checks the word predictions that Suggest and the IME's candidate bar give after a commit. They
 * are drawn from three user-dictionary words and from the phrase list that PinyinDecoderService,
 * bound as the decoder service, reads. setUp runs in a fixed order: register the provider, clear
 * the UserDictionary singleton and insert the words. It then makes bindService answer with the
 * service's binder, inits Suggest and idles the main looper so the connection is delivered before
 * any test asks for candidates.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.motorola.inputmethod.base.PinyinBaseConstVar;
import com.motorola.inputmethod.stubs.PinyinDecoderService;
import com.motorola.inputmethod.stubs.UserDictionaryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Predictions from the user dictionary and the pinyin decoder service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Suggest mSuggest;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(UserDictionaryProvider.class,
                "motosmarthandwriting_user_dictionary");
        // The static instance outlives a test, so it is cleared here; otherwise getInstance would
        // hand back one made against an earlier test's application and provider.
        ReflectionHelpers.setStaticField(UserDictionary.class, "mInstance", null);
        // Frequencies order the user words: for the prefix 国, 国家队 (5) comes before 国家 (2), which
        // gives 家队 before 家 in the tests below.
        addUserWord("中国队", 3);
        addUserWord("国家", 2);
        addUserWord("国家队", 5);
        Intent intent = new Intent(PinyinBaseConstVar.PINYIN_SERVICE_NAME)
                .setPackage(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE);
        // ShadowApplication makes a bindService call with an equal intent (same action and
        // package) connect to this component name and receive the created service's binder, with
        // no lookup of an installed service.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE, "Decoder"),
                Robolectric.buildService(PinyinDecoderService.class).create().get().onBind(intent));
        mSuggest = new Suggest(mApp);
        mSuggest.init();
        // Robolectric posts onServiceConnected to the main looper, so without this idle the
        // connection started by init would not yet be delivered.
        shadowOf(Looper.getMainLooper()).idle();
        mSuggest.setUserDictionary(UserDictionary.getInstance(mApp));
    }

    private void addUserWord(String word, int frequency) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("frequency", frequency);
        mApp.getContentResolver().insert(MotoUserDictionary.Words.CONTENT_URI, values);
    }

    @Test
    public void afterACommitPredictionsFillTheBarPageOnAndAreCommittedWhenTapped() {
        ImeHarness ime = ImeHarness.start();
        ime.tap(50, 53, 49, 50, 32); // the strokes of 中, then space for the default
        assertEquals("中", ime.text());

        CandidateViewContainer bar = ime.candidates();
        // The IME shares the user dictionary setUp loaded: its word 中国队 comes first, then the
        // phrase list's, most frequent first.
        assertEquals(List.of("国队", "国", "文", "心"), Arrays.asList(bar.mPredictions).subList(0, 4));
        // 23 predictions are more than the first page holds, so the forward arrow has a page 1 to
        // go to.
        assertEquals(23, bar.mPredictions.length);
        ime.tapAt(ime.imeWindow().findViewById(R.id.arrow_page_forward), 1, 1);
        // The page change is checked only after a second of main-looper time has run the work the
        // tap posted.
        ime.idleFor(1000);
        assertEquals(1, bar.getCurrentPage());
        // mPageStartIndexs maps a page number to the index of its first prediction, so this is the
        // word shown first on page 1.
        String first = bar.mPredictions[bar.mPageStartIndexs.get(1)];
        View page = ((ViewFlipper) bar.findViewById(R.id.prediction_flipper)).getCurrentView();
        // x = 2 lands on the leftmost entry of the visible page, the word read into first, and
        // tapping it appends it to the committed 中.
        ime.tapAt(page, 2, page.getHeight() / 2);
        assertEquals("中" + first, ime.text());
    }

    @Test
    public void longerPrefixFallsBackToItsSuffixesWithTheirRemainders() {
        // 中国: user word 中国队, phrase 中国人; then 国: user words by frequency, then phrases.
        assertArrayEquals(new String[] { "队", "人", "家队", "家", "际", "内", "外", "王" },
                mSuggest.getProvider("中国").getCandidates(0, 60));
    }

    @Test
    public void pagesResumeWhereThePreviousStopped() {
        CandidateProvider provider = mSuggest.getProvider("中国");
        // getCandidates(start, count) hands out the 8 candidates of 中国 a page at a time: indexes 0
        // to 2, then 3 to 5, then 6 to 8, cut to the two that exist (6 and 7).
        assertArrayEquals(new String[] { "队", "人", "家队" }, provider.getCandidates(0, 3));
        assertTrue(provider.hasMoreCandidates(3));
        assertArrayEquals(new String[] { "家", "际", "内" }, provider.getCandidates(3, 3));
        assertArrayEquals(new String[] { "外", "王" }, provider.getCandidates(6, 3));
        // Index 8 is one past the last of the 8 candidates, so nothing more is left.
        assertFalse(provider.hasMoreCandidates(8));
    }
}
