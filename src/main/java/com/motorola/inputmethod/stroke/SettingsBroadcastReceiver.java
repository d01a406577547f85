/*
 * Listens for one settings action and, on receiving it, deletes every word in the platform user
 * dictionary and notifies observers of that content URI so open views can refresh.
 */
package com.motorola.inputmethod.stroke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.UserDictionary.Words;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    final static String TAG = "SettingsBroadcastReceiver";

    static public final String IME_SETTINGS_CLEAR_USER_DICTIONARY = "com.motorola.inputmethod.settings.userdictionary.clear";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(IME_SETTINGS_CLEAR_USER_DICTIONARY)) {
            if (context != null) {
                try {
                    // Null selection deletes all rows; an IllegalArgumentException from the
                    // provider is ignored and skips the notification.
                    context.getContentResolver().delete(Words.CONTENT_URI, null, null);
                    Uri uri = Words.CONTENT_URI;
                    context.getContentResolver().notifyChange(uri, null);
                } catch (IllegalArgumentException ex) {
                }
            }
        }
    }
}
