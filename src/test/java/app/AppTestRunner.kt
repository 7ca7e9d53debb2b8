package app

import app.flutter.ble.BleCommonPlugin
import app.bluetooth.device.GlucoseDevice
import app.privacy.ActivityTracker
import app.push2.PushManager
import app.route.activity.RouteActivityLifecycle
import app.route.plugin.RouteBridge
import bluetoothkit.BluetoothClient
import com.albemex.standard.ble.GlucoseBleService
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
        (BluetoothClient::class.java.getDeclaredField("links").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        GlucoseBleService.getRecords().clear()
        (GlucoseDevice::class.java.getDeclaredField("instance_delegate").apply { isAccessible = true }.get(null) as Lazy<*>)
            .run { if (isInitialized()) (value as GlucoseDevice).deleteObservers() }
    }
}
