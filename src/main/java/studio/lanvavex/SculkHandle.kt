/*
 * An AutoCloseable for ongoing work, with helpers for a no-op handle, a run-once handle, and a
 * handle that closes a list of other handles.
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
