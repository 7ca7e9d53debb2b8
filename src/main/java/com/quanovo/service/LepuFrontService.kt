/*
 * Foreground service whose start intents switch on, through boolean extras, a one-second timer, a
 * LocationTracker and Bluetooth heart-rate listeners. Results reach the app only through
 * ListenerManager, with each source fanning out to the callbacks under its own key. Only callbacks
 * that implement the matching interface are called. The timer is message 1 on a SafeHandler whose
 * callback is this service. Bind and unbind intents can change the tracker's mode and finish
 * tracking, and onDestroy tears down all three tasks.
 */
package com.quanovo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Message
import androidx.core.app.NotificationCompat
import app.ble.device.LepuBluetoothManager
import app.callback.ConnectItemListener
import app.callback.HeartRateDataListener
import app.callback.IntValueListener
import app.callback.LocationResultListener
import app.listener.ListenerManager
import lepu.util.AppLog
import app.map.LocationTracker
import app.map.handler.SafeHandler
import com.amap.api.location.AMapLocation
import com.welsanex.lepuble.ble.obj.ConnectItem
import com.welsanex.lepuble.ble.obj.HeartRateResult
import com.welsanex.lepuble.ble.obj.RTHeartRateInfo

open class LepuFrontService : Service(), SafeHandler.Callback {

    companion object {

        /**
         * This is the single log sink for both the companion listeners and the instance code, and
         * everything is tagged "LepuFrontService".
         */
        fun writeLog(content: String?) {
            AppLog.logInfo("LepuFrontService", content)
        }

        /**蓝牙设备连接状态*/
        val connectStateListener = object : ConnectItemListener {
            override fun onConnectItem(item: ConnectItem?) {
                writeLog("onConnectStateChanged")
                val callbacks =
                    ListenerManager.getInstance().getCallbacks("task_hr_cb")
                // When nothing is registered under the key, getCallbacks gives null and the event
                // is dropped after logging.
                if (callbacks == null) {
                    return
                } else {
                    writeLog("onConnectStateChanged callbacks:${callbacks.size}")
                }
                for (index in callbacks.indices) {
                    val callback = callbacks[index]
                    if (callback is ConnectItemListener) {
                        callback.onConnectItem(item)
                    }
                }
            }
        }

        /**蓝牙设备数据类型监听*/
        val heartRateListener = object : HeartRateDataListener {
            override fun onMessage(text: String?) {
                logMessage("callbackGetInfo")
                val callbacks =
                    ListenerManager.getInstance().getCallbacks("task_hr_er")
                if (callbacks == null) {
                    return
                } else {
                    logMessage("callbackGetInfo callbacks:${callbacks.size}")
                }
                for (index in callbacks.indices) {
                    val callback = callbacks[index]
                    if (callback is HeartRateDataListener) {
                        callback.onMessage(text)
                    }
                }
            }

            override fun onRealTimeHeartRate(data: RTHeartRateInfo?) {
                logMessage("callbackRtData")
                val callbacks =
                    ListenerManager.getInstance().getCallbacks("task_hr_er")
                if (callbacks == null) {
                    return
                } else {
                    logMessage("callbackRtData callbacks:${callbacks.size}")
                }
                for (index in callbacks.indices) {
                    val callback = callbacks[index]
                    if (callback is HeartRateDataListener) {
                        callback.onRealTimeHeartRate(data)
                    }
                }
            }
        }

        private fun logMessage(content: String?) = writeLog(content)

    }

    /**
     * Assigned in createNotificationChannel on every onCreate. onDestroy uses it to cancel all of
     * the app's notifications, not only the foreground one.
     */
    var notificationManager: NotificationManager? = null
    /**
     * Built once by getNotificationBuilder and then reused for every startForeground call.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Only in-process clients can use this binder: getService hands them the service object
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LepuFrontService = this@LepuFrontService
    }

    private var timerHandler: SafeHandler? = null
    /**
     * This is the count that the timer reports to "task_time" listeners. A start intent seeds it,
     * each tick raises it by one, and onDestroy resets it to 0.
     */
    private var elapsedSeconds = 0

