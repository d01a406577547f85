package com.motorola.inputmethod.base;

import com.motorola.inputmethod.base.IMimsBase;

/**
 * The switcher's side of the binder: the hosted input method registers its IMimsBase and asks
 * for key states, dialogs and settings.
 */
interface ISwitcher {
    void setIMimsBase(IMimsBase mimsBase);
    boolean iIsKeyEnabled(int keycode);
    void iImplPopupInputModeDlg(String param);
    void iSelectLayout(String param);
    int iGetInputMethodCfgInt(String id);
    boolean iGetInputMethodCfgBool(String id);
    String iGetInputMethodCfgString(String id);
    long[] iGetVibratePattern();
    boolean iSupportCandybar();
    boolean iIsOMSPlatform();
    int iGetMetaState(int metaState);
    boolean iSupportHapticFeedback();
    String iGetChineseInputName();
    boolean iIsItap();
    boolean iHasTChInput();
}
