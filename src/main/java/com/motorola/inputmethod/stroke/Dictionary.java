/*
 * Sets the contract for word lookup: a subclass pushes each match for the typed codes into a
 * WordCallback, which can end the lookup early by returning false. The same helper compares a
 * character buffer with the typed text.
 */
package com.motorola.inputmethod.stroke;

/**
 * A dictionary that reports the words matching a typed sequence to a callback.
 */
public abstract class Dictionary {

    /**
     * Receives the words a dictionary finds.
     */
    public interface WordCallback {
        /**
         * Takes wordLength characters of word from wordOffset, with their frequency. Returns
         * false to stop receiving words.
         */
        boolean addWord(char[] word, int wordOffset, int wordLength, int frequency);
    }

    /**
     * Reports the words that match or complete codes to callback.
     */
    public abstract void getWords(CharSequence codes, WordCallback callback);

    /**
     * Returns whether word is stored in the dictionary.
     */
    public abstract boolean isValidWord(CharSequence word);

    /**
     * Returns whether the first length characters of word are exactly typed.
     */
    protected boolean same(final char[] word, final int length, final CharSequence typed) {
        // The lengths are compared first, so the loop never reads past typed; word must hold at
        // least length characters. For example, word "cats" with length 3 against typed "cat"
        // returns true.
        if (typed.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (word[i] != typed.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
