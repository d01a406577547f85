/*
 * Finds the enter, space, English and voice keys once, when the layout is loaded, by each key's
 * first code. It also keeps the label, icon or width the layout gave them, so each setter can
 * overwrite a key and later put the layout's value back. The setters are independent and may be
 * called in any order after construction, and one whose key is missing does nothing. Shift lock
 * takes two steps: enableShiftLock must come first, or setShiftLocked never locks. The pause, wait
 * and switch keys are not cached; their setters scan every key on each call.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;

/**
 * The stroke keyboard with the keys the editor and the switcher's settings change: the enter
 * key's action label, the space key's label, the English key's tap or iTap label, the switch
 * key's candybar icon, the voice key and the shift lock.
 */
public class LatinKeyboard extends Keyboard {

    /**
     * Only codes[0], a key's primary code, is compared. 10 and 32 are the newline and space
     * characters, and the ',' and ';' characters double as the phone pad's pause and wait codes.
     */
    private static final int KEYCODE_ENTER = 10;
    private static final int KEYCODE_SPACE = 32;
    private static final int KEYCODE_ENGLISH = -32;
    private static final int KEYCODE_SWITCH = -102;
    private static final int KEYCODE_VOICE = -291;
    private static final int KEYCODE_PAUSE = ',';
    private static final int KEYCODE_WAIT = ';';

    /** The English key's label while iTap, not multi-tap, is the English input. */
    private static final String LABEL_ITAP = "iTap";

    /**
     * Set once in the constructor and only read back by getXmlResId.
     */
    private int mXmlResId;

    /**
     * Each stays null when the layout has no key with that primary code, so every method that uses
     * one checks it first.
     */
    private Key mEnterKey;
    private Key mSpaceKey;
    private Key mEnglishKey;
    private Key mVoiceKey;

    /** The labels and icons the XML gives these keys, restored when an option is cleared. */
    private CharSequence mEnterLabel;
    private Drawable mEnterIcon;
    private CharSequence mSpaceLabel;
    private CharSequence mEnglishLabel;
    /**
     * The voice key's width from the layout, which setVoiceOptions gives back when voice input is
     * offered again.
     */
    private int mVoiceKeyWidth;

