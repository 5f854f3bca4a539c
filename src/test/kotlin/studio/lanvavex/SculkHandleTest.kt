/*
 * Covers SculkHandle's helpers: once makes only the first close run the action, NONE closes with
 * no effect, and all joins several handles into one.
 */
package studio.lanvavex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class SculkHandleTest {
    @Test
    fun `once runs its action on the first close only`() {
        var runs = 0
        val handle = SculkHandle.once { runs++ }
        handle.close()
        handle.close()
        SculkHandle.NONE.close()
        assertEquals(1, runs)
    }

    @Test
    fun `all closes last first and suppresses later failures onto the first`() {
        val closed = mutableListOf<String>()
        val first = IllegalStateException("c")
        val second = IllegalStateException("a")
        val handles = mutableListOf(
            SculkHandle { closed += "a"; throw second },
            SculkHandle { closed += "b" },
            SculkHandle { closed += "c"; throw first },
        )
        // all copies the list when it is built, so the handle added afterwards is never closed by
        // it.
        val all = SculkHandle.all(handles)
        handles += SculkHandle { closed += "late" }

        // Handles close last first. The first throw, from "c", is the one raised, and the later
        // throw from "a" is suppressed onto it. A second close of all does nothing.
        val thrown = assertThrows(IllegalStateException::class.java) { all.close() }
        assertSame(first, thrown)
        assertEquals(listOf(second), thrown.suppressed.toList())
        assertEquals(listOf("c", "b", "a"), closed)
        all.close()
        assertEquals(3, closed.size)
    }
}
