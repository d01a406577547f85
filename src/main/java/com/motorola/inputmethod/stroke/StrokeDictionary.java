/*
 * Wraps a native stroke-input dictionary, opened from an app asset, behind the CandidateProvider
 * paging interface. A static initializer loads the JNI library, and the constructor opens the
 * dictionary and keeps its handle in mNativeDict. search() runs one native query, then caches
 * three result counts from it: single hanzi, multi-character combinations and bushou entries.
 * getCandidates() pages through those results with combinations first and single characters after,
 * decoding big-endian two-byte chars from native byte buffers. reset() clears the counts and the
 * native search state, and close() releases the handle.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class StrokeDictionary implements CandidateProvider {

    static final boolean DEBUG = false;
    private static final String TAG = "StrokeDictionary";

    /**
     * Handle returned by openNative and passed to every native call; it stays 0 when resId was 0,
     * and close() sets it back to 0.
     */
    private int           mNativeDict;

    /**
     * Up to MAX_RESULT_BUSHOU records of three bytes each: an index byte followed by a big-endian
     * char, filled by getSuggestedBuShousNative.
     */
    private byte[]        mOutputBuShous = new byte[MAX_RESULT_BUSHOU * 3];
    private int           mOutputCharCount = 0;
    private int           mOutputCombCount = 0;
    private int           mOutputBuShouCount = 0;

    private static final int MAX_RESULT_BUSHOU = 208;
    private static final int MAX_BUSHOU_STROKES = 16;
    /**
     * Combination record: two header bytes, with the character count in the high nibble of the
     * first, then two bytes per character, leaving room for eight characters.
     */
    private static final int BYTES_PER_COMBINATION = 18;

    // Size of one hanzi entry in the native candidate list output.
    public static final int BYTES_FOR_EACH_HANZI_IN_RESULT = 5;

    private static final int MAX_RESULT_HANZI = 6200;

    private static final int FULL_WORD_FREQ_MULTIPLIER = 2;

    public static final int MAX_WORD_LENGTH = 256;

    static {
        try {
            // A copy in the app's private lib directory is preferred over the system library path;
            // a load failure is only logged, so native methods would later throw
            // UnsatisfiedLinkError.
            String pack_lib_path = "/data/data/com.motorola.inputmethod.stroke/lib/";
            String native_lib_name = "libjni_strokeime.so";
            File file = new File(pack_lib_path + native_lib_name);
            if (file.exists()) {
                Log.d(TAG, "Load native library: " + pack_lib_path + native_lib_name);
                System.load(pack_lib_path + native_lib_name);
            } else {
                Log.d(TAG, "Load native library from /system/lib");
                System.loadLibrary("jni_strokeime");
            }
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "Could not load native library jni_strokeime");
        }
    }

    public StrokeDictionary(Context ctx, int resId) {
        // A zero resId skips loading and leaves mNativeDict at 0.
        if (resId != 0) {
            loadDictionary(ctx, resId);
        }
    }

    private final void loadDictionary(Context ctx, int resId) {
        final AssetManager assetManager = ctx.getResources().getAssets();
        // The string resource names the asset file, which the native side reads through the asset
        // manager.
        final String assetName = ctx.getResources().getString(resId);
        mNativeDict = openNative(assetManager, assetName, MAX_RESULT_BUSHOU,
                                 FULL_WORD_FREQ_MULTIPLIER);
    }

    public void updateHanZiPreference(int preference) {
        updateHanZiPreference(mNativeDict, preference);
    }

    public int search(byte[] codes, int count,
            ArrayList<StrokeIME.SelectedBuShouInfo> selectedBuShous) {
        final int length = codes.length;

        // Input of 255 codes or more returns 0 without a native call, so counts from the previous
        // search remain.
        if (length > MAX_WORD_LENGTH -1) {
            return 0;
        }

        // Cleared so entries from a longer previous result don't linger past the new count.
        Arrays.fill(mOutputBuShous, (byte)0);

        int selectedBuShouCount = selectedBuShous.size();
        final byte[] buShouCodes;

        if (selectedBuShouCount > 0) {
            buShouCodes = new byte[selectedBuShouCount];

            for (int i = 0; i < selectedBuShouCount; ++i) {
                // Each selected code is narrowed to a single byte for the native call.
                buShouCodes[i] = (byte) selectedBuShous.get(i).code;
            }
        } else {
            buShouCodes = new byte[0];
        }

        // The combination and bushou queries that follow read state this call leaves in the native
        // dictionary, so it must run first.
        mOutputCharCount = getSuggestionsNative(mNativeDict, codes, length, count,
                MAX_WORD_LENGTH, MAX_RESULT_HANZI, selectedBuShouCount, buShouCodes);

        mOutputCombCount = getCombinationCountNative(mNativeDict);

        mOutputBuShouCount = getSuggestedBuShousNative(mNativeDict, mOutputBuShous);

        return mOutputCharCount;
    }

    @Override
    public boolean hasMoreCandidates(int count) {
        // For example, with 3 combinations and 10 characters, count 12 gives true and count 13
        // gives false.
        return (mOutputCharCount + mOutputCombCount - count > 0);
    }

    @Override
    public String[] getCandidates(int offset, int maxResults) {
        // Results share one index space: combinations occupy 0 to mOutputCombCount-1, single
        // characters follow.
        int count = mOutputCharCount + mOutputCombCount - offset;
        String[] values = null;

        if (count <= 0) {
            Log.d("Lanxi", "No available candidates!");
            return values;
        } else {
            count = Math.min(maxResults, count);
            values = new String[count];
        }

        int totalCount = count;
        // Example: 3 combinations, 10 characters, offset 2, maxResults 5 gives count 5 and
        // combCount 1, then 4 characters from charOffset 0; offset 5 gives combCount -2, so it
        // becomes 0 and charOffset is 5-3=2.
        int combCount = Math.min(mOutputCombCount - offset, totalCount);
        if (combCount > 0) {
            byte[] combs = new byte[combCount * BYTES_PER_COMBINATION];
            int retCombCount = getCombinationsNative(mNativeDict, offset, combCount, combs);
            // combAddr is recomputed from i on every step because the inner loop advances it.
            for (int i = 0, combAddr = i * BYTES_PER_COMBINATION; i < retCombCount;
                    ++i, combAddr = i * BYTES_PER_COMBINATION) {
                // The high four bits of the first header byte give the character count, at most
                // 15.
                short wl = (short) ((combs[combAddr] & 0xFF) >> 4);
                ++combAddr;   // Skip the two header bytes.
                ++combAddr;

                // Get the string to output.
                values[i] = "";
                for (int zz = 0; zz < wl; ++zz) {
                    // The two combAddr++ reads evaluate left to right, joining a high and low byte
                    // into one char.
                    char tword = (char) (((combs[combAddr++] & 0xFF) << 8) | (combs[combAddr++] & 0xFF));
                    values[i] = values[i] + tword;
                }
            }

            count -= combCount;
        } else {
            combCount = 0;
        }

        if (count > 0) {
            int charOffset = 0;
            // When this page showed combinations, the characters start at the first one, since the
            // page crossed from combinations into characters.
            if (combCount == 0) {
                // support paging mode, set next page offset.
                charOffset = offset - mOutputCombCount;
            }
            byte[] outPut = new byte[count * BYTES_FOR_EACH_HANZI_IN_RESULT];
            Arrays.fill(outPut, (byte)0);
            count = getCandidatesListNative(
                    mNativeDict, charOffset, count,
                    outPut);

            for (int z = 0; z < count; ++ z) {
                // Within each five-byte entry only bytes 2 and 3, big-endian, form the character.
                char mapped = (char) (((outPut[z * BYTES_FOR_EACH_HANZI_IN_RESULT + 2] & 0xFF) << 8)
                        | (outPut[z * BYTES_FOR_EACH_HANZI_IN_RESULT + 3] & 0xFF));
                values[z + combCount] = String.valueOf(mapped);
            }
        }
        return values;
    }

    public String[] getResultBuShous() {
        if (mOutputBuShous == null || mOutputBuShouCount == 0 ) return null;

        // Characters are joined with spaces and split again, giving one string per bushou record.
        String temp = "";
        for (int i = 0; i < mOutputBuShouCount; i++) {
            char buShou = (char) (((mOutputBuShous[i * 3 + 1] & 0xFF) << 8) |
                                  (mOutputBuShous[i * 3 + 2] & 0xFF));

            temp += String.valueOf(buShou) + " ";
        }

        return temp.split(" ");
    }

    public int getBuShouIndex(int position) {
        // Reads the unsigned index byte of the given record, 0 to 255.
        return mOutputBuShous[position * 3] & 0xFF;
    }

    public String getBuShouStrokes(int position) {
        byte outBuffer[] = new byte[MAX_BUSHOU_STROKES];
        int index = getBuShouIndex(position);
        // The native call fills outBuffer with stroke bytes and returns how many; they are decoded
        // with the platform default charset.
        int strokesCount = getBuShouStrokesNative(mNativeDict, index, outBuffer);
        return new String(outBuffer, 0, strokesCount);
    }

    public void reset() {
        mOutputCharCount = 0;
        mOutputCombCount = 0;
        mOutputBuShouCount = 0;
        resetSearchNative(mNativeDict);
    }

    public void close() {
        // The check makes a second close() do nothing.
        if (mNativeDict != 0) {
            closeNative(mNativeDict);
            mNativeDict = 0;
        }
    }

    private native int openNative(AssetManager am, String sourceDir, int maxResultBuShou,
            int fullWordFreqMultiplier);
    private native int getSuggestionsNative(int dict, byte[] inputCodes, int codesSize,
            int offset, int maxWordLength, int maxHanZi,
            int selectedBuShouCount, byte[] selectedBuShous);
    private native int getCombinationCountNative(int dict);
    private native int getSuggestedBuShousNative(int dict, byte[] allBuShous);
    private native int getCombinationsNative(int dict, int offset, int maxWords, byte[] comb);
    private native int getCandidatesListNative(int dict, int charOffset, int maxHanZi,
            byte[] candidate);
    private native int getBuShouStrokesNative(int dict, int buShouIndex, byte[] out);

    private native void resetSearchNative(int dict);

    private native void closeNative(int dict);

    private native void updateHanZiPreference(int dict, int preference);

}
