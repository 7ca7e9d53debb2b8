package app.environment

import app.module.ModuleConfig
import app.urls.UrlConfig

class EnvironmentConfig: ModuleConfig {
    override val type: Int
        get() = 4
    override val params: Map<String?, String?>?
        get() = UrlConfig.envProps

}
