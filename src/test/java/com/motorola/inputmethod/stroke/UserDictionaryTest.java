/*
 * Exercises UserDictionary against UserDictionaryProvider registered under its authority. The
 * tests cover adding and counting words, trimming the table at its maximum, prefix lookups
 * filtered by locale, clearing, running with no provider, and the settings broadcast that empties
 * Android's own user dictionary. Each test starts from a fresh singleton. The helpers insert and
 * read rows straight through the ContentResolver, so a test can set up or check the table apart
 * from UserDictionary's own methods.
 */
package com.motorola.inputmethod.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.inputmethod.stubs.UserDictionaryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user dictionary against the provider stand-in, and clearing Android's user dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(UserDictionaryProvider.class,
                "motosmarthandwriting_user_dictionary");
        // getInstance keeps a static instance across tests; clearing it makes each test build one
        // against the provider just registered.
        ReflectionHelpers.setStaticField(UserDictionary.class, "mInstance", null);
    }

    private void insert(Uri uri, String word, int frequency, String locale) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("frequency", frequency);
        // A null locale is stored as given; such rows are found whatever the default locale, as
        // isValidWord("中国") shows below.
        values.put("locale", locale);
        mResolver.insert(uri, values);
    }

    /** Returns the frequency stored for word, or -1 when it has no row. */
    private int frequency(String word) {
        try (Cursor c = mResolver.query(MotoUserDictionary.Words.CONTENT_URI,
                new String[] { "frequency" }, "word=?", new String[] { word }, null)) {
            // moveToFirst is false on an empty cursor, which yields the -1 the tests use for a
            // word never stored or since deleted.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private int rows(Uri uri) {
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addWordInsertsThenCountsUpToTheCap() {
        UserDictionary dict = UserDictionary.getInstance(mContext);
        // The first addWord of a new word inserts it at the given frequency; the second finds the
        // row and adds to it, 1 + 1 = 2.
        dict.addWord("中国", 1);
        assertEquals(1, frequency("中国"));
        dict.addWord("中国", 1);
        assertEquals(2, frequency("中国"));

        // The row already stands at 255, and a further addWord leaves it there: that is the cap
        // this test checks.
        insert(MotoUserDictionary.Words.CONTENT_URI, "国家", 255, null);
        dict.addWord("国家", 1);
        assertEquals(255, frequency("国家"));

        // Words of MAX_WORD_LENGTH characters or more are not stored.
        dict.addWord("一二三四五六七八", 1);
        assertEquals(-1, frequency("一二三四五六七八"));
    }

    @Test
    public void pastTheMaximumTheOldestRowIsDeleted() {
        // i runs from 0 to 2000 inclusive, so 2001 rows; adding 新词 would make 2002, so the oldest
        // row, 词0, is removed and the count stays 2001.
        for (int i = 0; i <= 2000; i++) {
            insert(MotoUserDictionary.Words.CONTENT_URI, "词" + i, 1, null);
        }
        UserDictionary.getInstance(mContext).addWord("新词", 1);

        assertEquals(-1, frequency("词0"));
        assertEquals(1, frequency("词1"));
        assertEquals(1, frequency("新词"));
        assertEquals(2001, rows(MotoUserDictionary.Words.CONTENT_URI));
    }

    @Test
    public void findsCompletionsAndExactWordsOfTheLocaleUntilCleared() {
        Uri words = MotoUserDictionary.Words.CONTENT_URI;
        insert(words, "中国", 4, null);
        insert(words, "中国人", 3, "zz_ZZ");
        insert(words, "中国队", 5, Locale.getDefault().toString());
        insert(words, "中文", 2, null);
        // The instance is made after the rows are in; 中文 does not begin with 中国, so it is not a
        // completion.
        UserDictionary dict = UserDictionary.getInstance(mContext);

        final List<String> found = new ArrayList<String>();
        dict.getWords("中国", new Dictionary.WordCallback() {
            @Override
            public boolean addWord(char[] word, int offset, int length, int frequency) {
                found.add(new String(word, offset, length) + frequency);
                return true;
            }
        });
        // The exact word is not reported; the other locale's word is not loaded.
        assertEquals(List.of("中国队5"), found);
        assertTrue(dict.isValidWord("中国"));
        assertFalse(dict.isValidWord("中"));
        assertFalse(dict.isValidWord("中国人"));

        // clearUAD empties both the provider's table (0 rows) and what the instance answers, since
        // 中国 is no longer valid afterward.
        dict.clearUAD();
        assertEquals(0, rows(words));
        assertFalse(dict.isValidWord("中国"));
    }

    @Test
    public void withoutItsProviderNothingIsFound() {
        // Dropping every registered provider leaves the resolver with nothing for the authority,
        // and the test requires isValidWord to answer false rather than fail.
        ShadowContentResolver.reset();
        try {
            assertFalse(UserDictionary.getInstance(mContext).isValidWord("中国"));
        } finally {
            // Later tests of other classes get an instance with the provider.
            ReflectionHelpers.setStaticField(UserDictionary.class, "mInstance", null);
        }
    }

    @Test
    public void clearBroadcastEmptiesAndroidsUserDictionary() {
        // The same provider class is registered under Android's user_dictionary authority, so
        // android.provider.UserDictionary.Words.CONTENT_URI resolves to a table the test can fill
        // and count.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary");
        insert(android.provider.UserDictionary.Words.CONTENT_URI, "word", 1, null);

        mContext.sendBroadcast(new Intent(
                SettingsBroadcastReceiver.IME_SETTINGS_CLEAR_USER_DICTIONARY));
        // Robolectric hands the broadcast to its receiver on the main looper, so the rows are
        // counted only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rows(android.provider.UserDictionary.Words.CONTENT_URI));
    }
}
