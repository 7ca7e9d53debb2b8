/*
 * Handles "tel" scheme requests by opening the dialer with the request URI filled in, without
 * placing the call, and always reports the request as handled.
 */
package app.scheme.handlers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.scheme2.SchemeDispatcher
import app.scheme2.SchemeRequest

class TelSchemeHandler : SchemeDispatcher {
    override fun handle(schemeRequest: SchemeRequest): Boolean {
        dialNumber(schemeRequest)
        return true
    }

    override fun expectedScheme(): String = "tel"

    private fun dialNumber(request: SchemeRequest) {
        Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse(request.uri.toString())
            // Starting an Activity from a non-Activity context needs a new task; the !! below
            // throws if the request carries no context.
            if (request.context !is Activity) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }.also { request.context!!.startActivity(it) }
    }
}
