/*
 * A single-method sink for SculkFailure values; IGNORE drops every failure it receives.
 */
package studio.lanvavex

import studio.lanvavex.annotation.SculkStable

/**
 * Receives reported [SculkFailure]s.
 */
@SculkStable
fun interface FailureReporter {
    fun report(failure: SculkFailure)

    @SculkStable
    companion object {
        /** Discards failures the caller was not going to handle. */
        val IGNORE: FailureReporter = FailureReporter { _ -> }
    }
}
