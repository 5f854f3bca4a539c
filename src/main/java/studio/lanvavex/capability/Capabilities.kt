/*
 * Holds the registry that records how the running platform provides each capability key. Platform
 * code feeds key and capability pairs into the builder, which rejects a repeated key or id, then
 * freezes a copy of them into an immutable registry. Callers look up a key and get Unavailable for
 * anything unresolved, or ask for its service as a result that is a failure when the feature is
 * absent.
 */
package studio.lanvavex.capability

import studio.lanvavex.SculkFailure
import studio.lanvavex.SculkResult
import studio.lanvavex.annotation.SculkStable

/**
 * The resolved set of [CapabilityKey]s for one running platform, with lookup, [SculkResult] access, and
 * enumeration.
 *
 * Immutable once built; build one through [Builder].
 */
@SculkStable
class Capabilities private constructor(
    private val resolved: Map<CapabilityKey<*>, Capability<*>>,
) {
    /** The [Capability] for [key]. A key no adapter resolved is [Capability.Unavailable], never missing. */
    @Suppress("UNCHECKED_CAST")
    fun <S : Any> get(key: CapabilityKey<S>): Capability<S> =
        (resolved[key] as? Capability<S>) ?: Capability.Unavailable("no provider on this platform")

    /** The service for [key], or an [SculkFailure.UnsupportedCapability] when it is [Capability.Unavailable]. */
    fun <S : Any> service(key: CapabilityKey<S>): SculkResult<S> = when (val capability = get(key)) {
        is Capability.Unavailable -> SculkFailure.UnsupportedCapability(key.description, capability.reason)
        is Capability.Native -> SculkResult.success(capability.service)
        is Capability.Emulated -> SculkResult.success(capability.service)
        is Capability.Degraded -> SculkResult.success(capability.service)
    }

    /** Every resolved capability, sorted by id. */
    fun all(): List<Pair<CapabilityKey<*>, Capability<*>>> =
        resolved.entries.map { it.key to it.value }.sortedBy { it.first.id }

    /** Builds a [Capabilities], resolving each key exactly once. */
    @SculkStable
    class Builder {
        /**
         * Keeps insertion order, and keys compare by identity because CapabilityKey does not
         * override equals.
         */
        private val resolved = LinkedHashMap<CapabilityKey<*>, Capability<*>>()

        /** Records [capability] for [key]. A key resolved twice is a programming error. */
        fun <S : Any> resolve(key: CapabilityKey<S>, capability: Capability<S>): Builder {
            check(!resolved.containsKey(key)) {
                "Capability '${key.id}' was resolved twice; one platform adapter must own it."
            }
            // This check is needed beside the one above because two separate key instances with
            // one id are distinct map keys; two keys both built with settings.store would
            // otherwise both be stored.
            check(resolved.keys.none { it.id == key.id }) {
                "Two different keys use the id '${key.id}'; declare each key once."
            }
            resolved[key] = capability
            return this
        }

        /** Finalizes the registry. */
        fun build(): Capabilities = Capabilities(LinkedHashMap(resolved))
    }

    @SculkStable
    companion object {
        /** A registry in which nothing is known — every [get] answers [Capability.Unavailable]. */
        val NONE: Capabilities = Capabilities(emptyMap())
    }
}
