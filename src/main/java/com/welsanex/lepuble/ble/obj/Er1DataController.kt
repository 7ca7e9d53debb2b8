package com.welsanex.lepuble.ble.obj

/** Holds the ECG samples of the real-time view. */
object Er1DataController {
    var dataRec = FloatArray(0)
}
