/*
 * Stores and reads the app's blocking settings in one private SharedPreferences file: whether to
 * block hidden numbers, whether to show the rejected-calls counter, how the icon is shown, and
 * which blocking method is used. Each save writes one key synchronously with commit, and each load
 * returns a fixed default when the key is absent or cannot be read. Enum settings are stored as
 * their toString text and turned back by the enum's own converter.
 */
package com.eltaza.callblockerlite;

import android.content.Context;
import android.content.SharedPreferences;

/* This class encapsulated blocking settings */

public class GlobalSettings {

    /**
     * Name of the preferences file that every method here opens.
     */
    public static final String PREFS_NAME = "CallBlockerLite_Settings";
    private static final String PREF_ICON_VISIBILITY_STATUS = "icon_visibility_status";
    private static final String PREF_BLOCKING_METHOD = "blocking_method";
    private static final String PREF_BLOCK_HIDDEN_NUMBERS = "block_hidden_numbers";
    private static final String PREF_SHOW_REJECTED_CALLS_COUNTER = "show_rejected_calls_counter";

    private static final boolean PREF_BLOCK_HIDDEN_NUMBERS_DEFAULT = true;
    private static final boolean PREF_SHOW_REJECTED_CALLS_COUNTER_DEFAULT = true;

    public static void saveBlockHiddenNumbers(Context context, boolean enabled) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(PREF_BLOCK_HIDDEN_NUMBERS, enabled);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }

    public static boolean loadBlockHiddenNumbers(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean status = PREF_BLOCK_HIDDEN_NUMBERS_DEFAULT;
        try {
            // getBoolean throws ClassCastException when the key holds a non-boolean value; the
            // catch then keeps the default of true.
            status = setting.getBoolean(PREF_BLOCK_HIDDEN_NUMBERS, PREF_BLOCK_HIDDEN_NUMBERS_DEFAULT);
        } catch (Exception ex) {
        }
        return status;
    }

    public static void saveShowRejectedCallsCounter(Context context, boolean enabled) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(PREF_SHOW_REJECTED_CALLS_COUNTER, enabled);
        editor.commit();
    }

    /**
     * Reads the key written by saveShowRejectedCallsCounter, with a default of true.
     */
    public static boolean loadRejectedCallsCounter(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean status = PREF_SHOW_REJECTED_CALLS_COUNTER_DEFAULT;
        try {
            status = setting.getBoolean(PREF_SHOW_REJECTED_CALLS_COUNTER, PREF_SHOW_REJECTED_CALLS_COUNTER_DEFAULT);
        } catch (Exception ex) {
        }
        return status;
    }

    public static void saveIconVisibilityStatus(Context context, SettingsFragment.IconVisibilityStatus status) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(PREF_ICON_VISIBILITY_STATUS, status.toString());
        editor.commit();
    }

    public static SettingsFragment.IconVisibilityStatus loadIconVisibilityStatus(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SettingsFragment.IconVisibilityStatus status = SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR;
        try {
            // The stored text goes through toIconVisibilityStatus; if reading or converting
            // throws, status keeps the show-in-status-and-notification-bar default.
            status = SettingsFragment.IconVisibilityStatus.toIconVisibilityStatus(setting.getString(PREF_ICON_VISIBILITY_STATUS, SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR.toString()));
        } catch (Exception ex) {
        } finally {
            // A return in finally discards any exception from the try, so this method always
            // returns a value.
            return status;
        }
    }

    public static void saveBlockingMethod(Context context, SettingsFragment.BlockingMethod method) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(PREF_BLOCKING_METHOD, method.toString());
        editor.commit();
    }

    public static SettingsFragment.BlockingMethod loadBlockingMethod(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SettingsFragment.BlockingMethod method = SettingsFragment.BlockingMethod.DEFAULT;
        try {
            // Follows the same scheme as the icon setting: DEFAULT when the key is missing, and
            // also when reading or converting throws.
            method = SettingsFragment.BlockingMethod.toBlockingMethod(setting.getString(PREF_BLOCKING_METHOD, SettingsFragment.BlockingMethod.DEFAULT.toString()));
        } catch (Exception ex) {
        } finally {
            return method;
        }
    }
}
