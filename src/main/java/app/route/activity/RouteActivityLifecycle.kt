/*
 * Tracks every activity in the app through the platform's lifecycle callbacks and keeps a list of
 * records that hold them weakly. Create, start and resume events add or update a record and make
 * it the current one. Destroy events remove the record, while pause and stop only update counters
 * and flags. Starts and stops are counted to tell when the whole app moves between foreground and
 * background. Each such move is pushed to observers, and resume and stop events send a page's
 * visibility to the route bridge.
 */
package app.route.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.route.host.RouteHost
import app.route.plugin.RouteBridge
import app.route.state.ActivityRecord
import app.route.state.LifecycleState
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import io.flutter.embedding.android.FlutterFragment
import java.util.Observable

class RouteActivityLifecycle : Observable(), Application.ActivityLifecycleCallbacks {
    /**
     * Last record passed to performAlive; pause and stop do not change it, so it stays on the
     * activity that was last created, started or resumed.
     */
    private var currentRecord: ActivityRecord? = null

    /**
     * Flipped only by notifyAppStateChanged, so callers check its current value before calling
     * that method.
     */
    var isAppBackground: Boolean = false

    /**
     * Number of activities started but not yet stopped; reaching 0 marks the app as backgrounded.
     */
    var activityCount: Int = 0

    val records = arrayListOf<ActivityRecord>()

    private val tag = "RouteActivityLifeCycle"

    // shared instance
    companion object {
        /**
         * Built on first access; Kotlin's default lazy is synchronized, so threads share one
         * instance.
         */
        private val instanceLazy: Lazy<RouteActivityLifecycle> = lazy { RouteActivityLifecycle() }
        val instance: RouteActivityLifecycle by instanceLazy
    }

    fun getActivityByUniqueId(uniqueId: String?): Activity? {
        Log.e(tag, "getActivityByUniqueId = " + uniqueId + " ," + records.size)
        // A null or empty id never matches any route name.
        if (uniqueId.isNullOrEmpty()) return null
        for (record in records) {
            Log.e(tag, "getActivityByUniqueId =  ," + record.activityRef?.get() + " ")
            // The weak reference is read several times here; a collected activity yields null and
            // is skipped.
            if (record.activity != null && record.activity is RouteHost && (record.activity as RouteHost).getRouteName() == uniqueId) {
                return record.activity
            }
        }
        return null
    }

    val topActivity: Activity?
        get() {
            return currentRecord?.activity
        }

    /**
     * True only when the app is in the foreground and the top activity is a RouteFlutterActivity
     * or holds a FlutterFragment among its support fragment manager's direct fragments.
     */
    fun hasFlutterPage(): Boolean {
        val activity = topActivity
        if (activity == null || isAppBackground) {
            return false
        }
        if (activity is RouteFlutterActivity) {
            return true
        }
        if (activity is FragmentActivity) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is FlutterFragment) {
                    return true
                }
            }
        }
        return false
    }

    fun notifyAppStateChanged() {
        isAppBackground = !isAppBackground
        Log.i(tag, "notifyAppState Activity _isAppBackground  = " + isAppBackground + " ")
        // java.util.Observable ignores notifyObservers unless setChanged was called first.
        this.setChanged()
        this.notifyObservers(isAppBackground)
    }

    fun notifyFlutterVisibility(activity: Activity, visible: Boolean) {
        RouteBridge.sendActivityState(visible, (activity as? RouteHost)?.getRouteName())
    }

    /**
     * Matches records by activity equality; a matched record gets the new state, otherwise a new
     * record is appended, and either way it becomes current.
     */
    fun performAlive(activity: Activity?, state: LifecycleState) {
        Log.i(tag, " performAlive,  activity = " + activity + "  state = " + state)

        for (record in records) {
            if (activity == record.activity) {
                with(record) {
                    setState(state)
                }
                currentRecord = record
                return
            }
        }
        currentRecord = ActivityRecord(state, activity)
        records.add(currentRecord!!)
    }

    /**
     * Only the destroy state removes a record; pause and stop calls leave the list as it is.
     */
    fun performDetach(activity: Activity?, state: LifecycleState) {
        Log.i(tag, " performDetach,  activity = " + activity + "  state = " + state)
        for (record in records) {
            if (activity == record.activity && state == LifecycleState.OnDestory) {
                records.remove(record)
                // Stopping right after remove keeps the loop from going on over the changed list.
                break
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        performAlive(activity, LifecycleState.OnCreate)
    }

    override fun onActivityDestroyed(activity: Activity) {
        performDetach(activity, LifecycleState.OnDestory)
    }

    override fun onActivityPaused(activity: Activity) {
        performDetach(activity, LifecycleState.OnPause)
    }

    override fun onActivityResumed(activity: Activity) {
        performAlive(activity, LifecycleState.OnResume)
        notifyFlutterVisibility(activity, true)
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        performAlive(activity, LifecycleState.OnStart)
        Log.i(tag, "onActivityResumed activitySize  = " + activityCount + " ")
        if (isAppBackground) {
            notifyAppStateChanged()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Example: with two started activities the count drops to 1 and the stopped page is
        // reported hidden; stopping the second drops it to 0, flips the flag to background and
        // observers receive true.
        activityCount--
        Log.i(tag, "onActivityStopped activitySize  = " + activityCount + " ")
        performDetach(activity, LifecycleState.OnStop)

        if (!isAppBackground && activityCount == 0) {
            notifyAppStateChanged()
        } else {
            notifyFlutterVisibility(activity, false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
