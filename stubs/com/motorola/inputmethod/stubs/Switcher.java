/*
 * Stand-in for the switcher, the maker's host input method that loads StrokeIME (not part of this
 * project). It hosts StrokeIME alone, answers its settings from its own SharedPreferences and
 * records the input methods and dialogs StrokeIME asks for instead of switching to them.
 */
package com.motorola.inputmethod.stubs;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.motorola.inputmethod.base.IMimsBase;
import com.motorola.inputmethod.base.ISwitcher;
import com.motorola.inputmethod.base.MIMSBase;
import com.motorola.inputmethod.stroke.StrokeIME;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts StrokeIME through attachSwitcher and forwards the lifecycle a host forwards.
 */
public class Switcher extends InputMethodService {
    /**
     * Name of the SharedPreferences the settings are answered from: StrokeIME's own keys
     * (ime_config_vibrate, ...) and candybar, haptic_feedback, itap, chinese_input_name; unset
     * ones answer off, 0 or null.
     */
    public static final String PREFS = "switcher";

    /** The hosted input method. */
    private StrokeIME mIme;
    /** What the hosted input method registered through setIMimsBase. */
    private IMimsBase mMimsBase;
    /** Ids passed to switchInputMethod, oldest first. */
    public final List<String> mSwitchedTo = new ArrayList<String>();
    /** Parameters of the input-mode dialog requests, oldest first. */
    public final List<String> mModeDialogs = new ArrayList<String>();
    /** Parameters of the layout dialog requests, oldest first. */
    public final List<String> mLayoutDialogs = new ArrayList<String>();

    private final ISwitcher.Stub mBinder = new ISwitcher.Stub() {
        public void setIMimsBase(IMimsBase mimsBase) {
            mMimsBase = mimsBase;
        }

        public boolean iIsKeyEnabled(int keycode) {
            return true;
        }

        public void iImplPopupInputModeDlg(String param) {
            mModeDialogs.add(param);
        }

        public void iSelectLayout(String param) {
            mLayoutDialogs.add(param);
        }

        public int iGetInputMethodCfgInt(String id) {
            return settings().getInt(id, 0);
        }

        public boolean iGetInputMethodCfgBool(String id) {
            return settings().getBoolean(id, false);
        }

        public String iGetInputMethodCfgString(String id) {
            return settings().getString(id, null);
        }

        public long[] iGetVibratePattern() {
            return null;
        }

        public boolean iSupportCandybar() {
            return settings().getBoolean("candybar", false);
        }

        public boolean iIsOMSPlatform() {
            return false;
        }

        public int iGetMetaState(int metaState) {
            return metaState;
        }

        public boolean iSupportHapticFeedback() {
            return settings().getBoolean("haptic_feedback", false);
        }

        public String iGetChineseInputName() {
            return settings().getString("chinese_input_name", null);
        }

        public boolean iIsItap() {
            return settings().getBoolean("itap", false);
        }

        public boolean iHasTChInput() {
            return false;
        }
    };

    private SharedPreferences settings() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** The hosted StrokeIME. */
    public StrokeIME getIme() {
        return mIme;
    }

    /** The IMimsBase StrokeIME registered, as the switcher calls it. */
    public IMimsBase getMimsBase() {
        return mMimsBase;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIme = new StrokeIME();
        mIme.attachSwitcher(this, this, mBinder);
        mIme.onCreate();
    }

    @Override
    public View onCreateInputView() {
        return mIme.onCreateInputView();
    }

    @Override
    public View onCreateCandidatesView() {
        return mIme.onCreateCandidatesView();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        mIme.onStartInput(attribute, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        mIme.onStartInputView(attribute, restarting);
        if (mIme.canShowCandidateViewAtStartUp()) {
            setCandidatesViewShown(true);
        }
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        mIme.onFinishInput();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        mIme.onFinishInputView(finishingInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mIme.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mIme.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mIme.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return mIme.onEvaluateFullscreenMode();
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        mIme.onWindowHidden();
    }

    @Override
    public void onDestroy() {
        mIme.onDestroy();
        super.onDestroy();
    }

    /**
     * Also shows or hides the area around the candidates: Android (12 and later) makes it follow
     * the candidates only when the extract view's state changes, so that state (shown, as
     * StrokeIME never hides it) is changed and changed back.
     */
    @Override
    public void setCandidatesViewShown(boolean shown) {
        super.setCandidatesViewShown(shown);
        setExtractViewShown(false);
        setExtractViewShown(true);
    }

    /** Records the id: this stand-in has no other input methods. */
    @Override
    public void switchInputMethod(String id) {
        // InputMethodService.switchInputMethod asks the system to make that input method current;
        // here StrokeIME stays current, and tests read mSwitchedTo instead.
        mSwitchedTo.add(id);
    }

    /** Drops StrokeIME's tag and hides the window, as the system would. */
    @Override
    public void requestHideSelf(int flags) {
        super.requestHideSelf(flags & ~MIMSBase.REQUEST_HIDE_SELF_IME_FLAG);
        hideWindow();
    }
}
