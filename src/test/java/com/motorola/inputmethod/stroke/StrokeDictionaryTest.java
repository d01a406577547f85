/*
 * Exercises StrokeDictionary directly on the packaged R.raw.stroke data, with a fresh dictionary
 * per test that is closed in tearDown. The search helper turns a stroke string such as "3235234"
 * into ASCII bytes, wraps each radical index in a SelectedBuShouInfo, runs search and reads up to
 * 200 candidates, so tests can assert on candidate order. Radical tests find a radical's position
 * in getResultBuShous and convert it with getBuShouIndex before selecting it. Further tests check
 * paging bounds, script preference and the answers of a dictionary that failed to open or was
 * closed.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The native stroke dictionary on the packaged R.raw.stroke, searched as StrokeIME searches it.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeDictionaryTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StrokeDictionary mDict = new StrokeDictionary(mApp, R.raw.stroke);

    @After
    public void tearDown() {
        mDict.close();
    }

    /** Searches the codes with the given radical indexes selected; returns up to 200 candidates. */
    private List<String> search(String codes, int... radicals) {
        ArrayList<StrokeIME.SelectedBuShouInfo> selected = new ArrayList<>();
        for (int radical : radicals) {
            // Only the radical index is given; the remaining fields are 0 and null.
            selected.add(new StrokeIME.SelectedBuShouInfo(radical, (char) 0, null, null, null));
        }
        mDict.search(codes.getBytes(StandardCharsets.US_ASCII), 0, selected);
        String[] values = mDict.getCandidates(0, 200);
        // A null from getCandidates, as when nothing was found, becomes an empty list so contains
        // and subList still work.
        return values == null ? List.of() : Arrays.asList(values);
    }

    /** Returns the position of the radical in the last search's BuShou results. */
    private int buShouPosition(String radical) {
        return Arrays.asList(mDict.getResultBuShous()).indexOf(radical);
    }

    @Test
    public void strokesPrefixesAndWildcardsFindTheCharacter() {
        assertEquals(List.of("你"), search("3235234"));
        assertTrue(search("323").contains("你"));
        assertTrue(search("3635234").contains("你"));
        // The apostrophe separates characters, so these two stroke groups give the word 你们 ahead
        // of the single 你.
        assertEquals(List.of("你们", "你"), search("3235234'32425"));
    }

    @Test
    public void wordsCoveringAllCharactersCountDouble() {
        // 为什么 (4800 x 2) outranks 一个 (9500), which outranks 怎么样 (3200 x 2).
        List<String> words = search("6'6'6");
        assertEquals(List.of("为什么", "一个"), words.subList(0, 2));
        assertTrue(words.indexOf("一个") < words.indexOf("怎么样"));
    }

    @Test
    public void selectedRadicalKeepsOnlyItsCharactersAndHidesTheBar() {
        assertTrue(search("251").contains("中"));
        // Converts 口's position in the last search's bar into the dictionary index that search
        // takes.
        int mouth = mDict.getBuShouIndex(buShouPosition("口"));
        List<String> filtered = search("251", mouth);
        assertTrue(filtered.contains("吗"));
        assertFalse(filtered.contains("中"));
        // After a search with a radical selected, no result radicals are offered.
        assertNull(mDict.getResultBuShous());
        // Searching "3" refreshes the result radicals so that 亻's position is read from a search
        // that offers it.
        search("3");
        int person = mDict.getBuShouIndex(buShouPosition("亻"));
        assertEquals(List.of("他们", "你们"), search("32'32425", person).subList(0, 2));
        assertTrue(search("32'32425", mouth).isEmpty());
    }

    @Test
    public void radicalsAgreeWithTheData() throws IOException {
        search("3");
        String[] radicals = mDict.getResultBuShous();
        // 的, the most frequent character, makes its radical the most frequent one.
        assertEquals("白", radicals[0]);
        String data;
        try (InputStream in = mApp.getResources().openRawResource(R.raw.stroke)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            data = out.toString(StandardCharsets.UTF_8);
        }
        for (int i = 0; i < radicals.length; i++) {
            // Each offered radical must appear in the raw data as its own line: "R", the
            // dictionary index, the radical and its strokes. Since the search was "3", every
            // radical's strokes start with 3.
            String line = "\nR " + mDict.getBuShouIndex(i) + " " + radicals[i] + " "
                    + mDict.getBuShouStrokes(i) + "\n";
            assertTrue(line, data.contains(line));
            assertTrue(mDict.getBuShouStrokes(i).startsWith("3"));
        }
        assertEquals("32", mDict.getBuShouStrokes(buShouPosition("亻")));
    }

    @Test
    public void scriptPreferenceOrdersTraditionalAndSimplifiedForms() {
        mDict.updateHanZiPreference(1);
        List<String> traditional = search("32");
        assertTrue(traditional.contains("們")
                && traditional.indexOf("們") < traditional.indexOf("们"));
        mDict.updateHanZiPreference(0);
        List<String> simplified = search("32");
        assertTrue(simplified.contains("們") && simplified.indexOf("们") < simplified.indexOf("們"));
    }

    @Test
    public void candidatesArePagedAcrossWordsAndCharacters() {
        List<String> all = search("32'3");
        // A page from offset 2 of length 4 must equal entries 2 to 5 of the full list, even where
        // words give way to single characters.
        assertArrayEquals(all.subList(2, 6).toArray(), mDict.getCandidates(2, 4));
        // search returns the total count, and that count is the paging bound. Below it there are
        // more candidates; at count - 1 only one is returned though five are asked for; at count
        // itself the answer is null.
        int count = mDict.search("1".getBytes(StandardCharsets.US_ASCII), 0, new ArrayList<>());
        String[] first = mDict.getCandidates(0, 20);
        assertArrayEquals(Arrays.copyOfRange(first, 10, 20), mDict.getCandidates(10, 10));
        assertTrue(mDict.hasMoreCandidates(count - 1));
        assertFalse(mDict.hasMoreCandidates(count));
        assertEquals(1, mDict.getCandidates(count - 1, 5).length);
        assertNull(mDict.getCandidates(count, 5));
        // reset drops both the candidates and the result radicals.
        mDict.reset();
        assertFalse(mDict.hasMoreCandidates(0));
        assertNull(mDict.getResultBuShous());
    }

    @Test
    public void failedOpenAndDoubleCloseGiveNothing() {
        // Resource id 0 cannot be opened, yet the object is still usable and answers 0, null or
        // "".
        StrokeDictionary none = new StrokeDictionary(mApp, 0);
        assertEquals(0, none.search(new byte[] {'1'}, 0, new ArrayList<>()));
        assertNull(none.getCandidates(0, 5));
        assertNull(none.getResultBuShous());
        assertEquals("", none.getBuShouStrokes(0));
        none.close();
        mDict.close();
        // A second close is allowed; afterwards search and getCandidates answer as after a failed
        // open.
        mDict.close();
        assertEquals(0, mDict.search(new byte[] {'1'}, 0, new ArrayList<>()));
        assertNull(mDict.getCandidates(0, 5));
    }
}