    /* map */
    private var mapController: LocationTracker? = null
    /**
     * Holds the mode from the last start intent. onUnbind puts it back after a bind intent may
     * have switched the tracker to another mode.
     */
    private var mapMode: String? = null

    /**
     * Instance-level relay from the tracker to "task_map" callbacks. handleStartIntent attaches it
     * and clearListener detaches it in onDestroy.
     */
    private val mapListener = object : LocationResultListener {
        override fun onLocationChanged(distance: Double, location: AMapLocation?) {
            logMessage("onUpdate")
            val callbacks = ListenerManager.getInstance().getCallbacks("task_map")
            if (callbacks == null) {
                return
            } else {
                logMessage("onUpdate callbacks:${callbacks.size}")
            }
            for (index in callbacks.indices) {
                val callback = callbacks[index]
                if (callback is LocationResultListener) {
                    callback.onLocationChanged(distance, location)
                }
            }
        }

        override fun onCompleted(distance: Double, record: HeartRateResult?) {
            logMessage("onCompleted")
            val callbacks = ListenerManager.getInstance().getCallbacks("task_map")
            if (callbacks == null) {
                return
            } else {
                logMessage("onCompleted callbacks:${callbacks.size}")
            }
            for (index in callbacks.indices) {
                val callback = callbacks[index]
                if (callback is LocationResultListener) {
                    callback.onCompleted(distance, record)
                }
            }
        }

        override fun onLocationError(errorCode: Int) {
            logMessage("onLocationFailed")
            val callbacks = ListenerManager.getInstance().getCallbacks("task_map")
            if (callbacks == null) {
                return
            } else {
                logMessage("onLocationFailed callbacks:${callbacks.size}")
            }
            for (index in callbacks.indices) {
                val callback = callbacks[index]
                if (callback is LocationResultListener) {
                    callback.onLocationError(errorCode)
                }
            }
        }

    }

