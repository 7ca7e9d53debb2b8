// Stand-in for the Flutter embedding's MethodChannel (not the real engine): a named channel on a
// DartExecutor; handlers are kept there and native-to-Dart calls go to its Dart peer.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final DartExecutor messenger;
    private final String name;

    /** The messenger must be a DartExecutor (the only BinaryMessenger the stand-in has). */
    public MethodChannel(BinaryMessenger messenger, String name) {
        // Any other messenger throws ClassCastException in this stub; Flutter's channel takes any
        // BinaryMessenger and encodes each call, which this one never does.
        this.messenger = (DartExecutor) messenger;
        this.name = name;
    }

    /** Handles calls Dart makes on this channel; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Sends the call to the Dart side; result (may be null) is answered if and when Dart replies. */
    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.invokeMethod(name, method, arguments, result);
    }
}
