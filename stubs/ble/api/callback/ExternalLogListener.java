// Stand-in for the QN scale SDK's public log listener (obfuscated member a).
package ble.api.callback;

import device.sdk.core.listener.ExternalLogCallback;

public interface ExternalLogListener extends ExternalLogCallback {
    void a(String log);

    @Override
    default void onLog(String log) {
        a(log);
    }
}
