/*
 * Keeps a user word list for the stroke input method: rows whose locale is null or the default
 * locale are read from a content provider into an in-memory character trie, which answers word
 * checks and prefix completions. addWord writes to both the trie and the provider, and deletes the
 * first row the provider returns once the row count passes a cap. Two counters track how far the
 * trie and the provider have drifted apart and set a reload flag. getWords, isValidWord and
 * addWord check that flag and rebuild the trie before they use it. One shared instance is created
 * through getInstance.
 */
package com.motorola.inputmethod.stroke;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserDictionary extends Dictionary {
	
	/**
	 * Added to a stored word's frequency each time updateWord finds that word again; the sum is
	 * capped at UAD_WORD_MAX_FREQ.
	 */
	public final static int INPUT_UAD_FREQUENCE = 1;
	public static final int UAD_WORD_MAX_FREQ = 255;
	/**
	 * Words must be strictly shorter than this to enter the trie or the provider, so at most 7
	 * characters; it also sizes the mWordBuilder scratch buffer.
	 */
	public static final int MAX_WORD_LENGTH = 8;
	private static final int MAX_CONTENT_NUM = 2000;
	/**
	 * When contentNumInMem exceeds contentNum by at least this many, the next read rebuilds the
	 * trie from the provider.
	 */
	private static final int RELOAD_NUM = 100;
	private static final String[] PROJECTION = { 
		"_id", 
		"word",
		"frequency"};
	private static final int INDEX_FREQUENCY = 2;
	private static UserDictionary mInstance = null;
	private static final char QUOTE = '\'';
	private static final int INDEX_ID = 0;
	private static final int INDEX_WORD = 1;
	/**
	 * Top level of the trie; a path of Node codes from here that ends on a terminal node spells
	 * one stored word.
	 */
	List<Node> mRoots = new ArrayList<Node>();
	
	private int mMaxDepth;
	private int mInputLength;
	private Context mContext = null;
	private boolean mRequiresReload = false;
	/**
	 * contentNum counts rows believed to be in the provider, while contentNumInMem counts distinct
	 * words added to the trie.
	 */
	private int contentNum = 0;
	private int contentNumInMem = 0;
	/**
	 * Scratch buffer reused by every getWords call; the synchronized entry points keep one search
	 * using it at a time.
	 */
	private char[] mWordBuilder = new char[MAX_WORD_LENGTH];
	private UserDictionary(Context context) {
		mContext = context;
		contentNum = 0;
		contentNumInMem = 0;
		loadDictionary();
    }

	/**
	 * Double-checked creation: only the Context from the first call is kept, and later contexts
	 * are ignored.
	 */
	public static UserDictionary getInstance(Context context) {
		if (mInstance == null) {
			synchronized (UserDictionary.class) {
				if (mInstance == null) {
					mInstance = new UserDictionary(context);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Rebuilds the trie from scratch and sets both counters to the row count. With a null context
	 * the reload flag stays as it was.
	 */
	private void loadDictionary() {
        if (mContext != null) {
            Cursor cursor = mContext.getContentResolver().query(MotoUserDictionary.Words.CONTENT_URI, PROJECTION,
                    "(locale IS NULL) or (locale=?)", new String[] { Locale.getDefault().toString() }, null);

            if (cursor != null) {
                addWords(cursor);
                contentNum = cursor.getCount();
                contentNumInMem = contentNum;
                cursor.close();
            }
            mRequiresReload = false;
        }
    }
	
	private Cursor getNewCursor() {
	    Cursor cursor = null;
	    
	    if(mContext != null) {
            cursor = mContext.getContentResolver().query(MotoUserDictionary.Words.CONTENT_URI, PROJECTION,
                    "(locale IS NULL) or (locale=?)", new String[] { Locale.getDefault().toString() }, null);
	    }

	    return cursor;
	}
	
	/**
	 * Order matters: pending reload first, then trimming the provider, then the trie and provider
	 * updates, then recomputing the reload flag.
	 */
	public synchronized void addWord(final String word, final int frequency) {
	    if (mRequiresReload) loadDictionary();
	    
	    // Trim step: once the local count passes 2000, the provider is re-queried, and one row is
	    // deleted only if its real count is also above the cap.
	    if(contentNum > MAX_CONTENT_NUM) {
	        final Cursor cursor = getNewCursor();
	        
	        if(cursor != null) {
                if(cursor.getCount() > MAX_CONTENT_NUM && mContext != null) {
                    int itemId;
                    Uri delURI=null;
                    String delStr=null;

                    // Remove the first (oldest) entry to keep the dictionary bounded
                    cursor.moveToFirst();
                    itemId = cursor.getInt(INDEX_ID);
                    // Deletes a single row by appending its _id to the words URI.
                    delStr = "content://motosmarthandwriting_user_dictionary/words/" + itemId; 
                    delURI = Uri.parse(delStr);
                    mContext.getContentResolver().delete(delURI, null, null);
                    contentNum--;
                }
                cursor.close();
	        }
	    }

	    // Words of 8 or more characters are ignored entirely, neither stored in memory nor
	    // written.
	    if (word.length() < MAX_WORD_LENGTH) {
	        // addWordRec returns true when the node for the last character already existed, even
	        // if it was only a prefix (adding "ab" after "abc"), so the in-memory count then stays
	        // unchanged.
	        if( !addWordRec(mRoots, word, 0, frequency) ) contentNumInMem++;

            // An existing provider row only has its frequency bumped; otherwise a new row is
            // inserted and counted.
            if( !updateWord( word ) ) {
                MotoUserDictionary.Words.addWord(mContext, word,
                        frequency, 1);
                contentNum++;
            }
            
	        // Example: 150 words in memory against 50 rows gives a gap of 100, which marks the
	        // trie for reload.
	        if ((contentNumInMem - contentNum) >= RELOAD_NUM) {
	            mRequiresReload = true;
	        } else {
	            mRequiresReload = false;
	        }
	    }
	}
	
    
	/**
	 * Deletes every provider row but leaves the trie in place; the flag makes the next read call
	 * loadDictionary, which empties the trie and resets the counters.
	 */
	public synchronized void clearUAD() {
		if (mContext != null) {
			mContext.getContentResolver().delete(
					MotoUserDictionary.Words.CONTENT_URI, null, null);
			mRequiresReload = true;
		}
	}
	
	@Override
    public synchronized void getWords(final CharSequence codes, final WordCallback callback)
    {
        if (mRequiresReload) loadDictionary();
        mInputLength = codes.length();
        mMaxDepth = MAX_WORD_LENGTH;
        // Starts at depth 0 and input index 0, not in completion mode, with a weight of 1.0.
        getWordsRec(mRoots, codes, 
                mWordBuilder, 0, false, 1.0f, 0, callback);
    }
	
	@Override
	public synchronized boolean isValidWord(final CharSequence word) {
	    if (mRequiresReload) loadDictionary();
        return isValidWordRec(mRoots, word, 0, word.length());
    }
	
	/**
	 * Matches one character per trie level. It returns true only when the node for the final
	 * character is terminal, so a stored prefix alone is not a valid word.
	 */
	private boolean isValidWordRec(List<Node> children, final CharSequence word, final int offset, final int length)  {
        int count = children.size();
        int currentChar = word.charAt(offset);
        for (int j = 0; j < count; j++) {
            Node node = children.get(j);
            if (node.code == currentChar) {
                if (offset == length - 1) {
                    if (node.terminal) return true;
                } else {
                    if (node.children != null && isValidWordRec(node.children, word, offset + 1, length))
                        return true;
                }
            }
        }
        return false;
    }
	
    /**
     * Walks the trie in step with the input codes. A quote node in the trie is passed over without
     * using an input character, unless the input itself has a quote. Once every input character is
     * matched, the walk switches to completion mode and reports every terminal word below at
     * frequency times snr.
     */
    private void getWordsRec(List<Node> roots, final CharSequence codes, final char[] word, 
            int depth, boolean completion, float snr, int inputIndex, WordCallback callback) {

        final int count = roots.size();
        final int codeSize = mInputLength;
        // Prune out words that are longer than the maximum depth
        if (depth > mMaxDepth) {
            return;
        }
        int currentChars = -1;
        // Input used up: from here every node is a completion candidate whatever its code.
        if (codeSize <= inputIndex) {
            completion = true;
        } else {
            currentChars = codes.charAt(inputIndex);
        }
        
        for (int i = 0; i < count; i++) {
            Node node = roots.get(i);
            final char c = node.code;
            final boolean terminal = node.terminal;
            final List<Node> children = node.children;
            final int freq = node.frequency;
            if (completion) {
                word[depth] = c;
                if (terminal) {
                    // Stop when the callback refuses further words
                    if (!callback.addWord(word, 0, depth + 1, (int)(freq * snr))) {
                        return;
                    }
                }
                if (children != null) {
                    getWordsRec(children, codes, word, depth + 1, 
                            completion, snr, inputIndex, callback);
                }
            } else if (c == QUOTE && currentChars != QUOTE) {
                // Skip the ' and continue deeper                       
                word[depth] = c;
                if (children != null) {
                    getWordsRec(children, codes, word, depth + 1, 
                            false, snr, inputIndex, callback);
                }
            } else if (currentChars == -1) {
                return;
            } else if (currentChars == c) {
                word[depth] = c; 
                // This node matches the last input character, e.g. input "ab" at depth 1.
                if (codeSize == depth + 1) {
                    if (terminal) {
                        // Exact input matches are not reported again
                        if (!same(word, depth + 1, codes)) {
                            // A word exactly as long as the input is reported at double weight, so
                            // frequency 10 becomes 20.
                            callback.addWord(word, 0, depth + 1, (int)(freq * snr * 2));
                        }
                    }
                    if (children != null) {
                        // Longer words that share this prefix follow in completion mode at normal
                        // weight.
                        getWordsRec(children, codes, word, depth + 1, 
                                true, snr, inputIndex + 1, callback);
                    }
                } else if (children != null) {
                    getWordsRec(children, codes, word, depth + 1,
                            false, snr, inputIndex + 1, callback);
                }
            }
        }
    }

	private void addWords(Cursor cursor) {
        // A fresh root list replaces the old trie, so words that are gone from the provider
        // disappear from memory.
        mRoots = new ArrayList<Node>();

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String word = cursor.getString(INDEX_WORD);
                int frequency = cursor.getInt(INDEX_FREQUENCY);
                if (word.length() < MAX_WORD_LENGTH) {
                    addWordRec(mRoots, word, 0, frequency);
                }
                cursor.moveToNext();

            }
        }
    }

    /**
     * Finds or creates one node per character. It returns whether the last character's node
     * already existed, as reported back up from the deepest call.
     */
    private boolean addWordRec(final List<Node> children, final String word, final int depth, final int frequency) {
        final int wordLength = word.length();
        final char c = word.charAt(depth);
        // Does children have the current character?
        final int childrenLength = children.size();
        Node childNode = null;
        boolean found = false;
        for (int i = 0; i < childrenLength; i++) {
            childNode = children.get(i);
            if (childNode.code == c) {
                found = true;
                break;
            }
        }
        if (!found) {
            childNode = new Node();
            childNode.code = c;
            children.add(childNode);
        }
        if (wordLength == depth + 1) {
            // Terminate this word
            childNode.terminal = true;
            // Frequencies accumulate: adding "ab" with 3 and again with 4 leaves the node at 7.
            childNode.frequency += frequency;
        } else {
            if (childNode.children == null) {
                childNode.children = new ArrayList<Node>();
            }
            found = addWordRec(childNode.children, word, depth + 1, frequency);
        }
        return found;
    }

    static class Node {
        char code;
        List<Node> children;
        int frequency;
        boolean terminal;
    }
    
    //return true if find, or false
    private boolean updateWord( String word ) {
        boolean ret = false;

        if( mContext != null ){
            final ContentResolver resolver = mContext.getContentResolver();
            Cursor res = null;
            StringBuilder selection = new StringBuilder("word");
            selection.append("=? and ((locale IS NULL) or (locale=?))");

            try {
                res = resolver.query(
                        MotoUserDictionary.Words.CONTENT_URI,
                        PROJECTION,
                        selection.toString(),
                        new String[] { word, Locale.getDefault().toString() },
                        null);
            } catch ( IllegalArgumentException ex ) {
                mRequiresReload = false;
            }
            if( res == null ) {
                mRequiresReload = false;
            } else {
                if ( res.moveToFirst() ) {
                    int freq = res.getInt(INDEX_FREQUENCY);
                    int id = res.getInt(INDEX_ID);
   
                    selection = new StringBuilder("_id");
                    selection.append("=");
                    selection.append(id);
                    freq += INPUT_UAD_FREQUENCE;
                    // Example: a stored 255 becomes 256 and is clamped back to 255.
                    if( freq > UAD_WORD_MAX_FREQ ) freq = UAD_WORD_MAX_FREQ;
                    ContentValues values = new ContentValues();
                    values.put("frequency", freq);
                    try {
                        resolver.update(
                                MotoUserDictionary.Words.CONTENT_URI,
                                values,
                                selection.toString(),
                                null);
                        ret = true;
                    } catch ( IllegalArgumentException ex ) {
                        mRequiresReload = false;
                    }
                }
                res.close();
            }
        }
        
        return ret;
    }

}
