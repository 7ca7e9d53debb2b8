package com.quanovo.ysjk

import android.content.Context
import app.context.AppContext

/**
 * The app's Application: keeps itself as the app context that [a] hands out.
 */
class BaseApplication : com.quanovo.base.BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        app = this
        AppContext.appContext = this
    }

    companion object {
        private lateinit var app: BaseApplication

        /** The application context. */
        @JvmStatic
        fun a(): Context = app
    }
}
