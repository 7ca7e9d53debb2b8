/*
 * Activity lifecycle states that the route code records; allStates returns them in declaration
 * order.
 */
package app.route.state

enum class LifecycleState {
    OnStart, OnCreate, OnResume, OnPause, OnStop, OnDestory;

    companion object{
        fun allStates(): Array<LifecycleState> {
            return arrayOf(OnStart, OnCreate, OnResume, OnPause, OnStop, OnDestory)
        }
    }
}
