/*
 * Keeps, per owner, a concurrent map from MetaKey to an entry holding the value and an optional
 * monotonic expiry instant. set and update fix the expiry at write time. find and remove treat an
 * expired entry as absent, and find also deletes it. update and sweep drop an owner's inner map
 * once it is empty by returning null from compute, while clear drops it outright.
 */
package studio.lanvavex.state

import studio.lanvavex.annotation.SculkExperimental
import studio.lanvavex.time.SculkClock
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

/**
 * Plugin-owned metadata attached to external game objects, without bloating the objects
 * themselves.
 *
 * Entries are typed by [MetaKey] and may carry a time-to-live on the monotonic clock. All
 * operations are atomic per owner.
 *
 * Time-to-live here is measured by the [clock], never the wall clock: a metadata entry expires
 * by elapsed duration even if the system time is adjusted.
 *
 * Expired entries disappear lazily on read. [sweep] exists for owners whose entries might never
 * be read again and should not sit in memory until they are.
 *
 * ```
 * val FIRST_DEATH = MetaKey<Unit>("example.first-death", ttl = 6.hours)
 *
 * metadata.set(ply, FIRST_DEATH, Unit)
 * if (metadata.find(ply, FIRST_DEATH) == null) showTutorial(ply)
 * ```
 */
@SculkExperimental
public class Metadata<O : Any>(
    private val clock: SculkClock = SculkClock.SYSTEM,
) {
    // Two levels rather than one flat map keyed by (owner, key): per-owner operations — clear-all
    // on disconnect, key-set enumeration — need the owner level, and nesting gives both for free.
    // The inner map is per owner so atomic multi-key updates never contend across owners.
    private val owners = ConcurrentHashMap<O, ConcurrentHashMap<MetaKey<*>, Entry>>()

    /** The value of [key] for [owner], or `null` if absent or expired. */
    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> find(owner: O, key: MetaKey<T>): T? {
        val map = owners[owner] ?: return null
        val entry = map[key] ?: return null
        if (expired(entry)) {
            // Lazy eviction. remove(key, value) rather than remove(key): a plain remove could
            // delete a fresh entry written between the read above and this line.
            owners[owner]?.remove(key, entry)
            return null
        }
        // The cast is unchecked; it holds because set and update store only values typed by the
        // key's T.
        return entry.value as T
    }

    /** Stores [value] for [owner] under [key]. The previous entry, if any, is replaced. */
    public fun <T : Any> set(owner: O, key: MetaKey<T>, value: T, ttl: Duration? = key.ttl) {
        if (ttl != null) require(ttl.isPositive()) { "A metadata ttl must be positive, but was $ttl." }
        // The expiry is fixed here at write time, so the lifetime is measured from this call.
        val expiresAt = ttl?.let { clock.monotonicNanos() + it.inWholeNanoseconds }
        val entry = Entry(value, expiresAt)
        // Creating the inner map inside compute stops two first writes for a new owner from each
        // installing their own map and losing an entry.
        owners.compute(owner) { _, values ->
            val map = values ?: ConcurrentHashMap()
            map[key] = entry
            map
        }
    }

    /**
     * Replaces the value of [key] for [owner] in one atomic step.
     *
     * [transform] receives the current value (or `null`) and returns the next one; returning
     * `null` removes the key. The read-modify-write happens atomically for the owner, so concurrent
     * callers accumulate instead of overwriting — this is the call that makes counters safe.
     */
    public fun <T : Any> update(owner: O, key: MetaKey<T>, transform: (T?) -> T?): T? {
        var result: T? = null
        // An expired entry reaches transform as null, so a counter restarts instead of extending a
        // lapsed count.
        owners.compute(owner) { _, existing ->
            val values = existing ?: ConcurrentHashMap()
            values.compute(key) { _, entry ->
                val current = entry?.takeUnless(::expired)?.value as T?
                val next = transform(current)
                result = next
                // The expiry always comes from key.ttl, since update takes no ttl argument. E.g. a
                // 5 s key written at now = 100 gets 5_000_000_100.
                next?.let { Entry(it, key.ttl?.let { ttl -> clock.monotonicNanos() + ttl.inWholeNanoseconds }) }
            }
            // Returning null removes the owner, so an update that deletes its last key leaves no
            // empty map behind.
            values.takeUnless { it.isEmpty() }
        }
        return result
    }

    /** Removes [key] from [owner], returning its value, or `null` if it was absent or expired. */
    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> remove(owner: O, key: MetaKey<T>): T? {
        val map = owners[owner] ?: return null
        val entry = map.remove(key) ?: return null
        // An expired entry is still taken out of the map here, but is reported as absent.
        return if (expired(entry)) null else entry.value as T
    }

    /** Removes every entry for [owner], and the owner itself. */
    public fun clear(owner: O) {
        owners.remove(owner)
    }

    /** How many owners are currently tracked. */
    public val ownerCount: Int get() = owners.size

    /** Drops expired entries across every owner. Optional. [find] already discards them lazily. */
    public fun sweep() {
        for (owner in owners.keys) {
            // computeIfPresent skips an owner that was removed after iteration reached it, and
            // returning null removes owners left empty.
            owners.computeIfPresent(owner) { _, values ->
                values.entries.removeIf { expired(it.value) }
                values.takeUnless { it.isEmpty() }
            }
        }
    }

    private fun expired(entry: Entry): Boolean {
        val expiresAt = entry.expiresAt ?: return false
        // The difference is compared with zero rather than comparing the two instants directly. At
        // exactly the expiry instant the entry already counts as expired.
        return expiresAt - clock.monotonicNanos() <= 0
    }

    /**
     * expiresAt is null for entries without a ttl, and such entries never expire.
     */
    private class Entry(val value: Any, val expiresAt: Long?)
}
