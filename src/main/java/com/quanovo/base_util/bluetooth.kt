/*
 * Turns Bluetooth on and reports the outcome through a callback. It answers at once when the
 * adapter is already on, refuses to enable, or comes on immediately. Otherwise the callback waits
 * in pendingCallbacks until a state-change broadcast settles it, or until a 5-second main-looper
 * timeout answers false. The receiver is registered once per process.
 */
package com.quanovo.base_util

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import base.util.BaseUtilPlugin

object bluetooth {
    /**
     * Guards registerBroadCast so only one receiver is added; nothing here sets it back to false.
     */
    var registered = false
    var handler = Handler(Looper.getMainLooper())
    val pendingCallbacks = mutableListOf<(Boolean) -> Unit>()

    /**
     * The contains check stops a callback the receiver already answered from also getting false
     * here.
     */
    private fun timeoutCallback(callback: (Boolean) -> Unit) {
        if (pendingCallbacks.contains(callback)) {
            callback.invoke(false)
            pendingCallbacks.remove(callback)
        }
    }

    /**
     * 请求开启蓝牙，如果已经开启了则直接返回成功
     *
     */
    fun requestEnable(result: ((Boolean) -> Unit)?) {
        // Registering before enable() keeps the resulting state broadcast from being missed.
        registerBroadCast()
        if (BluetoothAdapter.getDefaultAdapter().isEnabled) {
            result?.invoke(true)
            return
        }

        // A false return means the request was refused, so the caller hears false without waiting.
        if (!BluetoothAdapter.getDefaultAdapter().enable()) {
            result?.invoke(false)
            return
        }
        var isEnable =  BluetoothAdapter.getDefaultAdapter().isEnabled
        Log.e("bluetooth", "bluetooth state = isEnabled = $isEnable")
        if (isEnable) {
            result?.invoke(true)
            return
        }

        // A null result queues nothing and schedules no timeout.
        result?.run {
            pendingCallbacks.add(this)
            handler.postDelayed({
                timeoutCallback(this)
            }, 5000)
        }
    }

    fun registerBroadCast() {
        if (registered) {
            return
        }
        registered = true
        BaseUtilPlugin.appContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // With Int.MIN_VALUE as the default, a missing extra matches neither branch, and
                // intermediate states such as turning on are ignored.
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                // Loops over a snapshot so removing from pendingCallbacks inside the loop is
                // allowed.
                val callbacks = pendingCallbacks.toList()
                when (state) {
                    BluetoothAdapter.STATE_ON -> {
                        callbacks.forEach {
                            it.invoke(true)
                            pendingCallbacks.remove(it)
                        }
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        callbacks.forEach {
                            it.invoke(false)
                            pendingCallbacks.remove(it)
                        }
                    }
                }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

}
