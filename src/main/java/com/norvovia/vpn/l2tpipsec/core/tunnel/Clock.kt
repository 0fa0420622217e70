/*
 * Routes time reads and sleeps through one interface. SYSTEM forwards them to the JVM wall clock
 * and Thread.sleep, so other implementations can replace both together.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

/**
 * Abstract time source for the tunnel.
 *
 * Time-sensitive code reads time and sleeps through this seam so that tests can
 * substitute a virtual clock instead of the real one.
 */
interface Clock {
    /** Current time in milliseconds (`System.currentTimeMillis()` in production). */
    fun nowMs(): Long

    /** Block the calling thread for [millis]. */
    fun sleep(millis: Long)

    companion object {
        /** Production implementation: real wall-clock time and a real `Thread.sleep`. */
        val SYSTEM: Clock = object : Clock {
            override fun nowMs() = System.currentTimeMillis()

            override fun sleep(millis: Long) {
                // Really blocks the thread; an interrupt ends it with InterruptedException.
                Thread.sleep(millis)
            }
        }
    }
}
