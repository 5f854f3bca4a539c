/*
 * Models the ways a platform can provide a feature as a closed set of classes, so a when over
 * them, as in Capabilities.service, must cover every case. Each class overrides equality, hashing
 * and text so that instances compare by their contents rather than by identity.
 */
package studio.lanvavex.capability

import studio.lanvavex.annotation.SculkStable

/**
 * How a platform provides one optional feature — the outcome of resolving a [CapabilityKey].
 *
 * An [Unavailable] carries the human reason why the feature is absent.
 */
@SculkStable
sealed class Capability<out S : Any> {

    /** Short level name for diagnostics, e.g. `"native"`. */
    abstract val level: String

    /** The service, or `null` for [Unavailable]. */
    abstract val service: S?

    /** Whether any service is present. */
    val isAvailable: Boolean get() = this !is Unavailable

    /** Provided natively by the platform. */
    @SculkStable
    class Native<out S : Any>(override val service: S) : Capability<S>() {
        override val level: String get() = "native"
        /**
         * Only another Native with an equal service matches, so a Native and an Emulated holding
         * the same service are not equal.
         */
        override fun equals(other: Any?): Boolean = other is Native<*> && other.service == service
        override fun hashCode(): Int = service.hashCode()
        override fun toString(): String = "Native($service)"
    }

    /** Provided through Sculk's emulation, described by [how]. */
    @SculkStable
    class Emulated<out S : Any>(override val service: S, val how: String) : Capability<S>() {
        override val level: String get() = "emulated"
        override fun equals(other: Any?): Boolean =
            other is Emulated<*> && other.service == service && other.how == how
        /**
         * Combines both fields, as equals does, so equal instances hash alike.
         */
        override fun hashCode(): Int = 31 * service.hashCode() + how.hashCode()
        override fun toString(): String = "Emulated($service, $how)"
    }

    /** Provided in a reduced form, with [missing] parts absent. */
    @SculkStable
    class Degraded<out S : Any>(override val service: S, missing: List<String>) : Capability<S>() {
        /** What has been lost, for the operator. */
        val missing: List<String> = missing.toList()
        override val level: String get() = "degraded"
        override fun equals(other: Any?): Boolean =
            other is Degraded<*> && other.service == service && other.missing == missing
        /**
         * The list is copied, so later changes to the caller's list do not affect missing, and
         * list equality is order-sensitive: missing [a, b] does not equal [b, a].
         */
        override fun hashCode(): Int = 31 * service.hashCode() + missing.hashCode()
        override fun toString(): String = "Degraded($service, missing=$missing)"
    }

    /** Absent — [reason] says why. */
    @SculkStable
    class Unavailable(val reason: String) : Capability<Nothing>() {
        /**
         * The class extends Capability<Nothing> and S is covariant, so one Unavailable serves as a
         * Capability of any service type, which lets Capabilities.get return it for any key.
         */
        override val service: Nothing? get() = null
        override val level: String get() = "unavailable"
        override fun equals(other: Any?): Boolean = other is Unavailable && other.reason == reason
        override fun hashCode(): Int = reason.hashCode()
        override fun toString(): String = "Unavailable($reason)"
    }
}
