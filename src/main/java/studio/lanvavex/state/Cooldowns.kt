/*
 * Records for each key the monotonic instant at which its cooldown ends; a key with no entry, or
 * whose end has passed, is ready. tryUse and start write end times, the readers compare them with
 * a fresh clock reading, and every 256th tryUse sweeps out lapsed entries.
 */
package studio.lanvavex.state

import studio.lanvavex.annotation.SculkExperimental
import studio.lanvavex.time.SculkClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Per-key cooldown tracking against the monotonic clock.
 *
 * Keys are opaque — a player UUID, an ability id, a `player to ability` pair. Each is ready
 * until someone starts a cooldown for it, and the timer runs on the monotonic clock, so wall
 * clock jumps never grant or steal time.
 *
 * [tryUse] is the intended entry point: "fire if ready, and start the cooldown if so" is the
 * common case, and doing both atomically means two concurrent casts cannot both succeed.
 * [start], [remaining], [isReady], and [reset] remain for flows that split the check and start
 * — a cast that may be cancelled midway, say.
 */
@SculkExperimental
public class Cooldowns<K : Any>(
    public val duration: Duration,
    private val clock: SculkClock = SculkClock.SYSTEM,
) {
    init {
        require(duration.isPositive()) { "A cooldown needs a positive duration, but was $duration." }
    }

    /**
     * Stores absolute end instants, so nothing needs updating as time passes: starting at now =
     * 1_000 with a 500 ns duration stores 1_500.
     */
    private val endsAt = ConcurrentHashMap<K, Long>()
    /**
     * Counts tryUse calls only. On Int overflow it wraps to a negative multiple of 256, so the
     * remainder test keeps firing every 256 calls.
     */
    private val uses = AtomicInteger()

    /**
     * Starts the cooldown for [key] if it is ready, in one atomic step.
     *
     * Returns `true` when the cooldown was idle or expired and is now running, `false` when one
     * is still active. Two threads racing on the same idle key get exactly one `true`.
     */
    public fun tryUse(key: K, duration: Duration = this.duration): Boolean {
        require(duration.isPositive()) { "A cooldown needs a positive duration, but was $duration." }
        // Use-count-based sweep rather than a background task: lapsed entries are collected in the
        // callers' own time so the map stays bounded.
        if (uses.incrementAndGet() % SWEEP_EVERY == 0) sweep()

        val now = clock.monotonicNanos()
        // Written inside the compute lambda, which has run by the time compute returns, so it
        // reports which branch was taken.
        var started = false

        // compute is atomic per key, so check-and-start cannot split between two callers.
        endsAt.compute(key) { _, end ->
            if (end != null && end - now > 0) {
                end // still cooling down: leave the earlier end time untouched
            } else {
                started = true
                // E.g. now = 10_000 with a 2 s duration stores 2_000_010_000.
                now + duration.inWholeNanoseconds
            }
        }

        return started
    }

    /** Starts the cooldown for [key]. The timer runs for [duration] from now. */
    public fun start(key: K, duration: Duration = this.duration) {
        require(duration.isPositive()) { "A cooldown needs a positive duration, but was $duration." }
        // Overwrites unconditionally, so it can lengthen or shorten a cooldown that is still
        // running.
        endsAt[key] = clock.monotonicNanos() + duration.inWholeNanoseconds
    }

    /** Time left before an immediate [tryUse] would succeed. Zero when ready. */
    public fun remaining(key: K): Duration {
        val end = endsAt[key] ?: return Duration.ZERO
        val left = end - clock.monotonicNanos()
        // A lapsed entry stays in the map until a sweep, a reset or a later write replaces or
        // removes it.
        return if (left > 0) left.toDuration(DurationUnit.NANOSECONDS) else Duration.ZERO
    }

    /** Whether [key] may be started again. */
    public fun isReady(key: K): Boolean = remaining(key) == Duration.ZERO

    /** Ends [key] early and makes it ready immediately. */
    public fun reset(key: K) {
        endsAt.remove(key)
    }

    /** Drops every active cooldown. */
    public fun clear() {
        endsAt.clear()
    }

    /** Keys whose cooldown is currently running. A snapshot, not live. */
    public val running: Set<K>
        get() {
            val now = clock.monotonicNanos()
            // filterValues builds a new map, so the returned keys do not track endsAt.
            return endsAt.filterValues { it - now > 0 }.keys
        }

    // Without this, a long-lived `Cooldowns<PlayerId>` would hold one dead entry per player ever
    // cooled down.
    private fun sweep() {
        val now = clock.monotonicNanos()
        // Uses the same <= 0 boundary as remaining, so only entries that already read as ready are
        // dropped.
        endsAt.entries.removeIf { it.value - now <= 0 }
    }

    private companion object {
        const val SWEEP_EVERY = 256
    }
}
