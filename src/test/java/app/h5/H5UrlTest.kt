/*
 * Checks that the main page address chosen for the app follows the logged-in patient, read from
 * the preferences the Flutter side writes, and that both accessors return the same address.
 */
package app.h5

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.env.EnvManager
import app.privacy.MainPageUrlProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import app.AppTestRunner
import androidx.startup.InitializationProvider

@RunWith(AppTestRunner::class)
class H5UrlTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Runs the androidx.startup initializers declared in the manifest, as app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun login(json: String) {
        // commit writes synchronously, so the login is stored before the cache is cleared;
        // clearing makes the provider read this login instead of a value kept from before.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.login", json).commit()
        MainPageUrlProvider.instance.clearCache()
    }

    @Test
    fun mainPageFollowsThePatientsHospital() {
        login("""{"patientSn":"2201"}""")
        assertEquals("https://portal.vitalscale.example/pkuth/h5.html#/login-basic", H5Url.instance.getMainPageUrl())
        assertEquals("https://portal.vitalscale.example/pkuth/h5.html#/login-basic", MainPageUrlProvider.instance.getIndexPageUrl())
    }
}
