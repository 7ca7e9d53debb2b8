// Stand-in for the Flutter embedding's ActivityPluginBinding (not the real engine): the host activity only.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Unlike Flutter's binding, gives no lifecycle, result or permission listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
