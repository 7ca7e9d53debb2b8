/*
 * Handles bizCode 3001 by converting the request's data value to a string and passing it to the
 * Bluetooth device manager as its log level.
 */
package app.scheme.data.biz

import android.util.Log
import app.ble.device.LepuBluetoothManager
import app.router.ParamHandler
import app.scheme2.SchemeRequest
import org.json.JSONObject

class Biz3001Dispatcher: ParamHandler<SchemeRequest> {
  override fun accepts(bizCode: String): Boolean = "3001" == bizCode

  override fun handleParams(jsonObject: JSONObject, schemeRequest: SchemeRequest): Boolean {
    // get throws when data is missing; a number such as 2 is passed on as "2".
    val data = jsonObject.get("data")
    Log.d("Biz3001Dispatcher", "dispatcher(): data is ${data}")

    LepuBluetoothManager.getInstance().setLogLevel(data.toString())
    return true
  }
}
