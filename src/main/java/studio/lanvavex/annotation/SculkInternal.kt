/*
 * Declares an opt-in marker for public but unsupported Sculk API; unlike the experimental marker,
 * using it without opting in fails compilation with an error.
 */
package studio.lanvavex.annotation

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Marks Sculk API that is public but is **not** supported. Using it requires opting in and accepting that it may
 * change without notice.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@SculkStable
@RequiresOptIn(
    level = RequiresOptIn.Level.ERROR,
    message = "Sculk internal API: it is not supported and may change at any time.",
)
annotation class SculkInternal
