/*
 * Tests Capabilities, a lookup built once from CapabilityKey to Capability entries. Native,
 * Emulated and Degraded entries all yield their service. An Unavailable entry yields an
 * UnsupportedCapability failure carrying its reason, and a key that was never resolved reads as
 * Unavailable with a fixed reason. The builder refuses a second entry for the same key id, and ids
 * are checked when a key is made.
 */
package studio.lanvavex.capability

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import studio.lanvavex.SculkFailure
import studio.lanvavex.failureOrNull
import studio.lanvavex.getOrThrow

class CapabilitiesTest {
    private val store = CapabilityKey<String>("settings.store", "Settings store")
    private val menu = CapabilityKey<String>("menu-native", "Native menus")
    private val chunks = CapabilityKey<String>("chunks.async", "Async chunks")
    private val sounds = CapabilityKey<String>("sounds", "Sounds")

    @Test
    fun `services come from each kind of entry, and an unavailable one fails`() {
        val capabilities = Capabilities.Builder()
            .resolve(store, Capability.Native("yaml"))
            .resolve(menu, Capability.Emulated("inventory", "chest menus"))
            .resolve(sounds, Capability.Degraded("beeps", listOf("pitch")))
            .resolve(chunks, Capability.Unavailable("the API is missing"))
            .build()

        assertEquals("yaml", capabilities.service(store).getOrThrow())
        assertEquals("inventory", capabilities.service(menu).getOrThrow())
        assertEquals("beeps", capabilities.service(sounds).getOrThrow())
        val failure = capabilities.service(chunks).failureOrNull() as SculkFailure.UnsupportedCapability
        assertEquals("Async chunks is not available on this server: the API is missing.", failure.message)
        // all lists the entries in key-id order, not in the order they were resolved.
        assertEquals(
            listOf("chunks.async", "menu-native", "settings.store", "sounds"),
            capabilities.all().map { it.first.id },
        )
        val unknown = CapabilityKey<String>("unknown", "Unknown")
        assertEquals(Capability.Unavailable("no provider on this platform"), capabilities.get(unknown))
    }

    @Test
    fun `a key or an id is resolved once`() {
        val builder = Capabilities.Builder().resolve(store, Capability.Native("yaml"))
        assertThrows(IllegalStateException::class.java) { builder.resolve(store, Capability.Native("json")) }
        // A different key object with the same id still counts as a duplicate, so the id, not the
        // key instance, decides identity.
        val twin = CapabilityKey<String>("settings.store", "Another store")
        assertThrows(IllegalStateException::class.java) { builder.resolve(twin, Capability.Native("json")) }
    }

    @Test
    fun `key ids are lower-case words separated by dots or hyphens`() {
        // Rejected in turn: an upper-case letter, an empty word between dots, a leading digit, a
        // trailing dot and the empty string.
        listOf("Settings", "a..b", "1x", "settings.", "").forEach { id ->
            assertThrows(IllegalArgumentException::class.java) { CapabilityKey<String>(id, "bad") }
        }
    }
}
