/*
 * Defines a base failure type and its standard kinds. Each kind builds its message from its own
 * fields on every read, while hint and cause stay null unless a kind overrides them. describe
 * joins the message and the hint with a space, and toString wraps that sentence in the concrete
 * class name.
 */
package studio.lanvavex

import studio.lanvavex.annotation.SculkStable
import kotlin.time.Duration

/**
 * Something that went wrong, and the shared [hint] every failure can carry.
 */
@SculkStable
abstract class SculkFailure : SculkResult<Nothing> {
    /** What happened, in full nouns and full words. */
    abstract val message: String

    /** The command to run, or the cause to remove. Null when there is no single thing to do. */
    open val hint: String? get() = null

    /** A throwable with useful debugging information if available. */
    open val cause: Throwable? get() = null

    /** The full sentence: [message] and, when there is one, [hint]. */
    fun describe(): String = hint?.let { "$message $it" } ?: message

    /**
     * For example, Timeout("save", 5.seconds) prints as Timeout(save did not complete within 5s.).
     */
    override fun toString(): String = "${this::class.simpleName}(${describe()})"

    @SculkStable
    class UnsupportedCapability(
        val capability: String,
        val reason: String,
        override val hint: String? = null,
    ) : SculkFailure() {
        /**
         * With capability "Async chunks" and reason "the API is missing", this reads "Async chunks
         * is not available on this server: the API is missing."
         */
        override val message get() = "$capability is not available on this server: $reason."
    }

    /**
     * The default hint is built from the integration name passed in the same call.
     */
    @SculkStable
    class MissingIntegration(
        val integration: String,
        override val hint: String? = "Install and enable $integration, then restart the server.",
    ) : SculkFailure() {
        override val message get() = "$integration is not installed or not enabled."
    }

    /**
     * An integration is present and not what we expect.
     */
    @SculkStable
    class IncompatibleIntegration(
        val integration: String,
        val found: String?,
        override val cause: Throwable,
        override val hint: String? =
            "Run /sculk doctor to compare $integration with the version Sculk was tested with, " +
                "then install a tested version or update the plugin that uses it.",
    ) : SculkFailure() {
        /**
         * A null found becomes "(version unknown)". The cause's class name, plus its message when
         * there is one, is folded into the sentence.
         */
        override val message: String
            get() = "$integration ${found ?: "(version unknown)"} is not compatible with this " +
                "build of Sculk: ${cause::class.simpleName}${cause.message?.let { ": $it" } ?: ""}."
    }

    @SculkStable
    class InvalidInput(
        val location: String,
        val expected: String,
        val received: String,
        override val hint: String? = null,
    ) : SculkFailure() {
        /**
         * With "spawn.radius", "a whole number" and "\"ten\"", this reads: spawn.radius: expected
         * a whole number, found "ten".
         */
        override val message get() = "$location: expected $expected, found $received."
    }

    @SculkStable
    class Timeout(
        val operation: String,
        val limit: Duration,
        override val hint: String? = null,
    ) : SculkFailure() {
        override val message get() = "$operation did not complete within $limit."
    }

    @SculkStable
    class Closed(
        val resource: String,
        override val hint: String? =
            "It closes with the scope it was opened in; open it again in a scope that is still running.",
    ) : SculkFailure() {
        override val message get() = "$resource is closed."
    }

    /**
     * Something else failed. It still says what was being attempted, not just what
     * exploded.
     */
    @SculkStable
    class OperationFailed(
        val operation: String,
        override val cause: Throwable,
        override val hint: String? = null,
    ) : SculkFailure() {
        /**
         * Falls back to the cause's class name when the cause has no message, so a bare
         * IOException for "save" gives "Could not save: IOException."
         */
        override val message get() = "Could not $operation: ${cause.message ?: cause::class.simpleName}."
    }
}
