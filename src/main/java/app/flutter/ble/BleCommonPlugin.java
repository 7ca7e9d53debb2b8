/*
 * Lets native code call Dart over the MethodChannel named _ble_common, on the engine cached under
 * RouteBridge.DEFAULT_ENGINE_ID. The three query methods invoke a Dart method. Each turns the
 * channel's three outcomes into a HashMap with data, success and, on failure, errorMessage, and
 * hands it to a ResultCallback. callMethod and callMethodWithArgs pass calls straight through. The
 * single shared instance builds its channel once, in the constructor.
 */
package app.flutter.ble;

import androidx.annotation.Nullable;

import app.route.plugin.RouteBridge;

import com.tencent.mars.xlog.CCLogger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class BleCommonPlugin {

    public MethodChannel channel;
    public static BleCommonPlugin instance;

    /**
     * Not synchronized. The instance and its channel are created only on the first call, so the
     * engine has to be cached by then.
     */
    public static BleCommonPlugin getInstance() {
        if (instance == null) {
            instance = new BleCommonPlugin();
        }
        return instance;
    }

    public BleCommonPlugin() {
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(RouteBridge.DEFAULT_ENGINE_ID);
        // With no cached engine the constructor returns early and channel stays null.
        if (flutterEngine == null) {
            return;
        }
        channel = new MethodChannel(flutterEngine.getDartExecutor(), "_ble_common");
    }

    public void queryHeartRateState(ResultCallback callback) {
        logDebug("getDeviceBindingStatus");
        channel.invokeMethod("heart_rate_state", null, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object bindingStatus) {
                // In the success map, data holds whatever Dart returned, success is true, and no
                // errorMessage key is added.
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", bindingStatus);
                map.put("success", true);
                callback.onResult(map);
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                // errorCode and errorDetails are dropped; only errorMessage, which may be null,
                // reaches the callback.
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", errorMessage);
                callback.onResult(map);
            }

            @Override
            public void notImplemented() {
                // A missing Dart handler is reported like an error, with the fixed message
                // notImplemented.
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", "notImplemented");
                callback.onResult(map);
            }
        });
    }

    /**
     * Builds the same map shape as queryHeartRateState, but logs nothing before the call.
     */
    public void queryNewMsgCount(ResultCallback callback) {
        channel.invokeMethod("new_msg_count", null, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object count) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", count);
                map.put("success", true);
                callback.onResult(map);
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", errorMessage);
                callback.onResult(map);
            }

            @Override
            public void notImplemented() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", "notImplemented");
                callback.onResult(map);
            }
        });
    }

    public void queryRealTimeHeartRate(int type, ResultCallback callback) {
        logDebug("getRealTimeHeartRate type:" + type);
        // type is sent as the call's only argument, boxed as an Integer.
        channel.invokeMethod("real_time_heart_rate", type, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object heartRate) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", heartRate);
                map.put("success", true);
                callback.onResult(map);
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", errorMessage);
                callback.onResult(map);
            }

            @Override
            public void notImplemented() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("data", null);
                map.put("success", false);
                map.put("errorMessage", "notImplemented");
                callback.onResult(map);
            }
        });
    }

    public void callMethod(String method) {
        // No Result is passed, so the Dart reply or error is discarded.
        channel.invokeMethod(method, null);
    }

    public void callMethodWithArgs(String method, @Nullable Object arguments, @Nullable MethodChannel.Result result) {
        // result may be null, in which case the reply is discarded as in callMethod.
        channel.invokeMethod(method, arguments, result);
    }

    public final void logDebug(String msg) {
        CCLogger.d("BleCommonPlugin", msg);
    }

    /**
     * Receives the map built by a query method, once per reply, from whichever Result method the
     * channel calls.
     */
    public interface ResultCallback {
        void onResult(HashMap<String, Object> result);
    }
}
