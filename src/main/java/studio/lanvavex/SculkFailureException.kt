package studio.lanvavex

import studio.lanvavex.annotation.SculkStable

/**
 * Carries a [SculkFailure] as an exception.
 *
 * Its message is the failure's [SculkFailure.describe] and its cause the failure's
 * [SculkFailure.cause].
 */
@SculkStable
class SculkFailureException(
    val failure: SculkFailure,
) : RuntimeException(failure.describe(), failure.cause)
