// Stand-in for the QN scale SDK's result callback: code 0 is success.
package device.sdk.core.listener;

public interface ResultCallback {
    void onResult(int code, String msg);
}
