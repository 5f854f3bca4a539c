/*
 * Declares an opt-in marker for Sculk API that may still change; callers get a compiler warning
 * until they opt in, and the marker stays in compiled binaries.
 */
package studio.lanvavex.annotation

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Marks Sculk API whose shape may still change in any minor release.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@SculkStable
@RequiresOptIn(
    level = RequiresOptIn.Level.WARNING,
    message = "Experimental Sculk API: it may change in any minor release.",
)
annotation class SculkExperimental
