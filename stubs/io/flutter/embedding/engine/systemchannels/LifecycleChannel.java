// Stand-in for the Flutter embedding's LifecycleChannel (not the real engine): sends the app state as a
// string message to the Dart side on "flutter/lifecycle".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Sends only resumed; Flutter's channel also sends inactive and paused.
 */
public class LifecycleChannel {
    private final DartExecutor dartExecutor;

    public LifecycleChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    public void appIsResumed() {
        dartExecutor.sendMessage("flutter/lifecycle", "AppLifecycleState.resumed");
    }
}
