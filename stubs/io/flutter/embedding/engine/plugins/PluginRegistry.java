// Stand-in for the Flutter embedding's PluginRegistry (not the real engine): the plugins added to one engine.
package io.flutter.embedding.engine.plugins;

/**
 * Lacks the has, remove and removeAll methods of Flutter's registry.
 */
public interface PluginRegistry {
    /** Attaches the plugin to the engine (and to the host activity, if one is attached); a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);

    /** The added plugin of that class, or null. */
    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
