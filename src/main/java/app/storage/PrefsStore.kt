package app.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object PrefsStore {
    private const val PREFS_NAME = "bioland_info"
    private var sharedPrefs: SharedPreferences? = null

    /**
     * Opens the preferences file once and reuses it, so the context of the first caller decides
     * which file is used.
     */
    fun getSps(context: Context): SharedPreferences {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return sharedPrefs!!
    }

    fun saveLong(key: String, value: Long?, context: Context) {
        // The value must not be null. commit = true writes to disk synchronously.
        getSps(context).edit(commit = true) { putLong(key, value!!) }
    }

    fun saveString(key: String, value: String?, context: Context) {
        // Null, empty or whitespace-only values are skipped, and any stored value stays unchanged.
        if (value.isNullOrBlank()) return
        getSps(context).edit(commit = true) { putString(key, value) }
    }

    fun remove(key: String, context: Context) {
        if (key.isBlank()) return
        getSps(context).edit(commit = true) { remove(key) }
    }
}
