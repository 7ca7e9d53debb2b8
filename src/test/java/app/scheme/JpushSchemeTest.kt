/*
 * Checks that getRegisterInfo answers one map. The map holds the app version code, the OS and
 * device type, and the push registration id read through app.push's PushManager, after app.push2's
 * manager has been initialized. The expected version and OS strings are fixed values for the
 * runner's configuration.
 */
package app.scheme

import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.push.PushManager
import app.push2.PushManager as AppManager
import app.router.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class JpushSchemeTest {

    @Test
    fun getRegisterInfoAnswersVersionDeviceAndPushId() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        AppManager.instance.initialize()
        val id = PushManager.instance.getRegistrationId(RuntimeEnvironment.getApplication())
        assertTrue(id.isNotEmpty())
        val info = mapOf("appVersion" to "10400200", "deviceOs" to "android 15", "deviceType" to "android", "jgId" to id)
        assertEquals(listOf(info), Route("mnyl://jpush/getRegisterInfo").answers)
    }
}
