/*
 * Handles the permission host, whose query params value is JSON holding a value array of
 * permission names. The open path checks those permissions and requests any missing ones, replying
 * 0 when all are held or granted and -1 when denied. The check path replies with the boolean
 * outcome of the check. An empty array replies 0 at once for any path. Parse failures are printed
 * and leave the callback unanswered, and handle always returns true.
 */
package app.router

import app.device.state.PermissionHolder
import app.scheme2.HostDispatcher
import app.scheme2.SchemeRequest
import url.query.QueryParser
import com.quanovo.ysjk.BaseApplication
import org.json.JSONObject

class PermissionRouteHandler : HostDispatcher {

    override fun handle(request: SchemeRequest): Boolean {
        try {
            val path = request.uri!!.path?.substring(1)
            val query = QueryParser.parseQuery(request.uri.toString())
            val params = JSONObject(query["params"].toString())
            val arr = params.getJSONArray("value")

            val len = arr.length()
            // Each array element becomes its string form; for example,
            // ["android.permission.CAMERA"] gives a one-element array.
            val requestedPermissions =
                Array<String>(len) { i -> arr.get(i).toString() }
            if (requestedPermissions.isEmpty()) {
                request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                    put("result", 0)
                })
                return true
            }

            when (path) {
                "open" -> {
                    if (!PermissionHolder.getInstance().checker.checkPermissions(
                            BaseApplication.appContext(),
                            requestedPermissions
                        )
                    ) {
                        // The reply waits for the user's response and arrives through
                        // onPermissionGranted or onPermissionDenied.
                        PermissionHolder.getInstance().checker.requestPermissions(
                            BaseApplication.appContext(),
                            requestedPermissions,
                            { onPermissionGranted(request) },
                            { onPermissionDenied(request) })
                    } else {
                        request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                            put("result", 0)
                        })
                    }
                }

                "check" -> {
                    val hasPermission = PermissionHolder.getInstance().checker.checkPermissions(
                        BaseApplication.appContext(), requestedPermissions
                    )
                    request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                        // Unlike open, check replies with true or false rather than 0 or -1.
                        put("result", hasPermission)
                    })

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun expectedHost(): String {
        return "permission"
    }

    companion object {
        fun onPermissionGranted(request: SchemeRequest) {
            request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                put("result", 0)
            })
        }

        fun onPermissionDenied(request: SchemeRequest) {
            request.callback?.onSuccess(app.scheme2.SchemeResponse().apply {
                put("result", -1)
            })
        }
    }

}
