/*
 * Checks that ServiceRegistry stores a service under the type argument given to register, not
 * under its runtime class. Lookups by that type return the very same instance. Registering a
 * second instance for a type throws, and the first instance stays registered.
 */
package studio.lanvavex.service

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ServiceRegistryTest {
    private interface Economy

    private class Bank : Economy

    @Test
    fun `a service is found under the type it was registered as`() {
        val registry = ServiceRegistry()
        val bank = registry.register<Economy>(Bank())

        assertSame(bank, registry.find<Economy>())
        assertSame(bank, registry.require<Economy>())
        // Bank is the runtime class, but the service was registered as Economy, so a lookup by
        // Bank finds nothing.
        assertNull(registry.find<Bank>())
        assertEquals(setOf(Economy::class), registry.types)
    }

    @Test
    fun `a missing service fails, and a second one of a type is refused`() {
        val registry = ServiceRegistry()
        // require on an empty registry throws IllegalStateException, and the message names the
        // type's simple name.
        val missing = assertThrows(IllegalStateException::class.java) { registry.require<Economy>() }
        assertEquals("No Economy is registered.", missing.message)

        val first = registry.register<Economy>(Bank())
        assertThrows(IllegalStateException::class.java) { registry.register<Economy>(Bank()) }
        // The overload taking a KClass returns the same instance as the reified form.
        assertSame(first, registry.require(Economy::class))
    }
}
