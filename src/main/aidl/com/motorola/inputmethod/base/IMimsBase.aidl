package com.motorola.inputmethod.base;

/**
 * The hosted input method's side of the binder, called by the switcher.
 */
interface IMimsBase {
    void iSetInputMode(String inputMode);
    boolean iCanShowCandidateViewAtStartUp();
    void iSetBigFontFlag(boolean bigFlag);
}
