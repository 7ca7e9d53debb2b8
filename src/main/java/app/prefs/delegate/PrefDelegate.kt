/*
 * Property delegate that reads and writes one key in a SharedPreferences file, named fileName or
 * "default" when that is null. The runtime type of the value picks the matching getter or setter,
 * so only Long, String, Int, Boolean and Float work; any other type throws
 * IllegalArgumentException.
 */
package app.prefs.delegate

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PrefDelegate<T : Any>(
    val appContext: Context,
    private val prefKey: String,
    private val defaultValue: T,
    val fileName: String? = null
) : ReadWriteProperty<Any?, T> {

    /**
     * Opened lazily, so appContext is first touched when the property is read or written.
     */
    val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(
            fileName ?: "default",
            Context.MODE_PRIVATE
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return readPref(prefKey, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        writePref(prefKey, value)
    }

    /**
     * A key stored under a different type makes the SharedPreferences getter throw, for example
     * reading an Int key with a Long default.
     */
    fun <T : Any> readPref(key: String, defValue: T): T {
        val res: Any? = when (defValue) {
            is Long -> prefs.getLong(key, defValue)
            is String -> prefs.getString(key, defValue)
            is Int -> prefs.getInt(key, defValue)
            is Boolean -> prefs.getBoolean(key, defValue)
            is Float -> prefs.getFloat(key, defValue)
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        }

        return res as T
    }

    fun <T> writePref(key: String, value: T) {
        // edit applies asynchronously by default; an unsupported type throws inside the block,
        // before the edit is applied.
        prefs.edit {
            when (value) {
                is Long -> putLong(key, value)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> throw IllegalArgumentException("This type can't be saved into Preferences")

            }
        }
    }
}
