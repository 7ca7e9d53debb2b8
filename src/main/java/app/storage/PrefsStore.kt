/*
 * Wraps one cached SharedPreferences file for typed reads and writes keyed by string. Every
 * accessor goes through getSps, which opens the file from the first context passed and reuses it
 * until release clears the cache. Writes use commit = true, so they block until the value is
 * stored.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object PrefsStore {
    private const val PREFS_NAME = "bioland_info"
    private var sharedPrefs: SharedPreferences? = null

    fun getSps(context: Context): SharedPreferences {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return sharedPrefs!!
    }

    fun saveLong(key: String, value: Long?, context: Context) {
        // A null value throws at the !! before anything is written.
        getSps(context).edit(commit = true) { putLong(key, value!!) }
    }

    fun saveString(key: String, value: String?, context: Context) {
        // Null, empty or blank strings are skipped, so they never overwrite or clear an existing
        // value.
        if (value.isNullOrBlank()) return
        getSps(context).edit(commit = true) { putString(key, value) }
    }

    fun remove(key: String, context: Context) {
        // Blank keys are ignored.
        if (key.isBlank()) return
        getSps(context).edit(commit = true) { remove(key) }
    }

    fun getString(key: String, context: Context): String? = getSps(context).getString(key, null)

    /** Reads [key] from the preferences file [fileName]; "" when it is not there. */
    fun getString(key: String, context: Context, fileName: String): String =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null) ?: ""

    fun putString(key: String, value: String?, context: Context) = saveString(key, value, context)

    /**
     * Missing keys read as 0 here and as false in getBoolean.
     */
    fun getInt(key: String, context: Context): Int = getSps(context).getInt(key, 0)

    fun put(key: String, value: Int, context: Context) {
        getSps(context).edit(commit = true) { putInt(key, value) }
    }

    fun getBoolean(key: String, context: Context): Boolean = getSps(context).getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean, context: Context) {
        getSps(context).edit(commit = true) { putBoolean(key, value) }
    }

    fun setFlag(key: String, context: Context) = putBoolean(key, true, context)

    fun removeKey(key: String, context: Context) = remove(key, context)

    /** Drops the cached file, so the next caller opens it again. */
    fun release(context: Context) {
        sharedPrefs = null
    }
}
