/*
 * Exercises ResourceScope, a named tree of scopes that own AutoCloseable resources and close-time
 * callbacks. A child's name is its parent's path plus its own, and closing a parent closes its
 * children. A closed child drops out of its parent's list. Registrations return handles that
 * withdraw them, and a scope that is already closed still closes or runs what it is given, then
 * throws.
 */
package studio.lanvavex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResourceScopeTest {
    @Test
    fun `closing a tree runs closing actions, then resources newest first`() {
        val events = mutableListOf<String>()
        val plugin = ResourceScope.root("plugin")
        plugin.own(AutoCloseable { events += "pool" })
        val db = plugin.child("db")
        db.own(AutoCloseable { events += "db connection" })
        plugin.onClose { events += "listener" }
        plugin.onClosing { events += "closing" }

        assertEquals("plugin/db", db.name)
        plugin.close()

        // onClosing callbacks run first, then onClose callbacks, then the child's resource, and
        // the parent's own resource last, although the pool was registered before everything else.
        assertEquals(listOf("closing", "listener", "db connection", "pool"), events)
        assertTrue(plugin.isClosed && db.isClosed)
    }

    @Test
    fun `a closed scope closes what it is given and refuses it`() {
        val scope = ResourceScope.root("plugin").apply { close() }
        var closed = false
        var ran = false

        // Both calls throw, yet own still closes the resource and onClosing still runs its action,
        // as the flags checked below show.
        assertThrows(IllegalStateException::class.java) { scope.own(AutoCloseable { closed = true }) }
        assertThrows(IllegalStateException::class.java) { scope.onClosing { ran = true } }
        assertTrue(closed && ran)
    }

    @Test
    fun `released registrations do not run and an owned handle runs once`() {
        val events = mutableListOf<String>()
        val scope = ResourceScope.root("plugin")
        val resource = scope.own(AutoCloseable { events += "released" })
        scope.release(resource)
        scope.onClose { events += "onClose" }.close()
        scope.onClosing { events += "onClosing" }.close()
        // Closing the owned handle directly runs its action once; neither closing the scope nor
        // closing the handle again runs it a second time.
        val handle = scope.ownedHandle { events += "owned" }
        handle.close()

        scope.close()
        handle.close()
        assertEquals(listOf("owned"), events)
    }

    @Test
    fun `a closed child leaves its parent, and a snapshot counts resources apart from children`() {
        val plugin = ResourceScope.root("plugin")
        plugin.own(AutoCloseable {})
        val db = plugin.child("db")
        db.own(AutoCloseable {})
        plugin.child("cache").close()

        assertEquals(listOf(db), plugin.children)
        val snapshot = plugin.snapshot()
        // resources counts only the scope's own, so the child's resource appears in the child's
        // snapshot instead.
        assertEquals(1, snapshot.resources)
        assertEquals("plugin/db: 1 resources, 0 coroutines", snapshot.children.single().toString())
    }
}
