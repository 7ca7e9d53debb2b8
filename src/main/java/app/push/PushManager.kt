/*
 * Process-wide PushManager, created through a holder object, that returns the JPush registration
 * ID for a given context.
 */
package app.push

import android.content.Context
import cn.jpush.android.api.JPushInterface

class PushManager {
    companion object {
        private object SingletonHolder {
            private val pushManager =
                PushManager()

            fun getPushManager(): PushManager {
                return pushManager
            }
        }

        /**
         * Every access returns the same holder-created object.
         */
        val instance: PushManager = SingletonHolder.getPushManager()
    }

    fun getRegistrationId(context: Context): String {
        return JPushInterface.getRegistrationID(context)
    }


}
