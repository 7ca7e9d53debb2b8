/*
 * Rolling download-rate meter: init starts the clock, and each add records a chunk and returns the
 * rate as text.
 */
package com.welsanex.lepuble.objs

/** Download speed of a file read: bytes per second over the last 10 seconds. */
object SpeedTest {
    private val samples = ArrayDeque<Pair<Long, Int>>()
    private var startTime = 0L

    fun init() {
        samples.clear()
        startTime = System.currentTimeMillis()
    }

    fun add(n: Int): String {
        val now = System.currentTimeMillis()
        samples.addLast(now to n)
        while (samples.first().first < now - 10_000) samples.removeFirst()
        // Divides by the time since init, at most 10 s: 4000 bytes received 2 s after init give
        // 2000.0 B/s.
        val seconds = (now - maxOf(startTime, now - 10_000)).coerceAtLeast(1) / 1000.0
        return "%.1f B/s".format(samples.sumOf { it.second } / seconds)
    }
}
