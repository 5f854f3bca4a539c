package studio.lanvavex.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Marks Sculk API that is **stable**.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@SculkStable
annotation class SculkStable
