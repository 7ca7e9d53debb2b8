/*
 * Module configuration reporting environment type 4, with its parameters taken from
 * UrlConfig.urls.
 */
package app.environment

import app.module.ModuleConfig
import app.urls.UrlConfig

class EnvironmentConfig: ModuleConfig {
    override val type: Int
        get() = 4
    override val params: MutableMap<String, String>
        get() = UrlConfig.urls

}
