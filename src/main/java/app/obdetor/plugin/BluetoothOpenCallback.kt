/*
 * Turns the outcome of a Bluetooth enable request into a channel reply: 0 when enabled, -1
 * otherwise.
 */
package app.obdetor.plugin

import io.flutter.plugin.common.MethodChannel

class BluetoothOpenCallback(
    private val result: MethodChannel.Result,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            result.success(0)
        } else {
            result.success(-1)
        }
    }
}
