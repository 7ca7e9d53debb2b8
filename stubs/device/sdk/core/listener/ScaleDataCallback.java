// Stand-in for the QN scale SDK's data listener as its API class names it; the same listener
// as scale.sdk.core.listener.ScaleDataCallback, which the SDK's receivers take.
package device.sdk.core.listener;

public interface ScaleDataCallback extends scale.sdk.core.listener.ScaleDataCallback {
}
