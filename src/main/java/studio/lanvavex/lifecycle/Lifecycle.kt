/*
 * Keeps a plugin's current phase and a map of queued actions keyed by the phase they wait for,
 * both guarded by one lock. Registration through on only queues actions for phases still ahead.
 * advance moves the phase forward, takes every queued phase up to the target off the map, and runs
 * the chosen actions after the lock is released. When the target is a shutdown phase, actions for
 * startup phases are removed without running.
 */
package studio.lanvavex.lifecycle

import studio.lanvavex.annotation.SculkStable
import studio.lanvavex.closeAll

/**
 * Tracks [the phase a plugin is in][phase] and runs an action when a phase is entered.
 *
 * ```kotlin
 * lifecycle.on(LifecyclePhase.READY) { flush() }
 * ```
 *
 * A registration for a phase still ahead waits until that phase is entered. A registration
 * for the current phase or an earlier one is rejected, because it can never run.
 *
 * ## Guarantees
 *
 * - Phases only move forward, once each: [advance] rejects a backward jump and a repeat.
 * - Each registered action is taken off the queue when its phase is passed, so it runs
 *   at most once.
 * - When [advance] enters a shutdown phase, actions still queued for startup phases are
 *   dropped without running.
 *
 * Thread-safe: [on], [advance] and [phase] may be called from any thread.
 */
@SculkStable
public class Lifecycle(initial: LifecyclePhase? = null) {
    private val lock = Any()
    private var current: LifecyclePhase? = initial
    /**
     * Keys sort by the phases' declaration order, so they are visited earliest first. Each phase's
     * list keeps its actions in registration order.
     */
    private val actions = sortedMapOf<LifecyclePhase, MutableList<() -> Unit>>()

    /** The phase just entered, or `null` before [advance] has been called. */
    public val phase: LifecyclePhase?
        get() = synchronized(lock) { current }

    /**
     * Runs [action] when [target] is entered.
     *
     * @throws IllegalStateException if [target] is not ahead of the current phase
     */
    public fun on(target: LifecyclePhase, action: () -> Unit) {
        synchronized(lock) {
            val now = current
            // An equal phase is rejected too: at READY, on(READY) throws while on(STOPPING)
            // queues. A non-null initial phase counts as already entered.
            check(now == null || target > now) {
                "Cannot run an action at $target: the runtime is already at $now."
            }
            actions.getOrPut(target) { mutableListOf() }.add(action)
        }
    }

    /**
     * Enters [target] and runs every action registered for a phase up to it.
     *
     * When [target] is a shutdown phase, actions queued for startup phases are removed
     * without running.
     *
     * @throws IllegalStateException if [target] is not ahead of the current phase
     */
    public fun advance(target: LifecyclePhase) {
        val due =
            synchronized(lock) {
                val now = current
                check(now == null || target > now) {
                    "The lifecycle is in $now and cannot enter $target: phases only move forward, once each."
                }
                current = target
                val passed = actions.keys.filter { it <= target }
                // Example: after advance(START), with READY and STOPPING still queued,
                // advance(STOPPED) keeps only the STOPPING actions.
                val eligible = passed.filter { target.isStartup || !it.isStartup }
                val runs = eligible.flatMap { actions.getValue(it) }
                // Every passed phase is removed, not only the eligible ones, so skipped startup
                // actions are discarded here.
                passed.forEach { actions.remove(it) }
                runs
            }
        // Actions run outside the lock.
        closeAll(due.map { action -> AutoCloseable { action() } })
    }

    /** Whether the runtime is in [target] or has already passed it. */
    public fun hasReached(target: LifecyclePhase): Boolean {
        // The getter is read once, so the null check and the comparison see the same phase. With
        // no initial phase, this is false for every target before the first advance.
        val phase = phase
        return phase != null && phase >= target
    }
}
