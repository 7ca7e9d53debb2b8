/*
 * Enumerates the states of a device connection and a measurement.
 */
package bloodpressure.ble

enum class MeasureState {
    disconnect,
    none,
    connected,
    startMeasure,
    endMeasure,
    error,
    measuring,
}
