/*
 * Adapts an input-method implementation to run inside another InputMethodService, the switcher,
 * instead of as a service of its own. attachSwitcher supplies the switcher, the real Context and
 * an optional binder. After that, most window, connection, inflater and status-icon calls are
 * forwarded to the switcher; while none is attached they return null, 0 or false, or do nothing. A
 * second channel runs over the ISwitcher binder: protected getters fetch configuration and
 * platform facts from it, and the IMimsBase stub registered there lets the remote side push input
 * mode and big-font settings in and query candidate-view startup. Getters that fail remotely raise
 * a one-shot error flag, which getErrorState reads.
 */
package com.motorola.inputmethod.base;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;

public class MIMSBase extends InputMethodService {

    /**
     * Host service that receives forwarded calls. Only the first attachSwitcher sets it and
     * nothing replaces it, so null means not yet attached.
     */
    private InputMethodService mSwitcher = null;
    /**
     * Obtained from the context handed to attachSwitcher rather than from this service; it stays
     * null until then.
     */
    private LayoutInflater mRealInflater = null;
    /* this will be returned by getLayoutInflater() */

    private ISwitcher iSwitcherStub = null;

    /**
     * Set when a remote getter's binder call throws, and cleared at the start of most getters.
     * getErrorState reads and resets it, so each failure is reported at most once.
     */
    private boolean mbErrorState = false;

    public static final String TAG = "MIMSBase";

    /**
     * Bit 31; as an int this value is negative (Integer.MIN_VALUE).
     */
    public static final int REQUEST_HIDE_SELF_SWITCHER_FLAG = 0x80000000;
    /**
     * Bit 30. requestHideSelf ORs it into every flag set it forwards, so flags 0x1 reach the
     * switcher as 0x40000001, and it drops any request that already carries this bit.
     */
    public static final int REQUEST_HIDE_SELF_IME_FLAG = 0x40000000;

    /**
     * Inner classes holding only compile-time constants, so their fields are read as
     * MIMSBase.MODE.TAP and the like without any instance.
     */
    public class LANGUAGE {
        public static final String ENGLISH = "en";
        public static final String CHINESE = "zh";
    }

    public class ORIENTATION {
        public static final String LANDSCAPE = "landscape";
        public static final String PORTRAIT = "portrait";
    }

    public class REGION {
        public static final String HK = "HK";
        public static final String TW = "TW";
    };

    public class MODE {
        public static final String NUMERIC = "number";
        public static final String TAP = "tap";
        public static final String ITAP = "itap";
        public static final String PINYIN = "pinyin";
        public static final String ZHUYIN = "zhuyin";
        public static final String CANTONESEJIE = "cantonesejie";
        public static final String STROKE = "stroke";
        public static final String EMOTION = "emotion";
        public static final String SYMBOL = "symbol";
        public static final String SYMBOL_PAGE = "page";
    }

    public class LAYOUT {
        public static final String QWERTY = "qwerty";
        public static final String BELLPAD = "bellpad";
        public static final String FULLSCREENHANDWRITING = "fullscreenhandwriting";
        public static final String STANDARDHANDWRITING = "standardhandwriting";
    }

    /**
     * The colon-separated ids join a layout, a language and a mode: BELLPAD_TAP is LAYOUT.BELLPAD,
     * LANGUAGE.ENGLISH and MODE.TAP, and SYMBOL_PAGE appends MODE.SYMBOL_PAGE as a fourth part.
     * SWITCH and the NEXT ids are plain words with no colons.
     */
    public class IMID {
        public static final String SWITCH = "switchbutton";

        public static final String NEXTLANGUAGE = "nextlanguage";

        public static final String NEXTMODE = "nextmode";

        public static final String NEXTLAYOUT = "nextlayout";

        public static final String BELLPAD_TAP = "bellpad:en:tap";

        public static final String BELLPAD_ITAP = "bellpad:en:itap";

        public static final String SYMBOL = "bellpad:en:symbol";

        public static final String NUMERIC = "bellpad:en:number";

