/*
 * Checks how the location tracker sums walked distance from simulated GPS fixes, and when it
 * reports completion. Fixes come in through gpsFix. The tracker's listener records each reported
 * distance rounded to whole metres, each error code and each completion into three lists that the
 * tests compare. The second test reuses the first tracker's listener, so completions from all
 * three trackers land in the same list.
 */
package app.map

import android.Manifest
import android.location.LocationManager
import app.AppTestRunner
import app.callback.LocationResultListener
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.welsanex.lepuble.ble.obj.HeartRateResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(AppTestRunner::class)
class LocationTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val distances = mutableListOf<Int>()
    private val errors = mutableListOf<Int>()
    private val completed = mutableListOf<Int>()
    private val tracker = LocationTracker().apply {
        setListener(object : LocationResultListener {
            override fun onLocationChanged(distance: Double, location: AMapLocation) { distances += distance.roundToInt() }
            override fun onCompleted(distance: Double, result: HeartRateResult?) { completed += distance.roundToInt() }
            override fun onLocationError(code: Int) { errors += code }
        })
    }

    init {
        // Location permissions and the map SDK's privacy consent are set before any tracker
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AMapLocationClient.updatePrivacyAgree(app, true)
        AMapLocationClient.updatePrivacyShow(app, true, true)
    }

    @Test
    fun distanceAddsOnlyTrackedMovesNoFasterThan40MetresASecond() {
        tracker.start(app)
        gpsFix(0.0, 0)
        gpsFix(100.0, 2)      // before tracking the start point follows the walker
        tracker.enableTracking(null)
        gpsFix(150.0, 4)      // 50 m in 2 s
        gpsFix(350.0, 6)      // 200 m in 2 s: a jump, dropped
        gpsFix(400.0, 14)     // 250 m in 10 s from the last kept fix
        gpsFix(450.0, 14, 16) // its clock time is no later
        // A fix at latitude 0 yields the single error code 0 and adds no entry to distances.
        gpsFix(0.0, 18, latitude = 0.0)
        // Six fixes give six distances: 0, 0, then 50, still 50 after the dropped jump, 300 after
        // 50 + 250, and 300 again for the fix whose clock time is not later.
        assertEquals(listOf(0, 0, 50, 50, 300, 300), distances)
        assertEquals(listOf(0), errors)
        assertEquals(emptyList<Int>(), completed)
    }

    @Test
    fun onlyTheDistanceModeEndsItselfAt1600Metres() {
        for (mode in listOf("distance", "time", "x")) {
            LocationTracker().apply {
                setMode(mode)
                setListener(tracker.mListener)
                enableTracking(null)
                start(app)
            }
            // Each step moves 70 m in 2 s, which is 35 m/s and under the limit. After step 22 the
            // total is 1540; after step 23 it is 1610, the first total past 1600.
            for (step in 0..23L) gpsFix(step * 70.0, step * 2)
            // Removes the finished tracker's location listener, so the next mode's fixes reach
            // only the next tracker.
            shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.clear()
        }
        assertEquals(listOf(1610), completed)
    }
}
