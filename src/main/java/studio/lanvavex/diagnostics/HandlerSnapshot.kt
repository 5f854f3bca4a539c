/*
 * Holds one registered handler's event, kind and priority, printed on one line with an optional
 * registration-site suffix.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * One registered handler.
 */
@SculkExperimental
class HandlerSnapshot internal constructor(
    val event: String,
    val kind: String,
    val priority: String,
    val registeredAt: StackTraceElement?,
) {
    override fun toString(): String = "$kind $event at $priority${registeredAt.suffix()}"
}
