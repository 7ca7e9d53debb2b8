/*
 * Resets process-wide state between Robolectric tests: the runner calls ProcessState.reset before
 * each test's setup, and reset clears, nulls or rewinds every singleton, list, map and flag that
 * would carry one test's app state into the next. Most of this goes through reflection on private
 * or static fields, so a renamed or moved field makes every test fail with a reflection error
 * before it starts.
 */
package app

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer
import app.ble.BleManager
import app.ble.BleScanManager
import app.ble.device.LepuBluetoothManager
import app.bluetooth.device.GlucoseDevice
import app.flutter.ble.BleCommonPlugin
import app.listener.ListenerManager
import app.login.SchemeDispatcher
import app.module.ModuleRegistry
import app.privacy.ActivityTracker
import app.push2.PushManager
import app.route.activity.RouteActivityLifecycle
import app.route.plugin.RouteBridge
import app.route.plugin.SchemeProbe
import app.scheme2.SchemeManager
import app.storage.PrefsStore
import bluetoothkit.BluetoothClient
import com.albemex.standard.ble.GlucoseBleService
import com.amap.api.location.AMapLocationClient
import com.calretix.inbodyanp.IB_ANP_ReceiverSMSCall
import com.quanovo.base_util.bluetooth
import com.welsanex.lepuble.ble.HeartRateAlertActivity
import e.s.a.c.a_2
import io.flutter.embedding.engine.FlutterEngineCache
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Runs each test in a new app process, as far as the app can tell: Robolectric creates a new
 * Application for every test but keeps the classes loaded, so the process-wide singletons that
 * outlive an Application (the cached Flutter engine, the lifecycle records, the current
 * activity, push started, the router's dispatchers, the registered modules, the prefs cache,
 * the startup initializers run, the device SDKs' managers) are cleared before it does.
 */
open class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The class is loaded through the sandbox, so reset acts on the copies of the singletons
        // that the test code sees, not on those in the runner's own class loader.
        sandbox.bootstrappedClass<Any>(ProcessState::class.java).getMethod("reset").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

object ProcessState {
    @JvmStatic
    fun reset() {
        FlutterEngineCache.getInstance().remove(RouteBridge.DEFAULT_ENGINE_ID)
        // The lifecycle object itself is kept and only emptied: observers, records, the activity
        // count and the background flag return to their starting values.
        RouteActivityLifecycle.instance.run { deleteObservers(); records.clear(); activityCount = 0; isAppBackground = false }
        BleCommonPlugin.instance = null
        BleManager.instance = null; BleScanManager.instance = null; a_2.instance = null
        ActivityTracker.set("currentActivity", WeakReference(null))
        PushManager.instance.set("initialized", false)
        PrefsStore.set("sharedPrefs", null)
        // Each named field must hold a mutable list; it is emptied in place, so anything holding
        // the same list sees it empty too.
        listOf(SchemeManager.instance to "dispatchers", ModuleRegistry.instance to "modules", SchemeDispatcher.instance to "callbacks")
            .forEach { (owner, name) -> (owner.get(name) as MutableList<*>).clear() }
        SchemeProbe.registered = false
        // These are static fields, hence the null receiver in set; the holder class is looked up
        // by name at run time.
        listOf(AppInitializer::class.java to "sInstance", LocalBroadcastManager::class.java to "mInstance",
            Class.forName("device.sdk.core.api.BleApi\$InstanceHolder") to "instance")
            .forEach { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        LepuBluetoothManager.instance = null; ListenerManager.instance = null; HeartRateAlertActivity.closeListener = null
        IB_ANP_ReceiverSMSCall.phoneStateListener = null
        // the helper's handler needs the main looper, which the first test in a sandbox has not made yet
        if (Looper.getMainLooper() != null) bluetooth.run { registered = false; pendingCallbacks.clear() }
        // setBoolean with a null receiver needs every field whose name starts with privacy to be a
        // static boolean.
        AMapLocationClient::class.java.declaredFields.filter { it.name.startsWith("privacy") }
            .forEach { it.isAccessible = true; it.setBoolean(null, false) }
        (BluetoothClient::class.java.getDeclaredField("links").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        GlucoseBleService.getRecords().clear()
        (GlucoseDevice::class.java.getDeclaredField("instance_delegate").apply { isAccessible = true }.get(null) as Lazy<*>)
            .run { if (isInitialized()) (value as GlucoseDevice).deleteObservers() }
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun Any.get(name: String) = field(name).get(this)
    private fun Any.set(name: String, value: Any?) = field(name).set(this, value)
}
