/*
 * Reads and writes Flutter's preference store from native code, adding the key prefix on every
 * call so callers pass bare Dart keys.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.quanovo.ysjk.BaseApplication

/**
 * Native access to the store of Flutter's shared_preferences: the file "FlutterSharedPreferences",
 * each key prefixed "flutter.", so Dart and native code read the same values.
 */
object SpPrefsPlugin {
    private const val FILE_NAME = "FlutterSharedPreferences"
    private const val KEY_PREFIX = "flutter."

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun saveString(key: String, value: String) {
        // commit = true writes synchronously, so the value is on disk before the method returns.
        prefs(BaseApplication.appContext()).edit(commit = true) { putString(KEY_PREFIX + key, value) }
    }

    /** Dart stores its ints as Long; 0 when the key is missing. */
    fun getPrefLong(context: Context, key: String): Long = prefs(context).getLong(KEY_PREFIX + key, 0L)

    fun removePrefs(vararg keys: String) {
        // All keys go in one edit, so they are removed together in a single commit.
        prefs(BaseApplication.appContext()).edit(commit = true) { keys.forEach { remove(KEY_PREFIX + it) } }
    }
}
