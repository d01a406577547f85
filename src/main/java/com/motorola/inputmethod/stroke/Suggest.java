/*
 * Produces prediction candidates for a prefix by merging words from a user dictionary with
 * predictions from a bound remote decoder service, paged through CandidateProvider. init() binds
 * the service asynchronously; the connection callback sets mIPinyinDecoderService, and predictions
 * are null until it arrives. getProvider() resets state and stores the prefix, then
 * getCandidates() walks suffixes of that prefix from the whole prefix down to its last char,
 * asking the user dictionary and then the service for each. Results are merged without repeats and
 * cached in mSuggests, and mDepth records which steps are done so later pages resume rather than
 * restart. addWord is the user dictionary's callback and collects words sorted by frequency.
 */
package com.motorola.inputmethod.stroke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.inputmethod.base.IPinyinDecoderService;
import com.motorola.inputmethod.base.PinyinBaseConstVar;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Suggest implements Dictionary.WordCallback, CandidateProvider {
    private IPinyinDecoderService mIPinyinDecoderService = null;
    private PinyinDecoderServiceConnection mPinyinDecoderServiceConnection;
    private Dictionary mUserDictionary;
    private Context mContext;
    /**
     * Words from the user dictionary for the current suffix with that suffix stripped, kept
     * parallel to mUADSugegstionFreqs, which is in descending order.
     */
    private ArrayList<String> mUADSugegstions = null; // the ones from UAD
    private ArrayList<Integer> mUADSugegstionFreqs = null;

    private String mPrefix = null;
    private int mSuffixLength = 0; // length of the suffix being read from the user dictionary
    private String[] mSuggests = null;

    /**
     * Step counter: step 2i queries the user dictionary for prefix.substring(i), step 2i+1 queries
     * the service; -1 after clear() means no step has run.
     */
    private int mDepth = 0;
    /**
     * Service predictions already taken for the current suffix, used as the start index of the
     * next request.
     */
    private int mPredictionsObtainedFromCurrentLevel = 0;

    private boolean mTcPreferred = false;

    private static final String TAG = "Suggest";

    public class PinyinDecoderServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPinyinDecoderService = IPinyinDecoderService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIPinyinDecoderService = null;
        }

    }

    public Suggest(Context context) {
        mContext = context;
    }

    public void init() {
        startPinyinDecoderService();

        mUADSugegstions = new ArrayList<String>();
        mUADSugegstionFreqs = new ArrayList<Integer>();
    }

    /**
     * The service is unbound only if a connection was created; cached predictions are cleared
     * either way.
     */
    public void close() {
        if (mPinyinDecoderServiceConnection != null) {
            mContext.unbindService(mPinyinDecoderServiceConnection);
            mIPinyinDecoderService = null;
        }
        clear();
    }

    private void clear() {
        mPrefix = null;
        mSuggests = null;
        // -1 makes the next query start at step 0, the user dictionary lookup for the full prefix.
        mDepth = -1;
        mPredictionsObtainedFromCurrentLevel = 0;
    }

    private boolean startPinyinDecoderService() {
        // Binding is attempted only while no service interface is held, and the same connection
        // object is reused; init() ignores the result.
        if (null == mIPinyinDecoderService) {
            Intent serviceIntent = new Intent(PinyinBaseConstVar.PINYIN_SERVICE_NAME)
                    .setPackage(PinyinBaseConstVar.PINYIN_SERVICE_PACKAGE);

            if (null == mPinyinDecoderServiceConnection) {
                mPinyinDecoderServiceConnection = new PinyinDecoderServiceConnection();
            }

            boolean ret = mContext.bindService(serviceIntent, mPinyinDecoderServiceConnection,
                    Context.BIND_AUTO_CREATE);
            if (!ret) {
                return false;
            }
        }
        return true;
    }

    public void setUserDictionary(Dictionary userDictionary) {
        mUserDictionary = userDictionary;
    }

    private String[] getChinesePredictions(final String prefix, int offset, int size) {
        // Prefixes longer than MAX_PREFIX_LENGTH chars give no predictions.
        if (prefix == null || prefix.length() == 0
                || !(prefix.length() <= StrokeIME.MAX_PREFIX_LENGTH)
                || size <= 0 || null == mIPinyinDecoderService) {
            return null;
        }

        String[] suggests = null; // return suggestions
        if (offset < 0) {
            offset = 0;
        }

        // A different prefix discards the cache and all step progress.
        if (!prefix.equals(mPrefix)) {
            clear();
        }
        if (null != mSuggests) {
            // The cache suffices if it covers the requested page or every step is done; for a
            // two-char prefix the last step is 3.
            if (mSuggests.length >= offset + size
                || mDepth >=  mPrefix.length() * 2 - 1) {
                suggests = copyOfRange(mSuggests, offset, size);
                return suggests;
            } else {
                // A cache too short for the page becomes the base that new steps append to.
                suggests = mSuggests;
            }
        }

        int preCount;
        int preCountObtain;
        // Each prefix is first queried from UAD, then from PD.
        for (int i = 0; i < prefix.length(); i++) {
            String tmpPrefix = prefix.substring(i);

            // Skipped when this suffix's dictionary step already ran for the current prefix.
            if (mDepth < i * 2) {
                if (null != mUserDictionary) {
                    mUADSugegstions.clear();
                    mUADSugegstionFreqs.clear();
                    mSuffixLength = tmpPrefix.length();
                    mUserDictionary.getWords(tmpPrefix, this);
                    if (mUADSugegstions.size() > 0) {
                        String[] UADSuggestions = new String[mUADSugegstions.size()];
                        mUADSugegstions.toArray(UADSuggestions);
                        suggests = combineStrArrays(suggests, UADSuggestions);

                        if (suggests.length >= offset + size) {
                            mSuggests = suggests;
                            // Only an exact fill marks this step done; otherwise mDepth stays
                            // lower and the step may repeat on a later page, with combineStrArrays
                            // dropping the repeated words.
                            if (suggests.length == offset + size) {
                                mDepth = i * 2;
                            }

                            suggests = copyOfRange(suggests, offset, size);
                            return suggests;
                        }
                    }
                }
                // Reached when the dictionary is absent or did not fill the page, so the step
                // counts as done.
                mDepth = i * 2;
            }

            if (mDepth < i * 2 + 1) {
                try {
                    preCount = mIPinyinDecoderService
                            .imGetPredictsNumNoUADWithTcPrefix(tmpPrefix);
                    preCountObtain = mPredictionsObtainedFromCurrentLevel;

                    // Set how many predictions should be obtained from the current prefix
                    if (preCount <= offset + size) {
                        preCount = preCount - preCountObtain;
                        mDepth = i * 2 + 1;
                        mPredictionsObtainedFromCurrentLevel = 0;
                    } else {
                        preCount = (offset + size) - preCountObtain;
                        mPredictionsObtainedFromCurrentLevel = (offset + size);
                    }

                    if (preCount > 0) {
                        List<String> suggestionList = mIPinyinDecoderService
                                .imGetPredictListWithTcPreference(
                                        preCountObtain, preCount, tmpPrefix, mTcPreferred);
                        String[] PinYinSuggests = new String[preCount];
                        suggestionList.toArray(PinYinSuggests);
                        suggests = combineStrArrays(suggests, PinYinSuggests);

                        if (suggests.length >= offset + size) {
                            mSuggests = suggests;

                            suggests = copyOfRange(suggests, offset, size);
                            return suggests;
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error when try to get suggestions!");
                }
                // Reached when this step did not fill the page, including after a RemoteException,
                // and marks the step done.
                mDepth = i * 2 + 1;
            }
        }

        // All steps are exhausted, so whatever was found is cached; an offset past its end yields
        // null.
        mSuggests = suggests;
        suggests = copyOfRange(suggests, offset, size);

        return suggests;
    }

    @Override
    public boolean addWord(char[] word, int wordOffset, int wordLength, int freq) {
        // Both lists grow together, so differing sizes mean their entries no longer line up.
        if (mUADSugegstionFreqs.size() != mUADSugegstions.size()) {
            Log.e(TAG, "Error when adding suggestion from UAD!");

            return false;
        }

        // Words no longer than the suffix would be empty after stripping, so they are skipped
        // while still returning true.
        if (wordLength <= mSuffixLength) {
            return true;
        }

        int position = 0;
        List<Integer> freqs = mUADSugegstionFreqs;
        // Since freqs has already sorted in descend order, just find the first entry which
        // freq is smaller than and insert before it.
        int size = freqs.size();
        // Equal frequencies go after existing ones, so ties keep arrival order; for freqs [9,5,5]
        // and freq 5 the position is 3.
        while (position < size && freq <= freqs.get(position)) {
            position++;
        }
        freqs.add(position, freq);
        // The searched suffix is removed from the front, e.g. suffix "ab" and word "abcd" store
        // "cd".
        mUADSugegstions.add(position, new String(word, wordOffset + mSuffixLength,
                wordLength - mSuffixLength));

        return true;
    }

    /**
     * Keeps the first array's order and appends entries of the second not found in it; repeats
     * within the second array are kept, and if either input is empty the other is returned as is.
     */
    private static String[] combineStrArrays(String[] StrArrayOne, String[] StrArrayTwo) {
        // return StrArrayTwo if StrArrayOne is empty
        if (null == StrArrayOne || StrArrayOne.length == 0) {
            return StrArrayTwo;
        }
        // return StrArrayOne if StrArrayTwo is empty
        if (null == StrArrayTwo || StrArrayTwo.length == 0) {
            return StrArrayOne;
        }

        String[] retStr0 = null;

        // Remove the repetitions
        String[] retStr1 = new String[StrArrayTwo.length];
        int validCount = 0;
        int length0 = StrArrayOne.length;
        int length1 = 0;

        for (int i = 0; i < StrArrayTwo.length; i++) {
            if (findString(StrArrayOne, StrArrayTwo[i]) < 0) {
                retStr1[validCount] = StrArrayTwo[i];
                validCount++;
            }
        }

        length1 = validCount;

        if (length0 > 0 || length1 > 0) {
            retStr0 = new String[length0 + length1];

            System.arraycopy(StrArrayOne, 0, retStr0, 0, length0);
            System.arraycopy(retStr1, 0, retStr0, length0, length1);
        }

        return retStr0;
    }

    private static int findString(String[] strList, String str) {
        if ((strList == null) || (strList.length == 0)) {
            return -1;
        }

        // A null or empty string is never found, so such entries from the second array are always
        // appended.
        if ((str == null) || (str.length() == 0)) {
            return -1;
        }

        int ret = -1;

        for (int i = 0; i < strList.length; i++) {
            if (str.equals(strList[i])) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns null when start is at or past the end, else at most size items; length 7, start 5,
     * size 10 copies 2.
     */
    private static String[] copyOfRange(String[] src, int start, int size) {
        if (src == null || src.length <= start) {
            return null;
        }

        int realCount = Math.min(size, src.length - start);

        Class<?> c = String.class;
        String[] copy = (String[]) Array.newInstance(c, realCount);
        System.arraycopy(src, start, copy, 0, realCount);

        return copy;
    }

    @Override
    public String[] getCandidates(int offset, int maxResults) {
        return getChinesePredictions(mPrefix, offset, maxResults);
    }

    @Override
    public boolean hasMoreCandidates(int count) {
        // True until the service step for the last suffix is done; count is ignored, and mPrefix
        // must have been set through getProvider().
        return mDepth < (mPrefix.length() * 2 - 1 );
    }

    public CandidateProvider getProvider(String input) {
        // Progress for any earlier prefix is dropped before the new input becomes the prefix that
        // getCandidates() queries.
        clear();
        mPrefix = input;

        return this;
    }

    void updateTcPreference(boolean tcPreferred) {
        mTcPreferred = tcPreferred;
    }
}
