/*
 * Bridges Flutter and native Android over the "base_util" method channel, in both directions. Dart
 * calls arrive in onMethodCall, which opens location settings, reports whether location is on,
 * opens a dialog through the scheme router, or returns the OS version. The static helpers send
 * calls the other way, so they depend on the static channel set when the plugin attaches to an
 * engine. The activity reference follows attach, detach and reattach, so the dialog can prefer it
 * over the application context.
 */
package base.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.location.LocationHelper;
import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class BaseUtilPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Static and shared by every instance; it stays null until onAttachedToEngine runs, so the
     * static helpers must not be called before then.
     */
    public static MethodChannel channel;
    public Activity activity;
    public static Context appContext;

    /**
     * Asks the Dart side to encrypt the value; the callback gets the result's string form on
     * success, and an empty string on error or when Dart has no handler.
     */
    public static void aesEncrypt(String value, StringCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("input", value);
        channel.invokeMethod("aesEncrypt", params, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (callback != null) {
                    callback.onResult(result.toString());
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (callback != null) {
                    callback.onResult("");
                }
            }

            @Override
            public void notImplemented() {
                if (callback != null) {
                    callback.onResult("");
                }
            }
        });
    }

    /**
     * Sends the value to Dart without waiting for or checking any reply.
     */
    public static void saveLepuDataToDb(String value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("input", value);
        channel.invokeMethod("saveLepuDataToDB", params);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        Log.i("BaseUtilPlugin", "onAttachedToActivity mActivity:" + activity.getClass().getSimpleName());
    }

    /**
     * The activity is made again on a configuration change, so the reference follows it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "base_util");
        channel.setMethodCallHandler(this);
        // Kept statically for the location calls and as the fallback context when no activity is
        // attached.
        appContext = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i("BaseUtilPlugin", "onMethodCall method:" + call.method);
        switch (call.method) {
            case "GO_LOCATION_SETTINGS":
                LocationHelper.INSTANCE.openLocationSettings(appContext);
                // Replies with null as soon as the settings screen has been requested.
                result.success(null);
                break;
            case "LOCATION_ENABLE":
                boolean locationEnabled = LocationHelper.INSTANCE.isLocationEnabled(appContext);
                result.success(locationEnabled);
                break;
            case "openDialog":
                // The request uses the current activity when one is attached and the application
                // context otherwise; whatever process returns is sent back to Dart.
                SchemeRequest request = SchemeRequest.build(new Function1<SchemeRequest.Builder, Unit>() {
                    @Override
                    public Unit invoke(SchemeRequest.Builder builder) {
                        builder.setUri(Uri.parse("mnyl://common/openDialog"));
                        builder.setContext(activity == null ? appContext : activity);
                        builder.setCallback(new SchemeCallback() {
                            @Override
                            public void onSuccess(SchemeResponse response) {
                                response.getData();
                            }

                            @Override
                            public void onError(String message) {
                            }
                        });
                        return Unit.INSTANCE;
                    }
                });
                result.success(SchemeManager.getInstance().process(request));
                break;
            default:
                // Every method name not matched above, except getPlatformVersion, is answered as
                // not implemented.
                if (call.method.equals("getPlatformVersion")) {
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                } else {
                    result.notImplemented();
                }
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; the static channel still points at this channel, so the
        // static helpers can still send through it.
        channel.setMethodCallHandler(null);
    }
}
