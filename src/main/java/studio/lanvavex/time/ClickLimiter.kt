/*
 * Throttles clicks per player and per key, using a theoretical-arrival-time stamp in each bucket.
 * take() finds or creates the player's map and then the key's bucket, and lets the synchronized
 * Bucket.take decide from monotonic nanoseconds read off the injected clock. After an admitted
 * click, a player's map holding more than PRUNE_ABOVE buckets is swept of buckets that are fully
 * drained and have never dropped. forget() discards a player's whole map at once.
 */
package studio.lanvavex.time

import studio.lanvavex.annotation.SculkInternal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

/**
 * Per-player, per-key click throttling for interaction events, settled in one atomic step so a flood of clicks cannot slip in between a check and a mark.
 *
 * `burst` clicks are admitted at once and settle at one per [interval] from there; within that line a click is [Outcome.ADMITTED], beyond it [Outcome.DROPPED]. With a [Flood] policy, exceeding its [Flood.drops] within one [Flood.window] reports [Outcome.FLOODED] exactly once per bucket.
 *
 * State is per player and prunable on logout. The clock is injected so tests advance the window without sleeping.
 *
 * @param K the interaction key; typically an enum or a small key class
 */
@SculkInternal
public class ClickLimiter<K>(private val clock: SculkClock, private val flood: Flood? = null) {
  /**
   * The outer map is keyed by player and the inner one by interaction key; both are concurrent, so
   * different players and keys never share a lock.
   */
  private val players = ConcurrentHashMap<UUID, ConcurrentHashMap<K, Bucket>>()

  /**
   * One click from [player] under [key] at [interval] settling, with [burst] clicks admitted before it paces.
   *
   * @throws IllegalArgumentException if [burst] is less than one
   */
  public fun take(player: UUID, key: K, interval: Duration, burst: Int = 1): Outcome {
    require(burst >= 1) { "a burst is at least one click, not $burst" }
    // This shadows the parameter with its length in whole nanoseconds.
    val interval = interval.inWholeNanoseconds
    // A zero or negative interval admits every click without creating any state.
    if (interval <= 0L) return Outcome.ADMITTED
    val now = clock.monotonicNanos()
    val buckets = players.computeIfAbsent(player) { ConcurrentHashMap() }
    // A new bucket starts with fullAt at now, so its first click always passes, because grantedAt
    // is at or before now.
    val outcome = buckets.computeIfAbsent(key) { Bucket(now) }.take(now, interval, burst, flood)
    // a full bucket throttles nothing — drop it so the map tracks live interaction, not history;
    // the size gate keeps the scan rare, and only an admitted click can have changed a bucket's fullness
    if (outcome == Outcome.ADMITTED && buckets.size > PRUNE_ABOVE) buckets.values.removeIf { it.isFull(now) }
    return outcome
  }

  /** Whether the click is admitted — the common guard shape: `if (!limiter.admits(...)) return@listener`. */
  public fun admits(player: UUID, key: K, interval: Duration, burst: Int = 1): Boolean =
    take(player, key, interval, burst) == Outcome.ADMITTED

  /** Drops everything tracked for [player]; call on logout. */
  public fun forget(player: UUID) {
    players.remove(player)
  }

  /** Players with tracked state — populated while they are active. */
  public val size: Int
    get() = players.size

  /** The per-window allowance: more than [drops] clicks in one [window] is a flood. */
  public class Flood(public val drops: Int, public val window: Duration)

  /** The decision for one click. [FLOODED] fires at most once per bucket, in place of [DROPPED]. */
  public enum class Outcome {
    /** the click may proceed */
    ADMITTED,
    /** the click is over the interval line; cancel it before any work */
    DROPPED,
    /** the player has blown past [Flood.drops] within [Flood.window]; log or escalate */
    FLOODED,
  }

  /** One bucket per (player, key): a theoretical-arrival-time stamp, the flood counter, and a once-flag. */
  private class Bucket(created: Long) {
    // the instant this bucket is next FULLY drained; a click at or after it never waits
    private var fullAt = created
    private var windowStart = created
    private var dropped = 0
    private var flooded = false

    @Synchronized
    fun take(now: Long, interval: Long, burst: Int, flood: Flood?): Outcome {
      // the click is granted once it is within the burst allowance before `fullAt`;
      // a late click restarts from `now`, so it never banks idle time it did not spend
      val grantedAt = fullAt - (burst - 1) * interval
      // The comparison is made by difference, so it stays correct if the nanosecond counter wraps.
      if (now - grantedAt >= 0L) {
        fullAt = maxOf(fullAt, now) + interval
        return Outcome.ADMITTED
      }
      if (flood == null) return Outcome.DROPPED
      // The window restarts only when strictly more than its length has passed since windowStart.
      if (now - windowStart > flood.window.inWholeNanoseconds) {
        windowStart = now
        dropped = 0
      }
      dropped++
      if (dropped > flood.drops && !flooded) {
        flooded = true
        return Outcome.FLOODED
      }
      return Outcome.DROPPED
    }

    @Synchronized
    fun isFull(now: Long): Boolean = now - fullAt >= 0L && dropped == 0
  }

  private companion object {
    /**
     * This is the per-player bucket count above which the prune scan runs.
     */
    const val PRUNE_ABOVE = 32
  }
}
