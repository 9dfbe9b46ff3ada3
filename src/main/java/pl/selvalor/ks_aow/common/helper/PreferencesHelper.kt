/*
 * Reads and writes two boolean settings: whether camera scanning is enabled, and a second flag
 * stored under its own key. Each getter and setter resolves the file name and key from resources
 * on every call, so changes take effect without restarting. The two flags are independent, and
 * setting one never touches the other.
 */
package pl.selvalor.ks_aow.common.helper

import android.content.Context
import pl.selvalor.ks_aow.R

/**
 * Every accessor opens the same settings file in private mode. Keys come from string
 * resources, so changing a resource value leaves earlier stored settings unread.
 */
class PreferencesHelper(private val context: Context) {

    /**
     * Returns false when the key has never been written.
     */
    fun isCameraScanningEnabled(): Boolean {
        return context.getSharedPreferences(
            context.getString(R.string.shared_preference_settings_identifier),
            Context.MODE_PRIVATE
        )
            .getBoolean(context.getString(R.string.shared_preference_settings_key_is_camera_scanning_enabled), false)
    }

    /**
     * apply() updates the in-memory map at once and writes to disk later, so a following getter
     * already sees the new value.
     */
    fun setCameraScanningEnabled(value: Boolean) {
        val editor = context.getSharedPreferences(
            context.getString(R.string.shared_preference_settings_identifier),
            Context.MODE_PRIVATE
        ).edit()
        editor.putBoolean(context.getString(R.string.shared_preference_settings_key_is_camera_scanning_enabled), value)
        editor.apply()
    }

    /**
     * Reads the second key, not the scanning value; it also defaults to false until its setter
     * runs.
     */
    fun isCameraScanningEnabledWasEditing(): Boolean {
        return context.getSharedPreferences(
            context.getString(R.string.shared_preference_settings_identifier),
            Context.MODE_PRIVATE
        )
            .getBoolean(context.getString(R.string.shared_preference_settings_key_is_camera_scanning_was_set), false)
    }

    fun setCameraScanningEnabledWasEditing(value: Boolean) {
        val editor = context.getSharedPreferences(
            context.getString(R.string.shared_preference_settings_identifier),
            Context.MODE_PRIVATE
        ).edit()
        editor.putBoolean(context.getString(R.string.shared_preference_settings_key_is_camera_scanning_was_set), value)
        editor.apply()
    }
}
