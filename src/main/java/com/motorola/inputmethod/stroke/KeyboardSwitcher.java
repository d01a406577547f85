/*
 * Applies keyboard choices to the view of a StrokeIME. setKeyboard records the id in InputMode
 * and, for a recognised id, takes a LatinKeyboard from SkbPool, sets its tap state and installs it
 * in the view. It then calls setImeOptions to adjust keys for the current EditorInfo. setInputView
 * must run before setKeyboard or setImeOptions, since both dereference mInputView.
 */
package com.motorola.inputmethod.stroke;

import android.content.res.Resources;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.List;

/**************************************************************************************************
 *                                          CLASS DESCRIPTION
 *                                          KeyboardSwitcher
 *------------------------------------------------------------------------------------------------
 *   This class includes configuration mode of Stroke IME
 *------------------------------------------------------------------------------------------------
 */

public class KeyboardSwitcher {

    /*
     * The possible states of keyboard
     */
    public static final int MODE_TEXT = 1;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_IM = 6;

    public static final int MODE_TEXT_QWERTY = 0;
    public static final int MODE_TEXT_ALPHA = 1;
    public static final int MODE_TEXT_COUNT = 2;

    StrokeIME mContext;

    List<Keyboard> mKeyboards;

    LatinKeyboardView mInputView = null;

    KeyboardSwitcher(StrokeIME context) {
        mContext = context;
    }

    void setInputView(LatinKeyboardView inputView) {
        mInputView = inputView;
    }

    // look for main mode
    boolean isAlphabetMode() {
        // Compares the decoded mode from InputMode, so any symbol bit that is set makes this
        // false.
        int mode = InputMode.getInputKeyboard();
        return (mode == 0x0201)
                || (mode == 0x0202)
                || (mode == 0x0100);
    }

    public boolean setKeyboard(int id, boolean voiceItem) {
        boolean result = false;

        if (InputMode.isValidKeyboard(id)) {
            // The state is recorded even when no layout matches below, and the boolean that
            // setInputKeyboard returns is not checked.
            InputMode.setInputKeyboard(id);

            // Change main keyboard
            int resourceId = -1;

            // Only id 0x0200 selects a layout. For every other id, resourceId stays -1 and the
            // method returns false without touching the view.
            switch (id) {
            case 0x0200:
                resourceId = R.xml.bell;
                break;
            default:
                break;
            }

            if (resourceId != -1) {
                LatinKeyboard keyboard =
                        SkbPool.getInstance().getSoftKeyboard(mContext, resourceId);

                // Tap state is false for 0x0201 and true for 0x0202; otherwise it is the negation
                // of the flag set through InputMode.setItapStatus.
                if (id == 0x0201) {
                    keyboard.setTapState(false);
                } else if (id == 0x0202) {
                    keyboard.setTapState(true);
                } else {
                    keyboard.setTapState(!InputMode.getItapStatus());
                }

                mInputView.setKeyboard(keyboard);

                if (isAlphabetMode()) {
                    keyboard.enableShiftLock();
                }

                // This call runs after the keyboard is placed in the view, because setImeOptions
                // reads the keyboard back from mInputView.
                setImeOptions(voiceItem);
                result = true;
            }
        }

        return result;
    }

    public void setImeOptions(boolean voiceItem) {
        LatinKeyboard currentKeyboard =
            (LatinKeyboard) mInputView.getKeyboard();

        if (currentKeyboard != null) {
            // Shift and shift lock are cleared on every call, so a newly set keyboard starts
            // unshifted.
            currentKeyboard.setShiftLocked(false);
            currentKeyboard.setShifted(false);

            // Space key variation: 0 plain, 1 e-mail, 2 URL
            int variation = 0;

            EditorInfo ei = mContext.getCurrentInputEditorInfo();
            Resources res = mContext.getResources();

           if (ei != null) {
                currentKeyboard.setImeOptions(res, ei.imeOptions);
            }

            // Email is checked before URL. A field that is neither, or a null EditorInfo, keeps
            // variation 0.
            if (isEmailMode()) {
                variation = 1;
            } else if (isUrlMode()) {
                variation = 2;
            }

            currentKeyboard.setSpaceKeyOptions(res, variation);
            // True only when the decoded mode is 0x20800, which means base 0x0800 with bit 0x20000
            // set.
            if (isPhoneSymbolsMode()) {
                currentKeyboard.updatePauseWaitStrings(res);
            }

            if (InputMode.isCandybar()) {
                currentKeyboard.setCandybarIcon(res);
            }

            currentKeyboard.setVoiceOptions(res, voiceItem);
        }
    }

    private boolean isEmailMode() {
        boolean result = false;
        EditorInfo ei = mContext.getCurrentInputEditorInfo();

        if (ei != null) {
            // Class and variation are separate bit fields of inputType, so each is masked before
            // it is compared. A null EditorInfo gives false.
            int typeClass = ei.inputType & InputType.TYPE_MASK_CLASS;
            int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
            result =
                    (typeClass == InputType.TYPE_CLASS_TEXT)
                    && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        return result;
    }

    private boolean isPhoneSymbolsMode() {
        int mode = InputMode.getInputKeyboard();
        return (mode == 0x20800);
    }
    private boolean isUrlMode() {
        boolean result = false;
        EditorInfo ei = mContext.getCurrentInputEditorInfo();

        if (ei != null) {
            // Uses the same masking as isEmailMode, but matches URI text fields.
            int typeClass = ei.inputType & InputType.TYPE_MASK_CLASS;
            int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
            result =
                    (typeClass == InputType.TYPE_CLASS_TEXT)
                    && (variation == InputType.TYPE_TEXT_VARIATION_URI);
        }
        return result;
    }
}