    override fun onCreate() {
        super.onCreate()
        writeLog("onCreate")
        createNotificationChannel()
        // The handler is created before any start intent arrives, because handleStartIntent
        // schedules ticks on it and passes it to the tracker.
        if (timerHandler == null) {
            timerHandler = SafeHandler(this)
        }
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26 (O) on. Below that, the builder's channel
        // id is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This id must match the id used in getNotificationBuilder, or the foreground
            // notification has no channel on API 26 and later.
            val channel = NotificationChannel(
                "app_foreground_service",
                "前台保活服务", NotificationManager.IMPORTANCE_LOW
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(false)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        writeLog("onBind")
        intent?.let {
            // The tracker is driven only if an earlier start intent with "task_map" created it. A
            // bind before that just returns the binder.
            mapController?.let { tracker ->
                val mode = it.getStringExtra("task_map_param_mode")
                tracker.setMode(mode)
                // Start is called again on every such bind, using the mode from the bind intent's
                // "task_map_param_mode" extra.
                tracker.start(this@LepuFrontService)
                writeLog("onBind mapTestController.init")
            }
        }
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        writeLog("onUnbind")
        val startTaskMap = intent.getBooleanExtra("task_map", false)
        // Tracking is finished only when the unbind intent also carries "task_map" set to true.
        // The mode saved at start is then reapplied.
        if (mapController != null && startTaskMap) {
            writeLog("onUnbind mapTestController.completed")
            mapController?.finishTracking()
            mapController?.setMode(mapMode)
        }
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        writeLog("onDestroy")
        notificationManager?.cancelAll()
        // The timer is stopped by removing any pending tick and nulling the handler. handleMessage
        // reschedules through timerHandler?., so no further tick can be queued after this.
        timerHandler?.let { handler ->
            elapsedSeconds = 0
            handler.removeMessages(1)
            timerHandler = null
        }
        mapController?.let { locationTracker ->
            locationTracker.clearListener()
            locationTracker.stop()
        }
        val bluetoothManager = LepuBluetoothManager.getInstance()
        // These listeners are companion singletons. Removing them here detaches exactly the
        // instances that handleStartIntent added.
        bluetoothManager.removeListeners(connectStateListener, heartRateListener)
        // Passing true also removes the notification that was posted with id 101.
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        writeLog("onStartCommand")
        // A null intent returns START_NOT_STICKY without entering the foreground. Otherwise the
        // superclass's default return value is used.
        intent?.let {
            handleStartIntent(intent)
            return super.onStartCommand(intent, flags, startId)
        } ?: return START_NOT_STICKY
    }

    override fun handleMessage(msg: Message?) {
        msg?.let {
            // 每秒计时一次并通知计时监听
            if (it.what == 1) {
                elapsedSeconds++
                writeLog("CountDownListener time:$elapsedSeconds")
                ListenerManager.getInstance().getCallbacks("task_time")
                    ?.forEach { callback ->
                        if (callback is IntValueListener) {
                            callback.onValue(elapsedSeconds)
                        }
                    }
                timerHandler?.sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * This only calls finishTracking. Unlike onDestroy, it neither clears the listener nor stops
     * the tracker.
     */
    open fun stopMapTest() {
        mapController?.finishTracking()
    }

    /**
     * 开启通知
     */
    private fun startForegroundNotification() {
        val notification = getNotificationBuilder()?.build()
        // Every start intent calls this, which posts or refreshes the same notification under id
        // 101.
        startForeground(101, notification)
    }

    /**
     * 通知构建
     */
    private fun getNotificationBuilder(): NotificationCompat.Builder? {
        // Built lazily on the first call and cached. Later calls return the same builder with the
        // same PendingIntent.
        if (notificationBuilder == null) {
            //点击通知跳转到主页
            val mainIntent = Intent()
            mainIntent.action = Intent.ACTION_MAIN
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            // Math.random() is in [0, 1), so the request code falls between 10 and 19. For
            // example, 0.37 gives 13.7, which truncates to 13.
            val requestCode = (Math.random() * 10.0 + 10.0).toInt()
            val pendingIntent = PendingIntent.getActivity(
                this, requestCode,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(this, "app_foreground_service")
            builder.setContentTitle("慢病助手")
            builder.setContentText("心率带正在后台记录")
            builder.setSmallIcon(android.R.mipmap.sym_def_app_icon)
            builder.setContentIntent(pendingIntent)
            notificationBuilder = builder
        }
        return notificationBuilder
    }

    /**
     * 启动服务数据处理
     */
    private fun handleStartIntent(intent: Intent?) {
        writeLog("initData")
        // Foreground mode is entered before the intent's extras are read, so every start with an
        // intent runs in the foreground, even one that requests no task.
        startForegroundNotification()
        if (intent == null) {
            return
        }
        val startTaskTime = intent.getBooleanExtra("task_time", false)
        writeLog("startTaskTime:$startTaskTime")
        if (startTaskTime) {
            // Removing any queued tick first keeps a repeated start from running two tick chains
            // that would each increment the count.
            timerHandler?.removeMessages(1)
            elapsedSeconds = intent.getIntExtra("task_time_param_time", 0)
            writeLog("mTime:$elapsedSeconds")
            timerHandler?.sendEmptyMessageDelayed(1, 1000)
        }
        val startTaskMap = intent.getBooleanExtra("task_map", false)
        writeLog("startTaskMap:$startTaskMap")
        if (startTaskMap) {
            // A single tracker is reused across starts. Each start resets its mode, reattaches the
            // timer handler and listener, and starts it again.
            if (mapController == null) {
                mapController = LocationTracker()
            }
            mapMode = intent.getStringExtra("task_map_param_mode")
            mapController?.setMode(mapMode)
            mapController?.enableTracking(timerHandler)
            mapController?.start(this)
            mapController?.setListener(mapListener)
        }
        val startTaskHr = intent.getBooleanExtra("task_hr", false)
        writeLog("startTaskHr:$startTaskHr")
        // Every start with "task_hr" calls addListeners again with the same two shared objects,
        // using the application context rather than the service.
        if (startTaskHr) {
            val bluetoothManager = LepuBluetoothManager.getInstance()
            bluetoothManager.apply {
                setContext(applicationContext)
                addListeners(connectStateListener, heartRateListener)
            }
        }
    }

    /**
     * Although it is declared last, this is initialized when the service is constructed, so it
     * exists before any onBind call.
     */
    private val binder = LocalBinder()

}
