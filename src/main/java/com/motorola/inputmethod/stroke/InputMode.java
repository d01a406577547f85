/*
 * Holds keyboard state that every caller shares, in static fields: a packed integer state id plus
 * several flags. setInputKeyboard writes the state and switchSymbolKeyboard toggles its symbol
 * bits. getInputKeyboard decodes the packed value into one mode code, which isItapMode,
 * getHighlightStateKey and callers compare against fixed constants.
 */
package com.motorola.inputmethod.stroke;

/**************************************************************************************************
 *                                          CLASS DESCRIPTION
 *                                            InputMode
 *-------------------------------------------------------------------------------------------------
 *                   Static values related with user actions
 *-------------------------------------------------------------------------------------------------
 */

public class InputMode {

    /**
     * Packed state. Bits 0x0F00 hold the base keyboard, bits 0x00FF and 0xF0000 hold sub-modes,
     * and bits 0xF000 hold symbol bits. It starts at zero, so getInputKeyboard returns 0 until a
     * keyboard is set.
     */
    private static int mKeyboardStateId;
    private static boolean mSwitchLater = false;
    private static String mChineseInputName;
    private static boolean mIsCandybar = false;
    private static boolean mItapStatus = true;

    public static void enableSwitchFlag() {
        mSwitchLater = true;
    }

    public static void disableSwitchFlag() {
        mSwitchLater = false;
    }

    public static boolean isSwitchLater() {
        return mSwitchLater;
    }

    public static boolean isSymbolShifted() {
        // 0xF000 & 0x4000 is just 0x4000, so only that one bit is tested.
        return (mKeyboardStateId & 0xF000 & 0x4000) != 0;
    }


    public static boolean isBellItap() {
        // Reads the raw state rather than the decoded mode. With state 0x4201 this is true while
        // isItapMode is false, because the symbol bit takes over getInputKeyboard.
        return (mKeyboardStateId & 0x0fff) == 0x0201;
    }

    public static void setCandybar() {
        mIsCandybar = true;
    }

    public static boolean isCandybar() {
        return mIsCandybar;
    }

    /**
     * Key -1 toggles bit 0x4000 and -199 toggles bit 0x8000. Key -2003 clears 0x8000 and then
     * toggles 0x2000. Any other code leaves pressKey at 0, so the state is unchanged and only the
     * current mode is returned.
     */
    public static int switchSymbolKeyboard(int keyCode) {
        int pressKey = 0;
        switch (keyCode) {
        case -1:
            pressKey = 0x4000;
            break;
        case -199:
            pressKey = 0x8000;
            break;
        case -2003:
            pressKey = 0x2000;
            mKeyboardStateId &= ~0x8000;
            break;
        default:
            break;
        }

        if ((mKeyboardStateId & pressKey) != 0) {
            mKeyboardStateId &= ~pressKey;
        } else {
            mKeyboardStateId |= pressKey;
        }

        return getInputKeyboard();
    }

    public static boolean setInputKeyboard(int keyboardId) {
        boolean resultOK = false;

        // Accepts ids from 0 to 1048574. An id with base bits replaces the whole state. An id with
        // only symbol bits clears the 0xF000 nibble and ORs in the id while keeping the base, so
        // state 0x0201 with id 0x4000 becomes 0x4201. An id with neither kind of bit, such as 0,
        // returns false and leaves the state alone.
        if (isValidKeyboard(keyboardId)) {
            if ((keyboardId & 0x0F00) != 0) {
                mKeyboardStateId = keyboardId;
                resultOK = true;
            } else {
                if (isSymbolKeyboard(keyboardId)) {
                    mKeyboardStateId &= ~0xF000;
                    mKeyboardStateId |= keyboardId;
                    resultOK = true;
                } else {
                    resultOK = false;
                }
            }
        }

        return resultOK;
    }

    public static boolean isSymbolKeyboard(int keyboardId) {
        return (keyboardId & 0xF000) != 0;
    }

    public static boolean isValidKeyboard(int keyboardId) {
        return keyboardId > -1 && keyboardId < 1048575;
    }

    public static int getInputKeyboard() {
        int inputState;

        // Symbol bits take priority over the base, and bit 0x8000 always yields 0x9000, so 0xC201
        // gives 0x9000. Otherwise base 0x0200 keeps its low byte (0x0201 stays 0x0201), base
        // 0x0800 keeps bits 0xF0000 (0x20800 stays 0x20800), and any other base drops its sub-mode
        // bits.
        if (isSymbolKeyboard(mKeyboardStateId)) {
            inputState = mKeyboardStateId & 0xF000;

            if ((inputState & 0x8000) != 0) {
                inputState = 0x9000;
            }
        } else {
            inputState = mKeyboardStateId & 0x0F00;

            if (inputState == 0x0200) {
                inputState |= mKeyboardStateId & 0x00FF;
            } else if (inputState == 0x0800) {
                inputState |= mKeyboardStateId & 0xF0000;
            }
        }

        return inputState;
    }

    public static int getReturnKeyboard() {
        // Returns the base alone, so 0x4201 gives 0x0200.
        return (mKeyboardStateId & 0x0F00);
    }

    public static boolean isItapMode() {
        return getInputKeyboard() == 0x0201;
    }

    public static int getHighlightStateKey() {
        int inputMode = InputMode.getInputKeyboard();
        // Returns -65535 for any decoded mode that is not listed, including every symbol mode.
        int keyCode = -65535;

        switch (inputMode) {
            case 0x0200:
                keyCode = -31;
                break;

            case 0x0201:
            case 0x0202:
                keyCode = -32;
                break;

            case 0x0204:
                keyCode = -34;
                break;

            case 0x0290:
            case 0x02A0:
            case 0x02B0:
            case 0x02C0:
                keyCode = -35;
                break;

            default:
              break;
        }
        return keyCode;
    }

    public static String getActivatedChineseInputName() {
        return mChineseInputName;
    }

    public static void setActivatedChineseInputName(String name) {
        mChineseInputName = name;
    }

    public static void setItapStatus(boolean status) {
        mItapStatus = status;
    }

    public static boolean getItapStatus() {
        return mItapStatus;
    }

}