        public static final String EMOTION = "bellpad:en:emotion";

        public static final String RETURN = "bellpad:en:return";

        public static final String SYMBOL_PAGE = "bellpad:en:itap:page";
    }

    /**
     * Preference key strings; each names a stored setting, not its value.
     */
    public class SETTINGS {
        /**
         * Enable auto capital mode
         */
        public static final String AUTO_CAP = "ime_config_autocap";

        public static final String TRADITIONAL_CHINESE_REGION = "pref_traditional_chinese_habit";
        /**
         * Enable auto complete mode
         */
        public static final String AUTO_COMPLETE = "ime_config_autocomplete";

        public static final String AUTO_PUNCTUATE = "ime_auto_punctuate";

        /**
         * Enable quick fixes mode
         */
        public static final String QUICK_FIXES = "ime_config_quickfixes";

        /**
         * Enanle vibrate mode
         */
        public static final String KEY_VIBRATE = "ime_config_vibrate";

        public static final String VIBRATE_DURATION = "ime_config_vibrate_duration";

        /**
         * Enable sound mode
         */
        public static final String KEY_SOUND = "ime_config_sound";

        /**
         * Show suggestion
         */
        public static final String SUGGESTIONS = "ime_config_showsuggestions";

        public static final String FUZZY_PINYIN = "ime_config_fuzzy";

        /**
         * Enable HWR Brush effect
         */
        public static final String HWR_BRUSH = "ime_config_hwbrush";

        /**
         * HWR color
         */
        public static final String HWR_COLOR = "ime_config_hwcolor";

        /**
         * HWR watermark
         */
        public static final String HWR_WATERMARK = "ime_config_hwwatermark";

        /**
         * HWR speed
         */
        public static final String HWR_SPEED = "ime_config_hwspeed";

        /**
         * Voice dictation key
         */
        public static final String VOICE_DICTATION = "ime_voice_dictation_key";
    }

    /**
     * Intent action string for clearing the user dictionary.
     */
    public class INTENT {
        public static final String IME_SETTINGS_CLEAR_USER_DICTIONARY = 
            "com.motorola.inputmethod.settings.userdictionary.clear";
    }

    /**
     * Both codes are negative, outside the range of Android KeyEvent key codes.
     */
    public class KEY {
        public static final int LANGUAGE = -290;
        public static final int SWITCH = -102;
    }

    /**
     * Must run before any forwarding method has an effect. Only the first call attaches the
     * context and stores the switcher and inflater; ContextWrapper.attachBaseContext throws if a
     * base context is already set, and the null check keeps it to one call. Every call with a
     * non-null binder rebinds iSwitcherStub and registers mIMimsBase on it, so a later call can
     * replace the remote channel while keeping the first switcher.
     */
    public void attachSwitcher(InputMethodService switcher,
            Context context, IBinder b) {

        if (null == mSwitcher) {
            /* First use the real context to attach base context */
            attachBaseContext(context);
            mSwitcher = switcher;
            mRealInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // mIMimsBase is built by its field initializer during construction, so it is already
        // non-null here even though it is declared further down. If setIMimsBase throws,
        // iSwitcherStub stays assigned and later calls still use it.
        if (b != null) {
            try {
                iSwitcherStub = ISwitcher.Stub.asInterface(b);
                iSwitcherStub.setIMimsBase(mIMimsBase);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "IBinder throws RemoteException");
            }
        }
    }

    public InputMethodService getInputMethodService() {
        return mSwitcher;
    }

