/*
 * Lazily created process-wide instance that runs push setup and records the AMap location client's
 * privacy consent, doing so only on the first initialize call.
 */
package app.push2

import com.amap.api.location.AMapLocationClient
import com.quanovo.push.PushInitializer
import com.quanovo.ysjk.BaseApplication

class PushManager {
    var initialized: Boolean = false
        private set

    fun initialize() {
        if (initialized) {
            return
        }
        // The flag is set before setup runs, so any later initialize call returns at once.
        initialized = true

        PushInitializer().create(BaseApplication.appContext())

        //高德地图-隐私合规
        AMapLocationClient.updatePrivacyAgree(BaseApplication.appContext(), true);
        AMapLocationClient.updatePrivacyShow(BaseApplication.appContext(), true, true);
    }

    companion object {
        private val lazyInstance = lazy { PushManager() }
        val instance: PushManager by lazyInstance
    }
}
