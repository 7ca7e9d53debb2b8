/*
 * Pairs an activity, held through a weak reference so the record does not keep it alive, with its
 * latest lifecycle state. Setting a state goes through updateTimestamp, both at construction and
 * on each later change.
 */
package app.route.state

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityRecord(@JvmField var state: LifecycleState?, activity: Activity?) {

    var activityRef: WeakReference<Activity>? = null

    /**
     * Returns null once the activity has been garbage collected.
     */
    val activity: Activity?
        get() = activityRef?.get()

    init {
        this.activityRef = WeakReference<Activity>(activity)
        updateTimestamp()
    }

    // Reads the current time for the state; the value is not kept.
    fun updateTimestamp() {
        // A null state, as the constructor allows, skips the time read entirely.
        val state = state ?: return

        when (state) {
            LifecycleState.OnStart -> {
                System.currentTimeMillis()
            }
            LifecycleState.OnResume -> {
                System.currentTimeMillis()
            }
            LifecycleState.OnCreate -> {
                System.currentTimeMillis()
            }

            LifecycleState.OnDestory -> {
                System.currentTimeMillis()
            }
            LifecycleState.OnStop -> {
                System.currentTimeMillis()
            }
            LifecycleState.OnPause -> {
                System.currentTimeMillis()
            }
        }
    }

    fun setState(state: LifecycleState) {
        this.state = state
        updateTimestamp()
    }
}
