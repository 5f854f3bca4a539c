package studio.lanvavex.time

import java.time.Instant
import kotlin.time.Duration

/** A clock that moves only when a test advances it. */
class ManualClock(var nanos: Long = 1_000) : SculkClock {
    override fun now(): Instant = Instant.EPOCH.plusNanos(nanos)

    override fun monotonicNanos(): Long = nanos

    fun advance(by: Duration) {
        nanos += by.inWholeNanoseconds
    }
}
