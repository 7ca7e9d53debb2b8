/*
 * Shows a Flutter route page as a fragment. Its FlutterView is attached to the engine only while
 * the fragment is resumed and not hidden. RouteState holds the page's route data and is saved and
 * restored with the fragment's state. RouteBridge receives the reply id on each pause and on every
 * resume after the first, and gets a pop when the view is destroyed.
 */
package com.ixsanex.mobile.route.android

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.route.plugin.RouteBridge
import app.route.host.RouteState
import app.route.activity.RouteActivityLifecycle
import app.route.state.CallbackResult
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView

open class RouteFlutterFragment : FlutterFragment() {
    protected lateinit var routeState: RouteState
    /**
     * Stays false until the first onResume, so the opening resume sends no activity state and only
     * later resumes report true.
     */
    private var resumed = false
    /**
     * Mirrors the last onHiddenChanged value. onResume skips startRoute while it is true.
     */
    private var hidden = false
    private var logTag = "RouteFlutterFragment"
    
    private var flutterView: FlutterView? = null

    /**
     * Depth-first search that stores any FlutterView it meets. onResume calls it until one is
     * found.
     */
    private fun findFlutterView(view: View) {
        if (view is ViewGroup) {
            var i = 0
            val count = view.childCount
            while (i < count) {
                val v = view.getChildAt(i)
                if (v is FlutterView) {
                    flutterView = v
                    return
                } else this.findFlutterView(v)
                i++
            }
        }
    }

    override fun detachFromFlutterEngine() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        routeState = RouteState(this)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        routeState.onDetach()
        Log.d(logTag, "onStart flutterEngine = " + this.flutterEngine)
    }

    override fun onPause() {
        super.onPause()
        Log.d(logTag, "onPause  flutterEngine = " + this.flutterEngine)
        // A hidden fragment was already detached in onHiddenChanged, so only a visible one
        // detaches here.
        if (!isHidden && flutterView != null) {
            flutterView?.detachFromFlutterEngine()
        }
        RouteBridge.sendActivityState(false, routeState.getReplyId())
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        Log.d(logTag, "onHiddenChanged  hidden= " + hidden + " isVisible = " + isVisible + " flutterEngine = " + this.flutterEngine + " " + routeState.getRouteName())
        // Hiding detaches the view. Showing again dispatches the route and reattaches the view,
        // which needs a non-null engine, then reports the engine as resumed.
        if (hidden) {
            if (flutterView != null) {
                flutterView?.detachFromFlutterEngine()
            }
        } else {
            routeState.dispatchRoute()
            flutterView?.attachToFlutterEngine(flutterEngine!!)
            flutterEngine?.lifecycleChannel?.appIsResumed()
        }
    }


    override fun onResume() {
        Log.d(logTag,"onResume  flutterEngine = ${this.flutterEngine}  ${routeState.getRouteName()} = $isVisible , isTop = ${(RouteActivityLifecycle.instance.topActivity == getActivity())}")

        if(flutterView == null)
        {
            // view is non-null by onResume. The search starts at its root view, so it covers the
            // whole hierarchy the fragment sits in.
            val decorView = this.view!!.rootView
            this.findFlutterView(decorView)
        }
        super.onResume()
        if (!hidden) {
            routeState.startRoute()
        }
        // Example: the first resume finds resumed false and sends nothing. The next resume after a
        // pause sends true for the same reply id.
        if (resumed) {
            RouteBridge.sendActivityState(true, routeState.getReplyId())
        }
        resumed = true
        flutterView?.attachToFlutterEngine(flutterEngine!!)
        flutterEngine?.lifecycleChannel?.appIsResumed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        routeState.save(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let { routeState.restore(it) }
    }

    override fun onStop() {
        super.onStop()
        val hasPage = RouteActivityLifecycle.instance.hasFlutterPage()
        if (hasPage) {
            flutterEngine?.lifecycleChannel?.appIsResumed()
        }
        Log.d(logTag, "onStop flutterEngine = " + this.flutterEngine)
    }

    override fun onDestroyView() {
        Log.d(logTag, "onDestroyView  flutterEngine = " + this.flutterEngine)
        // The pop is built from the fragment arguments and routeState, and it is sent before
        // super.onDestroyView tears the view down.
        val name = arguments?.getString("routeName")
        val params = routeState.getArguments()
        val replyId = arguments?.getString(RouteState.EXTRA_REPLY_ID)
        val data = CallbackResult(name, params, replyId, 20)
        RouteBridge.popRoute(data)
        super.onDestroyView()
    }

    override fun onDetach() {
        Log.d(logTag, "onDetach  flutterEngine = " + this.flutterEngine)

        // Captured before super.onDetach so the engine can still be reported as resumed for the
        // remaining Flutter pages afterwards.
        val flutterEngine = this.flutterEngine

        super.onDetach()

        val hasPage = RouteActivityLifecycle.instance.hasFlutterPage()
        if (hasPage) {
            if (flutterEngine != null) {
                flutterEngine.lifecycleChannel?.appIsResumed()
            }
        }
    }

}