    /**
     * mShiftLocked can only be true while mShiftLockEnabled is, because setShiftLocked ANDs the
     * two; nothing here clears mShiftLockEnabled once it is set.
     */
    private boolean mShiftLockEnabled;
    private boolean mShiftLocked;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        // Passes mode 0 on to Keyboard's constructor.
        this(context, xmlLayoutResId, 0);
    }

    public LatinKeyboard(Context context, int xmlLayoutResId, int mode) {
        super(context, xmlLayoutResId, mode);
        mXmlResId = xmlLayoutResId;
        // Needs every key to have at least one code. If two keys share a code, the later key wins,
        // and its label is the one that is kept and restored.
        for (Key key : getKeys()) {
            switch (key.codes[0]) {
                case KEYCODE_ENTER:
                    mEnterKey = key;
                    mEnterLabel = key.label;
                    mEnterIcon = key.icon;
                    break;
                case KEYCODE_SPACE:
                    mSpaceKey = key;
                    mSpaceLabel = key.label;
                    break;
                case KEYCODE_ENGLISH:
                    mEnglishKey = key;
                    mEnglishLabel = key.label;
                    break;
                case KEYCODE_VOICE:
                    mVoiceKey = key;
                    mVoiceKeyWidth = key.width;
                    break;
                default:
                    break;
            }
        }
    }

    /** Returns the XML the keyboard was loaded from. */
    public int getXmlResId() {
        return mXmlResId;
    }

    /**
     * Shows on the English key which English input it switches to: its own label for
     * multi-tap, "iTap" for iTap.
     *
     * @param tap true for multi-tap
     */
    public void setTapState(boolean tap) {
        if (mEnglishKey != null) {
            // The label saved at construction comes back for multi-tap, so switching to iTap and
            // back loses nothing.
            mEnglishKey.label = tap ? mEnglishLabel : LABEL_ITAP;
        }
    }

    /** Lets setShiftLocked lock the shift. */
    public void enableShiftLock() {
        mShiftLockEnabled = true;
    }

    /**
     * Locks or unlocks the shift; locking, which needs enableShiftLock first, also shifts.
     */
    public void setShiftLocked(boolean shiftLocked) {
        // Example: without enableShiftLock, setShiftLocked(true) leaves mShiftLocked false and
        // does not shift. Unlocking never calls setShifted(false), so the keyboard stays shifted
        // until something else clears it.
        mShiftLocked = shiftLocked && mShiftLockEnabled;
        if (mShiftLocked) {
            setShifted(true);
        }
    }

    public boolean isShiftLocked() {
        return mShiftLocked;
    }

    /**
     * Labels the enter key with the editor's action: go, next, done, send or the search icon;
     * otherwise it keeps its own label.
     */
    public void setImeOptions(Resources res, int imeOptions) {
        if (mEnterKey == null) {
            return;
        }
        // Resetting first stops an earlier editor's label or search icon from staying on a field
        // that has no action, for example a search field followed by a plain one.
        mEnterKey.label = mEnterLabel;
        mEnterKey.icon = mEnterIcon;
        // Because IME_FLAG_NO_ENTER_ACTION is kept by the mask, a field that sets it never equals
        // a bare action. For example, IME_ACTION_GO with that flag falls to default and keeps the
        // layout's label.
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.label = res.getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.label = res.getText(R.string.label_done_key);
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.label = res.getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                // The label is cleared so that only the icon shows. The bounds are set to the
                // drawable's own size because a drawable is drawn within its bounds.
                mEnterKey.label = null;
                mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
                mEnterKey.icon.setBounds(0, 0, mEnterKey.icon.getIntrinsicWidth(),
                        mEnterKey.icon.getIntrinsicHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Labels the space key for the field: 0 plain, 1 e-mail, 2 URL.
     */
    public void setSpaceKeyOptions(Resources res, int variation) {
        if (mSpaceKey == null) {
            return;
        }
        // Any other value, 0 included, puts back the layout's label.
        switch (variation) {
            case 1:
                mSpaceKey.label = res.getText(R.string.label_email_space);
                break;
            case 2:
                mSpaceKey.label = res.getText(R.string.label_url_space);
                break;
            default:
                mSpaceKey.label = mSpaceLabel;
                break;
        }
    }

    /** Labels the phone pad's ',' key pause and its ';' key wait. */
    public void updatePauseWaitStrings(Resources res) {
        // Every ',' and ';' key is relabelled, but its codes are left as they are. No method here
        // puts the old labels back.
        for (Key key : getKeys()) {
            if (key.codes[0] == KEYCODE_PAUSE) {
                key.label = res.getText(R.string.label_pause);
            } else if (key.codes[0] == KEYCODE_WAIT) {
                key.label = res.getText(R.string.label_wait);
            }
        }
    }

    /** Shows the bell keyboard's candybar icon on the switch key instead of its label. */
    public void setCandybarIcon(Resources res) {
        for (Key key : getKeys()) {
            // Every switch key gets the icon, and its label is cleared so the icon shows. Nothing
            // here puts the label back.
            if (key.codes[0] == KEYCODE_SWITCH) {
                key.icon = res.getDrawable(R.drawable.moto_switch_icon_bell);
                key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(),
                        key.icon.getIntrinsicHeight());
                key.label = null;
            }
        }
    }

    /**
     * Shows the voice key only while voice input is offered; hidden, it has no width, so it is
     * neither drawn nor touched.
     */
    public void setVoiceOptions(Resources res, boolean voiceItem) {
        if (mVoiceKey != null) {
            // Only this key's width changes; the x of this key and of its neighbours is left
            // alone.
            mVoiceKey.width = voiceItem ? mVoiceKeyWidth : 0;
        }
    }
}
