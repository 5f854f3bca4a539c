/*
 * Abstracts the two time readings the library uses, a wall-clock Instant and monotonic
 * nanoseconds, so that tests can supply a controllable implementation while SYSTEM supplies the
 * real one.
 */
package studio.lanvavex.time

import studio.lanvavex.annotation.SculkStable
import java.time.Instant

/**
 * The time source for windowed primitives and cooldowns.
 *
 * Swap it in tests to advance time instantly instead of sleeping. [now] is wall-clock time (for messages and record
 * stamps); [monotonicNanos] is a clock that never jumps, for measuring durations.
 */
@SculkStable
public interface SculkClock {
  /** The current wall-clock instant, e.g. for stamping a remote message. */
  public fun now(): Instant

  /** A monotonic clock in nanoseconds, for elapsed-time math that must not jump with the wall clock. */
  public fun monotonicNanos(): Long

  @SculkStable
  public companion object {
    /** The real clock, backed by [java.time.Instant.now] and [System.nanoTime]. */
    public val SYSTEM: SculkClock = object : SculkClock {
      override fun now(): Instant = Instant.now()

      // System.nanoTime values are meaningful only as differences within one JVM, which is how the
      // limiter uses them.
      override fun monotonicNanos(): Long = System.nanoTime()

      override fun toString(): String = "SculkClock.SYSTEM"
    }
  }
}
