/*
 * Single-method listener, so Kotlin and Java lambdas can implement it.
 */
package ble.callback;

/**
 * Told when Bluetooth is back on.
 */
public interface ConnectedCallback {
    void onConnected();
}
