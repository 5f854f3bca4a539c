/*
 * Holds one pending task's context, repeat flag and scheduling frame, printed as "once" or
 * "repeating" in its context, plus the location suffix.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * One pending task, with where it was scheduled from.
 */
@SculkExperimental
class TaskSnapshot internal constructor(
    val context: String,
    val repeating: Boolean,
    val scheduledAt: StackTraceElement?,
) {
    override fun toString(): String =
        "${if (repeating) "repeating" else "once"} in $context${scheduledAt.suffix()}"
}
