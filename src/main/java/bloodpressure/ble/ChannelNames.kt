/*
 * Fixed string names for Bluetooth scanning, connection and measurement actions; the four vars
 * have private setters, so code outside this object can only read them.
 */
package bloodpressure.ble

object ChannelNames {
    val deviceSupport = "device_support"
    val checkPermission = "check_permission"
    val openBluetooth = "open_bluetooth"
    val startScan = "start_scan"
    val deviceState = "device_state"
    val stopScan = "stop_scan"
    val connect = "connect"
    val measureResult = "measure_result"
    var updateDeviceList = "update_device_list"
        private set
    var disconnect = "disconnect"
        private set
    var startMeasure = "start_measure"
        private set
    var measureState = "measure_state"
        private set
}
