/*
 * Checks the bounds of ThreadLocalRandomSource's draws, and that its impl is the calling thread's
 * ThreadLocalRandom whenever it is read, both on the test thread and on a pool thread.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom

/** Under Robolectric: kotlin.random reads android.os.Build, which only the Android sandbox provides. */
@RunWith(RobolectricTestRunner::class)
class ThreadLocalRandomSourceTest {

    @Test
    fun drawsInRangeFromTheCallingThreadsRandom() {
        val random = ThreadLocalRandomSource()
        // With 2000 draws from 5 until 9, all of 5, 6, 7 and 8 are near certain to appear, so the
        // set check also shows that 9 is excluded.
        val ints = (1..2000).map { random.nextInt(5, 9) }
        assertEquals((5..8).toSet(), ints.toSet())
        assertTrue((1..500).all { random.nextLong(3L) in 0L..2L })
        assertTrue((1..500).all { random.nextLong(-4L, -1L) in -4L..-2L })
        assertTrue((1..500).all { random.nextDouble(0.5) < 0.5 })

        val pool = Executors.newSingleThreadExecutor()
        // impl is read on the pool thread, so identity with that thread's ThreadLocalRandom shows
        // that impl is looked up on each read rather than fixed at construction.
        val other = pool.submit<Boolean> { random.impl === ThreadLocalRandom.current() }.get()
        pool.shutdown()
        assertTrue(other)
        assertTrue(random.impl === ThreadLocalRandom.current())
    }
}
