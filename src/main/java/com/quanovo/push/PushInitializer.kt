/*
 * An androidx.startup initializer that turns on JPush debug mode, initializes JPush and logs the
 * current registration id. It declares no dependencies, so it waits on no other initializer.
 */
package com.quanovo.push

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import cn.jpush.android.api.JPushInterface

class PushInitializer : Initializer<String> {

    override fun create(context: Context): String {
        JPushInterface.setDebugMode(true)
        JPushInterface.init(context)
        Log.d("PushInitializer", "create: regId is ${JPushInterface.getRegistrationID(context)}")
        return "PushInitializer"
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return emptyList<Class<out Initializer<*>>>().toMutableList()
    }

}
