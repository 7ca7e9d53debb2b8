/*
 * Creates PrefDelegate property delegates for a key and default, bound to the
 * FlutterSharedPreferences store.
 */
package app.privacy

import android.content.Context
import app.prefs.delegate.PrefDelegate

object SharedPrefsFactory {
    fun <T : Any> getPreference(context: Context, key: String, default: T): PrefDelegate<T> {
        return PrefDelegate(context, key, default, "FlutterSharedPreferences")
    }
}
