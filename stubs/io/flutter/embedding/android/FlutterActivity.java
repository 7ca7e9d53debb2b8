// Stand-in for the Flutter embedding's FlutterActivity (not the real engine): shows a FlutterView bound
// to the cached engine named by the intent extra "cached_engine_id", and is that engine's host activity.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    private FlutterEngine flutterEngine;
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No FlutterEngine cached under id '" + engineId + "'");
        }
        flutterView = new FlutterView(this);
        flutterView.attachToFlutterEngine(flutterEngine);
        FrameLayout container = new FrameLayout(this);
        container.addView(flutterView);
        setContentView(container);
        flutterEngine.attachToActivity(this);
    }

    @Override
    protected void onResume() {
        // Unlike Flutter's FlutterActivity, resuming sends no resumed state to Dart over the
        // lifecycle channel.
        super.onResume();
        // Back on top after another host took the shared engine: become its host again.
        if (flutterEngine != null && flutterEngine.getAttachedActivity() != this) {
            flutterEngine.attachToActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            detachFromFlutterEngine();
            flutterEngine.detachFromActivity(this);
            flutterEngine = null;
        }
        super.onDestroy();
    }

    /** Lets go of the engine when this host goes away: by default the view is detached from it. */
    public void detachFromFlutterEngine() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    /** The engine this activity shows, or null before onCreate and after onDestroy. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Always surface; Flutter's FlutterActivity gives texture when its background mode is
     * transparent.
     */
    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String cachedEngineId;

        protected CachedEngineIntentBuilder(Class<? extends FlutterActivity> activityClass, String engineId) {
            this.activityClass = activityClass;
            this.cachedEngineId = engineId;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass).putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId);
        }
    }
}