    /**
     * Defaults to true, so keys count as enabled when no binder is attached or the remote call
     * fails.
     */
    public boolean isKeyEnabled(int keycode) {
        boolean retval = true;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iIsKeyEnabled(keycode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Overrides the service callback with an empty body and does not call super.
     */
    public void onCreate() {

    }

    /**
     * Queried remotely through iCanShowCandidateViewAtStartUp; returns true unless a subclass
     * overrides it.
     */
    public boolean canShowCandidateViewAtStartUp() {
        return true;
    }

    /**
     * Does nothing without a binder; a RemoteException is only printed, not reported to the
     * caller.
     */
    public void popupInputModeDlg() {
        if (null != iSwitcherStub) {
            try {
                iSwitcherStub.iImplPopupInputModeDlg("fd");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void popupLayoutDlg() {
        if (null != iSwitcherStub) {
            try {
                iSwitcherStub.iSelectLayout("fd");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {

    }

    public void onConfigurationChanged(Configuration newconfig) {
        Log.d(TAG, "onConfigurationChanged()");
    }

    /**
     * Always false, independent of the switcher; isFullscreenMode, by contrast, asks the switcher.
     */
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    public void onFinishInputView(boolean finishingInput) {
        Log.d(TAG, "onFinishInputView()");
    }

    public void onInitializeInterface() {
        Log.d(TAG, "onInitializeInterface()");
    }

    /**
     * Returning false reports the key as unhandled unless a subclass overrides this.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Empty hook that the IMimsBase stub calls when the remote side sets an input mode.
     */
    public void setInputMode(String inputMode) {
    }

    public void onAppPrivateCommand(String action, Bundle data) {
    };

    /**
     * Returns the switcher's window, not this service's own, or null when unattached.
     */
    public Dialog getWindow() {
        return (null == mSwitcher) ? null : mSwitcher.getWindow();
    }

    /* Override some IMs API: */

    public int getMaxWidth() {
        return (null == mSwitcher) ? 0 : mSwitcher.getMaxWidth();
    }

    public InputBinding getCurrentInputBinding() {
        return (null == mSwitcher) ? null : mSwitcher.getCurrentInputBinding();
    }

    public InputConnection getCurrentInputConnection() {
        return (null == mSwitcher) ? null : mSwitcher
                .getCurrentInputConnection();
    }

    public EditorInfo getCurrentInputEditorInfo() {
        return (null == mSwitcher) ? null : mSwitcher
                .getCurrentInputEditorInfo();
    }

    public void setCandidatesViewShown(boolean shown) {
        if (null != mSwitcher) {
            mSwitcher.setCandidatesViewShown(shown);
        }
    }

    /**
     * Same effect as showStatusIcon; both call the switcher's showStatusIcon.
     */
    public void setStatusIcon(int resId) {
        if (null != mSwitcher) {
            mSwitcher.showStatusIcon(resId);
        }
    }

    /**
     * Passes the caller's Insets object on, so the switcher fills it in; with no switcher,
     * outInsets is left untouched.
     */
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        if (null != mSwitcher) {
            mSwitcher.onComputeInsets(outInsets);
        }
    }

    public void switchInputMethod(String id) {
        if (null != mSwitcher) {
            mSwitcher.switchInputMethod(id);
        }
    }

    /**
     * Replaces the service's own inflater with the one from the attached context; returns null
     * before attachSwitcher.
     */
    public LayoutInflater getLayoutInflater() {
        return mRealInflater;
    }

    /**
     * Forwards the flags unchanged, unlike requestHideSelf, which adds REQUEST_HIDE_SELF_IME_FLAG.
     */
    public void dismissSoftInput(int flags) {
        if (null != mSwitcher) {
            mSwitcher.requestHideSelf(flags);
        }
    }

    public void showWindow(boolean focusable) {
        if (null != mSwitcher) {
            mSwitcher.showWindow(focusable);
        }
    }

    public boolean isFullscreenMode() {
        return (null == mSwitcher) ? false : mSwitcher.isFullscreenMode();
    }

    public void setExtractView(View view) {
        if (null != mSwitcher) {
            mSwitcher.setExtractView(view);
        }
    }

    public void setCandidatesView(View view) {
        if (null != mSwitcher) {
            mSwitcher.setCandidatesView(view);
        }
    }

    public void showStatusIcon(int iconResId) {
        if (null != mSwitcher) {
            mSwitcher.showStatusIcon(iconResId);
        }
    }

    public void hideStatusIcon() {
        if (null != mSwitcher) {
            mSwitcher.hideStatusIcon();
        }
    }

    /**
     * The only forwarder with a fallback: when unattached it sends the character through this
     * service's own sendKeyChar.
     */
    public void sendKeyChar(char charCode) {
        if (null != mSwitcher) {
            mSwitcher.sendKeyChar(charCode);
        } else {
            super.sendKeyChar(charCode);
        }
    }

    /**
     * Does nothing while no switcher is attached.
     */
    public void requestHideSelf(int flags) {
        if (null != mSwitcher) {
            // Forward only requests not yet tagged with the IME flag,
            // tagging them before handing them to the switcher.
            if ((flags & REQUEST_HIDE_SELF_IME_FLAG) == 0) {
                mSwitcher.requestHideSelf(flags
                        | REQUEST_HIDE_SELF_IME_FLAG);
            }

        }
    }

    /* Override some IMs API End */

    private IMimsBase.Stub mIMimsBase = new IMimsBase.Stub() {

        // Binder entry points that attachSwitcher registers on the switcher. Each calls the
        // matching method of this object, so overriding setInputMode,
        // canShowCandidateViewAtStartUp or setBigFontFlag changes what the remote side gets.
        public void iSetInputMode(String inputMode) throws RemoteException {
            setInputMode(inputMode);

        }

        public boolean iCanShowCandidateViewAtStartUp()
                throws RemoteException {
            return canShowCandidateViewAtStartUp();
        }

        public void iSetBigFontFlag(boolean bigFlag) throws RemoteException {
            setBigFontFlag(bigFlag);
        }

    };

    /**
     * One-shot read. For example, if getImeCfgInt's remote call throws, it returns 0; the next
     * getErrorState then returns true and the one after returns false. With no binder attached,
     * the getters return defaults and leave the flag false.
     */
    protected boolean getErrorState() {
        if (mbErrorState) {
            mbErrorState = false;
            return true;
        }

        return false;
    }

    /**
     * Clears the flag before calling so that it reflects only this call. A stored 0 and a failure
     * both return 0; getErrorState tells them apart.
     */
    protected int getImeCfgInt(String id) {
        int retval = 0;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetInputMethodCfgInt(id);
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected boolean getImeCfgBool(String id) {
        boolean retval = false;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetInputMethodCfgBool(id);
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected String getImeCfgString(String id) {
        String retval = null;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetInputMethodCfgString(id);
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * May return null, either as the remote answer or on failure or with no binder.
     */
    protected long[] getVibPattern() {
        long[] retval = null;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetVibratePattern();
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected boolean supportCandybar() {
        boolean retval = false;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iSupportCandybar();
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected boolean isOMSPlatform() {
        boolean retval = false;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iIsOMSPlatform();
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Returns 0 on failure or with no binder, and neither clears nor sets the error flag, so
     * getErrorState afterwards reflects an earlier call.
     */
    protected int getMetaState(int metaState) {
        int retval = 0;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetMetaState(metaState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected boolean supportHapticFeedback() {
        boolean retval = false;
        mbErrorState = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iSupportHapticFeedback();
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Empty hook reached through iSetBigFontFlag.
     */
    protected void setBigFontFlag(boolean bigFlag) {
    }

    /**
     * Sets the error flag on failure but does not clear it first, so a flag left by an earlier
     * getter survives a successful call here.
     */
    protected String getChineseInputName() {
        String retval = null;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iGetChineseInputName();
            } catch (RemoteException e) {
                mbErrorState = true;
                e.printStackTrace();
            }
        }
        return retval;
    }
    
    /**
     * Like hasTChInput, returns false on failure or with no binder and leaves the error flag
     * untouched.
     */
    protected boolean getItapStatus() {
        boolean retval = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iIsItap();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    protected boolean hasTChInput() {
        boolean retval = false;
        if (null != iSwitcherStub) {
            try {
                retval = iSwitcherStub.iHasTChInput();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }
}
