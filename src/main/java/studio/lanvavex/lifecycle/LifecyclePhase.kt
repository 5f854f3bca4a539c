/*
 * The declaration order is the order that the comparisons in Lifecycle use. isStartup splits the
 * phases at STOPPING: the five phases before it count as startup, and STOPPING and STOPPED count
 * as shutdown.
 */
package studio.lanvavex.lifecycle

import studio.lanvavex.annotation.SculkStable

/**
 * The points, in order, that a [Lifecycle] moves through.
 */
@SculkStable
public enum class LifecyclePhase {
    /** Before any plugin has started. */
    BOOTSTRAP,

    /** Configuration may be touched. */
    CONFIGURE,

    /** Plugins have been loaded. */
    LOAD,

    /** Plugins are enabling. */
    START,

    /** The server has finished starting. */
    READY,

    /** Startup has concluded, and shutdown has begun. */
    STOPPING,

    /** Shutdown has finished. */
    STOPPED,
    ;

    /** Whether this phase precedes shutdown's start. */
    public val isStartup: Boolean
        get() = this < STOPPING
}
