// Stand-in for the Flutter embedding's FlutterEngine (not the real engine): no Dart VM; it holds the
// DartExecutor (channels + Dart peer), the system channels and the plugins, and registers the app's
// plugins through io.flutter.plugins.GeneratedPluginRegistrant as the real one does. Dart's platform-view
// requests (channel "flutter/platform_views") go to its PlatformViewRegistry.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final PluginRegistry pluginRegistry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            addPlugin(plugin);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }
    };
    private Activity activity;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        Context appContext = app != null ? app : context;
        PlatformViewRegistry platformViews = new PlatformViewRegistry(() -> activity != null ? activity : appContext);
        dartExecutor.setMethodCallHandler("flutter/platform_views", platformViews);
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor, platformViews);
        registerGeneratedPlugins();
    }

    private void registerGeneratedPlugins() {
        Class<?> registrant;
        try {
            registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
        } catch (ClassNotFoundException e) {
            return;
        }
        // A failing registerWith is thrown on from here; Flutter's own engine catches the
        // exception, logs an error and carries on with no plugins registered.
        try {
            registrant.getMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedPluginRegistrant.registerWith(FlutterEngine) not callable", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    private void addPlugin(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /**
     * Makes the activity the engine's host: ActivityAware plugins are detached from the previous host
     * (if any) and attached to this one. Called by the FlutterActivity and FlutterFragment stand-ins.
     */
    public void attachToActivity(Activity host) {
        if (host == activity) {
            return;
        }
        // The previous host only loses its plugin binding here; in Flutter the engine also calls
        // the previous host's detachFromFlutterEngine, which evicts that host's view.
        detachFromActivity(activity);
        activity = host;
        // The binding is built from the host alone; in Flutter the activity's permission results,
        // activity results and new intents reach plugins through it, but nothing here passes them
        // on.
        activityBinding = () -> host;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Detaches ActivityAware plugins if this activity is the current host; otherwise does nothing. */
    public void detachFromActivity(Activity host) {
        if (host == null || host != activity) {
            return;
        }
        activity = null;
        activityBinding = null;
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /** The current host activity, or null. */
    public Activity getAttachedActivity() {
        return activity;
    }
}
