/*
 * Holds a scanned device's address and advertised local name; the parser fills only the name.
 */
package bloodpressure.ble

import java.util.UUID

class AdvertisementData {
    var address: String? = null
    var localName: String? = null

    constructor()

    constructor(uuids: List<UUID>?, localName: String?) {
        this.localName = localName
    }

    fun setRssi(rssi: Int) {
    }
}
