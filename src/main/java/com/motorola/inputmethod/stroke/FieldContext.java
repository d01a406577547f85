/*
 * Gathers a text field's identity, its input type and options, and the language settings into one
 * Bundle when the object is built. conn is never read. getBundle returns that same Bundle rather
 * than a copy, so entries a caller adds or changes show in later calls.
 */
package com.motorola.inputmethod.stroke;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Describes the text field that voice input is started from. The recognizer receives it as a
 * Bundle in its intent, and the voice blacklist matches on its package name.
 */
public class FieldContext {

    /** Bundle key of the package that owns the field. */
    static final String PACKAGE_NAME = "packageName";
    /**
     * Bundle keys for the stored values; a reader must use the same strings.
     */
    private static final String FIELD_ID = "fieldId";
    private static final String LABEL = "label";
    private static final String HINT = "hint";
    private static final String INPUT_TYPE = "inputType";
    private static final String IME_OPTIONS = "imeOptions";
    private static final String SELECTED_LANGUAGE = "selectedLanguage";
    private static final String ENABLED_LANGUAGES = "enabledLanguages";

    /** What the field is, as the recognizer receives it. */
    private final Bundle mFieldInfo = new Bundle();

    /**
     * Builds the context of a field.
     *
     * @param conn the field's input connection (not read; the EditorInfo describes the field)
     * @param info the field's EditorInfo, or null when no field is bound
     * @param selectedLanguage the input locale, for example "zh_TW"
     * @param enabledLanguages the locales the user may speak
     */
    public FieldContext(InputConnection conn, EditorInfo info, String selectedLanguage,
            String[] enabledLanguages) {
        // With a null info, only the two language entries are stored, so a reader must allow the
        // package, field and type keys to be absent.
        if (info != null) {
            mFieldInfo.putString(PACKAGE_NAME, info.packageName);
            mFieldInfo.putInt(FIELD_ID, info.fieldId);
            // Label and hint are optional. Each is stored as a plain String only when present, so
            // its key is missing otherwise.
            if (info.label != null) {
                mFieldInfo.putString(LABEL, info.label.toString());
            }
            if (info.hintText != null) {
                mFieldInfo.putString(HINT, info.hintText.toString());
            }
            mFieldInfo.putInt(INPUT_TYPE, info.inputType);
            mFieldInfo.putInt(IME_OPTIONS, info.imeOptions);
        }
        // Both language entries are always put, even when their values are null.
        mFieldInfo.putString(SELECTED_LANGUAGE, selectedLanguage);
        mFieldInfo.putStringArray(ENABLED_LANGUAGES, enabledLanguages);
    }

    /**
     * @return the field's description as a Bundle
     */
    public Bundle getBundle() {
        return mFieldInfo;
    }
}
