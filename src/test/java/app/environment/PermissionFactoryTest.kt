package app.environment

import android.Manifest.permission.CAMERA
import android.app.Application
import app.device.state.PermissionHolder
import com.quanovo.support.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PermissionFactoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun checkerFromHolderChecksAndRequests() {
        PermissionHolder.getInstance().setSource(PermissionFactory())
        val checker = PermissionHolder.getInstance().checker
        val perms = arrayOf(CAMERA)
        var granted = 0
        assertFalse(checker.checkPermissions(app, perms))
        assertFalse(checker.requestPermissions(app, perms, { granted++ }, null))
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app).grantPermissions(*perms)
        assertTrue(checker.checkPermissions(app, perms))
        assertTrue(checker.requestPermissions(app, perms, { granted++ }, null))
        assertEquals(1, granted)
    }
}
