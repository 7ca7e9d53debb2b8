/*
 * Keeps the most recently reported Activity behind a weak reference; LifecycleTracker writes it
 * and getCurrentActivity reads it or null.
 */
package app.privacy

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.ArrayList

object ActivityTracker {
    private val observers = ArrayList<(Boolean) -> Unit>()
    /**
     * Weak, so a finished Activity can still be collected; reads return null before the first set.
     */
    private var currentActivity: WeakReference<Activity?> = WeakReference<Activity?>(null)

    // 获取当前 Activity
    fun getCurrentActivity(): Activity? = currentActivity.get()

    // 设置当前 Activity
    fun setCurrentActivity(activity: Activity) {
        currentActivity = WeakReference<Activity?>(activity)
    }
}
