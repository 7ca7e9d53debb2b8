// Stand-in for the QN scale SDK's public result callback (obfuscated member a): the SDK calls
// onResult of its own interface, which this one extends.
package ble.api.callback;

public interface ResultCallback extends device.sdk.core.listener.ResultCallback {
    void a(int code, String msg);

    @Override
    default void onResult(int code, String msg) {
        a(code, msg);
    }
}
