/*
 * Feeds a simulated GPS fix to the location manager and runs the main looper so that location
 * listeners receive it.
 */
package app.map

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the GPS: a fix this many metres north of 30°N 120°E, taken at this second (clock and elapsed time). */
fun gpsFix(metresNorth: Double, seconds: Long, elapsed: Long = seconds, latitude: Double = 30.0 + metresNorth / 110852.0) {
    val locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // The default latitude divides by 110852 to turn metres into degrees, so 100 m north gives
        // about 30.000902; elapsed defaults to the clock seconds, so a test passes it only to make
        // the two differ.
        this.latitude = latitude; longitude = 120.0; time = seconds * 1000; elapsedRealtimeNanos = elapsed * 1_000_000_000 })
    shadowOf(Looper.getMainLooper()).idle()
}
