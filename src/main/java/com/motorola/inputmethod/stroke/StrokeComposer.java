/*
 * Holds the keys typed so far as two parallel sequences: the characters forming the typed word and
 * the code array given with each key. add and deleteLast keep them equal in length, and reset
 * empties both along with the capitalization flag and preferred word.
 */
package com.motorola.inputmethod.stroke;

import java.util.ArrayList;
import java.util.List;

public class StrokeComposer {
    private List<byte[]> mCodes = new ArrayList<byte[]>(12);
    private boolean mIsCapitalized;
    private String mPreferredWord;
    private StringBuilder mTypedWord = new StringBuilder(20);

    StrokeComposer(){
    }

    public void reset() {
        mCodes.clear();
        mIsCapitalized = false;
        mPreferredWord = null;
        mTypedWord.setLength(0);
    }

    public int size() {
        return mCodes.size();
    }

    public byte[] getCodesAt(int index) {
        return mCodes.get(index);
    }

    public void add(int primaryCode, byte[] codes) {
        mTypedWord.append((char)primaryCode);
        mCodes.add(codes);
    }

    public void deleteLast() {
        // Requires size() > 0; on an empty list remove(-1) throws IndexOutOfBoundsException.
        mCodes.remove(mCodes.size() - 1);
        mTypedWord.deleteCharAt(mTypedWord.length() - 1);
    }

    public CharSequence getTypedWord() {
        int wordSize = mCodes.size();
        // Returns the live builder, so later add or deleteLast calls change what the caller holds;
        // null when nothing is typed.
        return wordSize == 0 ? null: mTypedWord;
    }

    public void setCapitalized(boolean isCapitalized) {
        mIsCapitalized = isCapitalized;
    }

    public boolean isCapitalized() {
        return mIsCapitalized;
    }

    public void setPreferredWord(String word) {
        mPreferredWord = word;
    }

    public CharSequence getPreferredWord() {
        // Falls back to the typed word, so this is null when neither is set.
        return mPreferredWord != null ? mPreferredWord: getTypedWord();
    }
}
