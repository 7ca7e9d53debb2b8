/*
 * Application startup: stores itself for static lookup, then registers the scheme handlers, the
 * permission source and the route plugin, and finally the activity lifecycle tracker.
 */
package com.quanovo.ysjk

import android.content.Context
import app.context.AppContext
import app.device.state.PermissionHolder
import app.environment.PermissionFactory
import app.privacy.LifecycleTracker
import app.route.plugin.RoutePlugin
import app.router.MnylappRouteHandler
import app.router.ProtocolRouter
import app.router.RouteRequestFactory
import app.router.WebRouteHandler
import app.scheme.handlers.TelSchemeHandler
import app.scheme2.SchemeManager

/**
 * The app's Application: wires the app context, the scheme router and its dispatchers, the
 * permission source, the Flutter engine with its plugins, and the lifecycle trackers.
 */
class BaseApplication : com.quanovo.base.BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        app = this
        AppContext.appContext = this
        SchemeManager.init(this)
        // Registers the four host dispatchers, in the order listed, on the manager that init has
        // just prepared.
        SchemeManager.instance.addDispatchers(ProtocolRouter(), MnylappRouteHandler(), TelSchemeHandler(), WebRouteHandler())
        PermissionHolder.getInstance().setSource(PermissionFactory())
        RoutePlugin.initialize(this, RouteRequestFactory())
        // after the engine is cached: its _ble_common channel looks the engine up once
        registerActivityLifecycleCallbacks(LifecycleTracker())
    }

    companion object {
        /**
         * Set once in onCreate; calling appContext() before that throws
         * UninitializedPropertyAccessException, which is why onCreate assigns it first.
         */
        private lateinit var app: BaseApplication

        /** The application context. */
        @JvmStatic
        fun appContext(): Context = app
    }
}
