/*
 * Handles the location host. For the open path it checks coarse and fine location permissions and
 * asks for them if missing. The request callback gets result 0 when the permissions are already
 * held or granted, and -1 when denied. Other paths get no reply, yet handle returns true either
 * way.
 */
package app.router

import android.Manifest
import app.device.state.PermissionHolder
import app.scheme2.HostDispatcher
import com.quanovo.ysjk.BaseApplication

class LocationRouteHandler : HostDispatcher {

    override fun handle(request: app.scheme2.SchemeRequest): Boolean {
        val key = request.uri!!.path?.substring(1)
        val requestedPermissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        when (key) {
            "open" -> {
                if (!PermissionHolder.getInstance().checker.checkPermissions(
                        BaseApplication.appContext(),
                        requestedPermissions
                    )
                ) {
                    // The reply is deferred to the grant or deny lambda, so the callback fires
                    // after the user's choice rather than within handle.
                    PermissionHolder.getInstance().checker.requestPermissions(
                        BaseApplication.appContext(), requestedPermissions,
                        { onOpenGranted(request) }, { onOpenDenied(request) })
                } else {
                    request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                        put("result", 0)
                    })
                }
            }
        }
        return true
    }

    override fun expectedHost(): String {
        return "location"
    }

    companion object {
        fun onOpenGranted(request: app.scheme2.SchemeRequest) {
            request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                put("result", 0)
            })
        }

        /**
         * Denial still goes through onSuccess, so callers tell outcomes apart only by the result
         * value.
         */
        fun onOpenDenied(request: app.scheme2.SchemeRequest) {
            request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                put("result", -1)
            })
        }
    }

}
