// Stand-in for the Flutter embedding's FlutterView (not the real engine): an empty view. It renders
// nothing, so attaching it to an engine or detaching it keeps no state.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }

    /**
     * Flutter's version also connects rendering, text input and accessibility to the engine.
     */
    public void attachToFlutterEngine(FlutterEngine engine) {
    }

    public void detachFromFlutterEngine() {
    }
}
