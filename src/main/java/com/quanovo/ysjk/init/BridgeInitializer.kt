/*
 * An androidx.startup initializer. It registers EnvironmentConfig and AppInfo with ModuleRegistry,
 * SchemeHandler callbacks with SchemeDispatcher, and an H5UrlProvider with EnvManager, then
 * returns a fixed string.
 */
package com.quanovo.ysjk.init

import android.content.Context
import androidx.startup.Initializer
import app.login.SchemeDispatcher
import app.module.ModuleRegistry
import app.env.EnvManager
import app.environment.AppInfo
import app.environment.EnvironmentConfig
import app.h5.H5UrlProvider
import app.scheme.SchemeHandler

class BridgeInitializer:Initializer<String> {

    override fun create(context: Context): String {
        ModuleRegistry.instance.also { inst ->
            inst.register(EnvironmentConfig(), AppInfo(context))
            SchemeDispatcher.instance.registerCallbacks(SchemeHandler())
            EnvManager.getInstance().setEnvProvider(H5UrlProvider())
        }
        return "BridgeInitializer"
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        // No dependencies are declared, so App Startup does not order this after any other
        // initializer.
        return emptyList<Class<out Initializer<*>>>().toMutableList()
    }

}
