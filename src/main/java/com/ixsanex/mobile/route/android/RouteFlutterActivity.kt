/*
 * Hosts a Flutter route page on a cached engine, and uses RouteBridge.DEFAULT_ENGINE_ID when the
 * intent names no engine. RouteState is built from the intent in onCreate, refreshed by
 * onNewIntent, saved and restored with instance state, and started on each resume. The FlutterView
 * found in the window is attached to the engine in onResume and detached in onPause. When a page
 * is popped, its result goes back to the caller as JSON before the activity finishes.
 */
package com.ixsanex.mobile.route.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.route.host.RouteHost
import app.route.plugin.RouteBridge
import app.route.host.RouteState
import app.route.activity.RouteActivityLifecycle
import app.route.state.CallbackResult
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine

open class RouteFlutterActivity : FlutterActivity(), RouteHost {
    private val logTag = "RouteFlutterActivity"

    protected lateinit var routeState: RouteState
    /**
     * Set by findFlutterView. It stays null if the window holds no FlutterView, and then the
     * attach and detach calls are skipped.
     */
    var flutterView: FlutterView? = null

    override fun getRouteName(): String? = routeState.getReplyId()

    override fun toString(): String {
        // Robolectric's lifecycle monitor prints the activity before onCreate sets routeState.
        if (!this::routeState.isInitialized) return super.toString()
        return ("uniqueId = " + routeState.getReplyId() + "  RouteName =  "
                    + routeState.getRouteName() + "   Arguments = " + routeState.getArguments() + " ")
    }

    /**
     * Depth-first walk over the view tree that stores any FlutterView it meets in flutterView.
     * Views that are not groups are ignored.
     */
    private fun findFlutterView(view: View) {
        if (view is ViewGroup) {
            val count = view.childCount
            if (count > 0) for (i in 0..<count) {
                val v = view.getChildAt(i)
                if (v is FlutterView) {
                    flutterView = v
                    return
                } else this.findFlutterView(v)
            }
        }
    }

    override fun getRenderMode(): RenderMode {
        return RenderMode.texture
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //设置缓存flutterEngine
        val engineId = intent.getStringExtra("cached_engine_id")
        // FlutterActivity reads the cached_engine_id extra to choose its engine, so a missing or
        // empty id must be filled in before super.onCreate runs.
        if (engineId == null || engineId.isEmpty()) {
            intent.putExtra("cached_engine_id", RouteBridge.DEFAULT_ENGINE_ID)
        }
        // routeName and toString read routeState, so it is created before super.onCreate.
        routeState = RouteState(this)
        Log.i(logTag, "onCreate - 2  " + hashCode() + " " + this + "  " + intent.getStringExtra("cached_engine_id"))
        super.onCreate(savedInstanceState)
        // The content view exists only after super.onCreate, so the search runs here. onResume
        // repeats it if nothing was found.
        if (flutterView == null) {
            val decorView = window.decorView
            this.findFlutterView(decorView)
        }
        routeState.onNewIntent(intent)
        savedInstanceState?.let { routeState.restore(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Log.i(logTag, "onCreate - 1  " + hashCode() + " ")
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onStart() {
        Log.i(logTag, "onStart " + hashCode() + "  " + this)
        super.onStart()
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    override fun onResume() {
        if (flutterView == null) {
            val decorView = window.decorView
            this.findFlutterView(decorView)
        }
        super.onResume()
        // Pairs with the detach in onPause. flutterEngine must be non-null here, because a null
        // engine throws.
        flutterView?.attachToFlutterEngine(flutterEngine!!)
        routeState.startRoute()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        routeState.restore(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        routeState.save(outState)
    }

    override fun onDestroy() {
        // Captured before super.onDestroy, which detaches this activity from the engine, so the
        // same engine can still be reached afterwards.
        val flutterEngine: FlutterEngine? = flutterEngine
        Log.i(logTag, "onDestroy== $flutterEngine")
        super.onDestroy()
        // If other Flutter pages remain, the shared engine is reported as resumed again once this
        // page's teardown is done.
        val hasPage = RouteActivityLifecycle.instance.hasFlutterPage()
        if (hasPage && flutterEngine != null) {
            flutterEngine.lifecycleChannel?.appIsResumed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        routeState.updateFromIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        if (flutterView != null) {
            flutterView?.detachFromFlutterEngine()
        }
    }

    override fun onStop() {
        super.onStop()
        // Same as onDestroy: after the superclass's stop handling, the engine is reported as
        // resumed while other Flutter pages still exist.
        val hasPage = RouteActivityLifecycle.instance.hasFlutterPage()
        if (hasPage) {
            flutterEngine?.lifecycleChannel?.appIsResumed()
        }
    }

    /**
     * Left empty, so a detach request from the embedding does nothing. The view is detached from
     * the engine only in onPause.
     */
    override fun detachFromFlutterEngine() {
    }


    override fun onPopRoute(result: CallbackResult) {
        val data = Intent()
        data.putExtra("data", Gson().toJson(result.result))
        setResult(Activity.RESULT_OK, data)
        // finishAndRemoveTask exists only from API 21, so older devices just call finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            finish()
        }
    }
}
