/*
 * Counts started Activities to notify BleCommonPlugin of app foreground and background
 * transitions, and records the latest created, started or resumed Activity in ActivityTracker.
 * Only the first start from zero sends "enter_foreground", and only the stop that brings the count
 * back to zero sends "enter_background". Save-state and destroy callbacks go to a reflective proxy
 * whose handler ignores them.
 */
package app.privacy

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.flutter.ble.BleCommonPlugin
import java.lang.reflect.Proxy

class LifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Number of Activities started and not yet stopped; e.g. A starts (0→1, foreground sent), B
     * starts (1→2), A stops (2→1), B stops (1→0, background sent).
     */
    private var foregroundCount = 0

    /**
     * Every call on this proxy reaches NoOpInvocationHandler, which does nothing with it.
     */
    private val delegate = Proxy.newProxyInstance(
        Application.ActivityLifecycleCallbacks::class.java.classLoader,
        arrayOf(Application.ActivityLifecycleCallbacks::class.java),
        NoOpInvocationHandler
    ) as Application.ActivityLifecycleCallbacks

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ActivityTracker.setCurrentActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        ActivityTracker.setCurrentActivity(activity)
        // Post-increment compares the old value, so only the 0→1 step fires.
        if (foregroundCount++ == 0) {
            BleCommonPlugin.getInstance().callMethod("enter_foreground")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityTracker.setCurrentActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement compares the new value, so only the 1→0 step fires.
        if (--foregroundCount == 0) {
            BleCommonPlugin.getInstance().callMethod("enter_background")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        delegate.onActivityDestroyed(activity)
    }
}
