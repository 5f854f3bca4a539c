/*
 * Defines the typed key that names one optional feature, checking its id when the key is built.
 */
package studio.lanvavex.capability

import studio.lanvavex.annotation.SculkStable

/**
 * The typed identity of one optional platform feature.
 *
 * A key names a capability, reads with a lower-case [id] (`"settings.store"`), and carries the [S]
 * service type a backend provides.
 *
 * @param S the static type of the service a backend provides to satisfy this capability
 * @param id id made of lower-case words separated by dots or hyphens, e.g. `settings.store`, `menu.native`
 * @param description what the capability is, in plain words — used in errors
 */
@SculkStable
class CapabilityKey<S : Any>(val id: String, val description: String) {

    init {
        // Throws IllegalArgumentException at construction for a bad id; settings.store and
        // menu-native pass, while Settings, a..b and 1x fail.
        require(ID.matches(id)) {
            "Capability id '$id' must be lower-case words separated by dots or hyphens."
        }
    }

    override fun toString(): String = id

    private companion object {
        /**
         * Compiled once and shared by every key.
         */
        val ID = Regex("[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)*")
    }
}
