/*
 * Handles the lepuData host by parsing the URI query's params value as JSON. Any failure is only
 * printed, and handle always reports the request as handled.
 */
package app.router

import app.scheme2.HostDispatcher
import app.scheme2.SchemeRequest
import url.query.QueryParser
import org.json.JSONObject

class LepuDataRouteHandler : HostDispatcher {

    override fun handle(request: SchemeRequest): Boolean {
        try {
            val path = request.uri!!.path?.substring(1)
            val query = QueryParser.parseQuery(request.uri.toString())
            // 校验 params 是否为合法 JSON
            JSONObject(query["params"].toString())


        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    override fun expectedHost(): String {
        return "lepuData"
    }

}
