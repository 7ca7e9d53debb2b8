/*
 * Debug-level logging entry point that Java can call statically through @JvmStatic.
 */
package app.util.appinfo

import android.util.Log

object DebugLog {

    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
