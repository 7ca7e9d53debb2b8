package app.ble.er1.record

/** An ECG record file ("R…") as read from the device. */
class Er1RecordFile(val content: ByteArray)
