/*
 * An AutoCloseable for ongoing work, with helpers for a no-op handle, a run-once handle, and a
 * handle that closes a list of other handles.
 *
 * closeAll closes a sequence of resources in iteration order and, if any close fails, rethrows
 * those failures as one combined exception.
 */
package studio.lanvavex

import java.util.concurrent.atomic.AtomicBoolean

import studio.lanvavex.annotation.SculkStable

/**
 * An active registration, listener, loop or lifecycle binding — something that keeps
 * doing work until it is undone.
 */
@SculkStable
fun interface SculkHandle : AutoCloseable {
    override fun close()

    @SculkStable
    companion object {
        /** A handle over nothing. For call sites that may or may not have work to undo. */
        val NONE: SculkHandle = SculkHandle {}

        /**
         * A handle whose [close] runs [action] on the first call only, no matter how many
         * times it is called or who is calling.
         */
        fun once(action: () -> Unit): SculkHandle {
            val closed = AtomicBoolean()
            // compareAndSet lets exactly one close, on any thread, run the action.
            return SculkHandle { if (closed.compareAndSet(false, true)) action() }
        }

        /** One handle that closes every handle in [handles], last one first. */
        fun all(handles: List<SculkHandle>): SculkHandle {
            // The list is copied, so later changes to the caller's list are not seen; the handles
            // close last first, and only once.
            val snapshot = handles.toList()
            return once { closeAll(snapshot.asReversed()) }
        }
    }
}

/**
 * Closes every handle in the given order, even if earlier ones fail.
 *
 * A throw from one close must not strand the rest. If more than one close
 * throws, the first error is thrown with the rest attached as suppressed
 * exceptions - nothing is lost.
 */
fun closeAll(resources: Iterable<AutoCloseable>) {
    val failures = mutableListOf<Throwable>()
    for (resource in resources) {
        try {
            resource.close()
        } catch (error: Throwable) {
            failures += error
        }
    }
    // With no failures this returns normally; otherwise the earliest failure is thrown with later
    // ones attached as suppressed, in iteration order.
    val first = failures.firstOrNull() ?: return
    for (extra in failures.drop(1)) first.addSuppressed(extra)
    throw first
}
