/*
 * Holds one app-wide Context; the setter stores the application context of whatever is assigned,
 * not the object itself.
 */
package app.context

import android.content.Context

object AppContext {
    var appContext: Context? = null

    set(context) {
        field = context!!.applicationContext
    }
}
