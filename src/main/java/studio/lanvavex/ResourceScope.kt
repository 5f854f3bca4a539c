/*
 * Keeps a tree of named scopes, each holding resources, closing callbacks and child scopes under
 * its own lock. Closing a scope runs its onClosing actions first, then its resources newest first,
 * both passed to closeAll outside the lock; afterwards the scope removes itself from its parent.
 * Nothing registered after close is kept: own closes the resource and throws, and onClosing runs
 * the action and throws. The handles returned by onClose and onClosing unregister without running
 * the action.
 */
package studio.lanvavex

import java.util.concurrent.atomic.AtomicBoolean

import studio.lanvavex.annotation.SculkExperimental
import studio.lanvavex.annotation.SculkStable
import studio.lanvavex.diagnostics.ScopeSnapshot

/**
 * A scope that owns resources and closes them when it closes.
 */
@SculkStable
class ResourceScope private constructor(
    val name: String,
    private val parent: ResourceScope?,
) : SculkHandle {
    @SculkStable
    companion object {
        fun root(name: String): ResourceScope = ResourceScope(name, null)
    }

    private val lock = Any()
    /**
     * A LinkedHashSet keeps registration order for reverse closing, and stores a resource owned
     * twice only once.
     */
    private val resources = LinkedHashSet<AutoCloseable>()
    private val closing = mutableListOf<AutoCloseable>()
    private var closed = false

    val isClosed: Boolean get() = synchronized(lock) { closed }

    fun <T : AutoCloseable> own(resource: T): T {
        // The check and the add share one lock, so close cannot slip in between them; a rejected
        // resource is closed outside the lock.
        val registered = synchronized(lock) {
            if (!closed) this.resources.add(resource)
            !closed
        }
        if (!registered) {
            resource.close()
            throw IllegalStateException(
                "Scope '$name' is already closed, so the " +
                    "${resource::class.simpleName} given to it was closed instead of registered. " +
                    "Create it in a scope that is still open, such as the plugin's scope " +
                    "before it disables.",
            )
        }
        return resource
    }

    /**
     * Runs [action] when the scope closes.
     */
    fun onClose(action: () -> Unit): SculkHandle {
        val registration = Registration(action)
        // The returned handle only releases the registration, so the action runs only if the scope
        // closes first.
        own(registration)
        return SculkHandle { release(registration) }
    }

    /**
     * Runs [action] when the scope closes, before its resources are closed.
     */
    fun onClosing(action: () -> Unit): SculkHandle {
        val registration = Registration(action)
        val registered = synchronized(lock) {
            if (!closed) closing.add(registration)
            !closed
        }
        if (!registered) {
            action()
            throw IllegalStateException(
                "Scope '$name' is closed; the action ran at once instead of being registered.",
            )
        }
        return SculkHandle { synchronized(lock) { closing.remove(registration) } }
    }

    @SculkExperimental
    fun ownedHandle(action: () -> Unit): SculkHandle = own(OwnedHandle(this, action))

    /**
     * Forgets an owned resource.
     *
     * Releasing does not close the resource.
     */
    fun release(resource: AutoCloseable) {
        synchronized(lock) { resources.remove(resource) }
    }

    /**
     * The child's name is prefixed with this scope's path, so root "plugin" with child "db" gives
     * "plugin/db". The child removes itself from this scope when it closes.
     */
    fun child(name: String): ResourceScope =
        own(ResourceScope("${this.name}/$name", this))

    /**
     * Child scopes currently owned by this one.
     *
     * This is a snapshot, not a live view: a child released after reading it is still
     * returned, and one registered after reading it is missed.
     */
    @SculkExperimental
    val children: List<ResourceScope>
        get() = synchronized(lock) { resources.filterIsInstance<ResourceScope>() }

    /**
     * Point-in-time view of this scope's resources, child scopes included.
     *
     * This does not walk the full subtree in one atomic pass: descendants can open or
     * close while a tree is being built.
     */
    @SculkExperimental
    fun snapshot(): ScopeSnapshot {
        val (owned, scopes) = synchronized(lock) { resources.size to resources.filterIsInstance<ResourceScope>() }
        // Owned resources are counted apart from child scopes, so the count is owned minus
        // children. Each child is snapshotted after this lock is released.
        return ScopeSnapshot(name, isClosed, owned - scopes.size, 0, scopes.map { it.snapshot() })
    }

    override fun close() {
        val snapshot = synchronized(lock) {
            // Only the first close goes on. The list is taken and cleared under the lock, so a
            // registration racing with close is either in it or rejected.
            if (closed) return
            closed = true
            // Closing callbacks first, then resources newest first.
            val callbacks = closing.toList() + resources.toList().asReversed()
            closing.clear()
            resources.clear()
            callbacks
        }
        try {
            closeAll(snapshot)
        } finally {
            // This sits in finally, so the parent forgets this child even if closeAll throws.
            parent?.release(this)
        }
    }

    override fun toString(): String = "ResourceScope($name${if (isClosed) ", closed" else ""})"

    private class OwnedHandle(
        private val owner: ResourceScope,
        private val action: () -> Unit,
    ) : SculkHandle {
        private val closed = AtomicBoolean()

        /**
         * compareAndSet lets the action run once, whichever gets here first: the caller or the
         * owning scope's close.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            owner.release(this)
            action()
        }
    }

    private class Registration(private val action: () -> Unit) : AutoCloseable {
        override fun close() = action()
    }
}
