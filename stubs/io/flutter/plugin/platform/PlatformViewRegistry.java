// Stand-in for the Flutter embedding's platform-view registry (not the real engine): plugins register view
// factories by view type, and Dart's requests on channel "flutter/platform_views" create and dispose views:
// "create" ({"id", "viewType", "params"}) makes the view with that type's factory and answers its id;
// "dispose" (the id) disposes it. A later factory for a type takes the place of the earlier one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PlatformViewRegistry implements MethodChannel.MethodCallHandler {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final Supplier<Context> contextSource;

    public PlatformViewRegistry(Supplier<Context> contextSource) {
        this.contextSource = contextSource;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // A repeated view type replaces the earlier factory and still gives true; Flutter keeps
        // the first factory and returns false.
        factories.put(viewTypeId, factory);
        return true;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("create".equals(call.method)) {
            int id = ((Number) call.argument("id")).intValue();
            PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
            if (factory == null) {
                result.error("error", "No factory for view type " + call.argument("viewType"), null);
            } else if (views.containsKey(id)) {
                result.error("error", "A view with id " + id + " exists", null);
            } else {
                views.put(id, factory.create(contextSource.get(), id, call.argument("params")));
                result.success(id);
            }
        } else if ("dispose".equals(call.method)) {
            PlatformView view = views.remove(((Number) call.arguments).intValue());
            if (view == null) {
                result.error("error", "No view with id " + call.arguments, null);
            } else {
                view.dispose();
                result.success(null);
            }
        } else {
            result.notImplemented();
        }
    }
}
