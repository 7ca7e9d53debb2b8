package scheme.dispatch

/** mnyl://ble/…: no path is served on this host yet. */
class BleScheme : PathRouter("ble")
