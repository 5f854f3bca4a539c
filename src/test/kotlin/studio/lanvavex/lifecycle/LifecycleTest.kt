/*
 * Tests Lifecycle, which holds the current LifecyclePhase and the actions queued with on for later
 * phases. advance walks forward through every phase up to the target and runs queued actions in
 * phase order. Entering shutdown discards startup actions still waiting, and phases cannot move
 * back. A throwing action does not stop the rest.
 */
package studio.lanvavex.lifecycle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.lifecycle.LifecyclePhase.LOAD
import studio.lanvavex.lifecycle.LifecyclePhase.READY
import studio.lanvavex.lifecycle.LifecyclePhase.START
import studio.lanvavex.lifecycle.LifecyclePhase.STOPPED
import studio.lanvavex.lifecycle.LifecyclePhase.STOPPING

class LifecycleTest {
    @Test
    fun `actions run in phase order as phases are entered`() {
        val ran = mutableListOf<String>()
        val lifecycle = Lifecycle()
        lifecycle.on(READY) { ran += "ready" }
        lifecycle.on(LOAD) { ran += "load" }
        lifecycle.on(START) { ran += "start" }

        lifecycle.advance(START)
        // advance(START) passes through LOAD, so the LOAD action runs first even though it was
        // queued after READY's.
        assertEquals(listOf("load", "start"), ran)
        assertTrue(lifecycle.hasReached(LOAD))
        assertFalse(lifecycle.hasReached(READY))
        lifecycle.advance(READY)
        assertEquals(listOf("load", "start", "ready"), ran)
    }

    @Test
    fun `entering shutdown drops queued startup actions`() {
        val ran = mutableListOf<String>()
        val lifecycle = Lifecycle(START)
        lifecycle.on(READY) { ran += "ready" }
        lifecycle.on(STOPPING) { ran += "stopping" }

        // Jumping from START to STOPPED skips READY, and its action is dropped, not run late.
        lifecycle.advance(STOPPED)
        assertEquals(listOf("stopping"), ran)
    }

    @Test
    fun `phases only move forward`() {
        val lifecycle = Lifecycle(READY)
        assertTrue(lifecycle.hasReached(READY))
        // Queuing for the phase already reached throws, as does advancing to the same or an
        // earlier phase.
        assertThrows(IllegalStateException::class.java) { lifecycle.on(READY) {} }
        assertThrows(IllegalStateException::class.java) { lifecycle.advance(READY) }
        assertThrows(IllegalStateException::class.java) { lifecycle.advance(START) }
        assertFalse(Lifecycle().hasReached(LifecyclePhase.BOOTSTRAP))
    }

    @Test
    fun `a throwing action does not stop the others`() {
        val ran = mutableListOf<String>()
        val first = IllegalStateException("first")
        val lifecycle = Lifecycle()
        lifecycle.on(LOAD) { throw first }
        lifecycle.on(START) { ran += "start" }
        lifecycle.on(START) { throw IllegalArgumentException("second") }

        // Every action still runs, the first failure is rethrown, and the phase has moved to
        // START.
        val thrown = assertThrows(IllegalStateException::class.java) { lifecycle.advance(START) }
        assertSame(first, thrown)
        assertEquals(listOf("start"), ran)
        assertEquals(START, lifecycle.phase)
    }
}
