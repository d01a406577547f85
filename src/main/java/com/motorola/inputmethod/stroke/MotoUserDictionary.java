/*
 * Holds the provider authority, the words table URI and the column names that user words are
 * written under. It also has a helper that builds one row and inserts it through the
 * ContentResolver. A caller needs only a Context; the provider registered under the authority does
 * the storing.
 */
package com.motorola.inputmethod.stroke;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

/**
 * The contract of the user dictionary provider that UserDictionary mirrors its words to.
 */
public class MotoUserDictionary {

    /** Authority of the user dictionary provider. */
    public static final String AUTHORITY = "motosmarthandwriting_user_dictionary";

    /**
     * The words table: one row per word, with its frequency and locale.
     */
    public static class Words implements BaseColumns {

        /** The content:// style URI of the words table. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/words");

        /** The word itself. */
        public static final String WORD = "word";

        /** How often the word was used. */
        public static final String FREQUENCY = "frequency";

        /** The locale the word belongs to; null for all locales. */
        public static final String LOCALE = "locale";

        /**
         * Inserts word with frequency; localeType 1 stores the current locale, 0 (all locales)
         * stores none.
         */
        public static void addWord(Context context, String word, int frequency, int localeType) {
            ContentValues values = new ContentValues();
            values.put(WORD, word);
            values.put(FREQUENCY, frequency);
            // Any localeType other than 1 stores a null locale, not just 0.
            // Locale.getDefault().toString() gives a form such as "en_US".
            values.put(LOCALE, localeType == 1
                    ? Locale.getDefault().toString() : null);
            // The URI that insert returns is not read, so the caller is not told whether a row was
            // added.
            context.getContentResolver().insert(CONTENT_URI, values);
        }
    }
}
