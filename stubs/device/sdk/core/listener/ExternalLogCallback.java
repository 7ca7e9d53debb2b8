// Stand-in for the QN scale SDK's log callback: receives each SDK log line.
package device.sdk.core.listener;

public interface ExternalLogCallback {
    void onLog(String log);
}
