// Stand-in for the Flutter embedding's DartExecutor (not the real engine): keeps one MethodCallHandler
// per channel name, and hands every native-to-Dart call to a settable Dart peer (a test or the console).
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    /** Plays the Dart side: sees what native sends, and may answer a call's result. */
    public interface DartPeer {
        /** A native-to-Dart MethodChannel call; result is null when the caller wants no reply. */
        void onNativeCall(String channel, String method, Object args, MethodChannel.Result result);

        /** A plain message on a system channel (e.g. "flutter/lifecycle"). */
        default void onMessage(String channel, Object message) {}
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartPeer peer;
    private volatile DartEntrypoint entrypoint;

    /** Starts Dart once; a second call is ignored. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint == null) {
            entrypoint = dartEntrypoint;
        }
    }

    public void setDartPeer(DartPeer dartPeer) {
        peer = dartPeer;
    }

    /** Used by MethodChannel.setMethodCallHandler; null removes the channel's handler. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Used by MethodChannel.invokeMethod: goes to the Dart peer; with none, result stays unanswered. */
    public void invokeMethod(String channel, String method, Object args, MethodChannel.Result result) {
        DartPeer dartPeer = peer;
        // With no peer the call is dropped and result is never answered; in Flutter, a call that
        // nothing on the Dart side handles gets notImplemented.
        if (dartPeer != null) {
            dartPeer.onNativeCall(channel, method, args, result);
        }
    }

    /** Sends a plain message to the Dart peer (system channels). */
    public void sendMessage(String channel, Object message) {
        DartPeer dartPeer = peer;
        if (dartPeer != null) {
            dartPeer.onMessage(channel, message);
        }
    }

    /** Calls a channel as Dart would; false (result untouched) when no handler is set on it. */
    public boolean callFromDart(String channel, String method, Object args, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, args), result);
        return true;
    }
}
