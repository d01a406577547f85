/*
 * Saves an editor's changes with apply(), which writes in the background, and falls back to the
 * blocking commit() when an Editor implementation has no apply().
 */
package com.motorola.inputmethod.stroke;

import android.content.SharedPreferences;

/**
 * Saves preferences with apply() where the platform has it.
 */
public class SharedPreferencesCompat {

    /**
     * Saves the editor's changes: apply() in the background, or commit() on an editor that
     * lacks apply().
     *
     * @param editor the editor to save
     */
    public static void apply(SharedPreferences.Editor editor) {
        try {
            editor.apply();
        } catch (AbstractMethodError e) {
            editor.commit();
        }
    }
}
