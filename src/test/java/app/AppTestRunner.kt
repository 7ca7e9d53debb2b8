package app

import android.os.Looper
import app.ble.device.LepuBluetoothManager
import app.flutter.ble.BleCommonPlugin
import app.listener.ListenerManager
import app.privacy.ActivityTracker
import app.push2.PushManager
import app.route.activity.RouteActivityLifecycle
import app.route.plugin.RouteBridge
import app.storage.PrefsStore
import com.amap.api.location.AMapLocationClient
import com.quanovo.base_util.bluetooth
import com.welsanex.lepuble.ble.HeartRateAlertActivity
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import java.lang.ref.WeakReference
import java.lang.reflect.Method

/**
 * Runs each test in a new app process, as far as the app can tell: Robolectric creates a new
 * Application for every test but keeps the classes loaded, so the process-wide singletons that
 * outlive an Application (the cached Flutter engine, the lifecycle records, the current
 * activity, push started) are cleared before it does.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox.bootstrappedClass<Any>(ProcessState::class.java).getMethod("reset").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

object ProcessState {
    @JvmStatic
    fun reset() {
        FlutterEngineCache.getInstance().remove(RouteBridge.DEFAULT_ENGINE_ID)
        RouteActivityLifecycle.instance.run { deleteObservers(); records.clear(); activityCount = 0; isAppBackground = false }
        BleCommonPlugin.instance = null
        ActivityTracker::class.java.getDeclaredField("currentActivity").apply { isAccessible = true }
            .set(ActivityTracker, WeakReference(null))
        PushManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(PushManager.instance, false)
        LepuBluetoothManager.instance = null; ListenerManager.instance = null; HeartRateAlertActivity.closeListener = null
        PrefsStore::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.set(PrefsStore, null)
        // the helper's handler needs the main looper, which the first test in a sandbox has not made yet
        if (Looper.getMainLooper() != null) bluetooth.run { registered = false; pendingCallbacks.clear() }
        AMapLocationClient::class.java.declaredFields.filter { it.name.startsWith("privacy") }
            .forEach { it.isAccessible = true; it.setBoolean(null, false) }
    }
}
