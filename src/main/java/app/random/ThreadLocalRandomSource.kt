/*
 * Provides a kotlin.random.Random backed by the calling thread's ThreadLocalRandom. The
 * suppressions allow extending AbstractPlatformRandom, which is internal to the standard library.
 * impl is fetched on every access, so each call uses the current thread's generator.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

internal class ThreadLocalRandomSource : AbstractPlatformRandom() {

    override val impl: Random get() = ThreadLocalRandom.current()

    /**
     * Bounds are passed straight through, so a call with from >= until throws ThreadLocalRandom's
     * IllegalArgumentException.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return impl.nextInt(from, until)
    }

    override fun nextLong(until: Long): Long = impl.nextLong(until)

    override fun nextLong(from: Long, until: Long): Long {
        return impl.nextLong(from, until)
    }

    override fun nextDouble(until: Double): Double = impl.nextDouble(until)
}
