/*
 * Tests ClickLimiter, which limits clicks per player and per key, against a ManualClock. Each key
 * allows a burst of clicks, then one click per interval. take returns an Outcome and admits
 * answers as a boolean. An optional Flood setting reports a run of drops inside a window as one
 * FLOODED outcome. forget clears a player's state, and size counts what is stored.
 */
package studio.lanvavex.time

import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.time.ClickLimiter.Outcome.ADMITTED
import studio.lanvavex.time.ClickLimiter.Outcome.DROPPED
import studio.lanvavex.time.ClickLimiter.Outcome.FLOODED

class ClickLimiterTest {
    private val clock = ManualClock()
    private val player = UUID(0, 1)

    @Test
    fun `a burst is admitted, then one click per interval`() {
        val limiter = ClickLimiter<String>(clock)
        // With burst 3, three clicks at the same instant pass and the fourth is dropped.
        assertEquals(
            listOf(ADMITTED, ADMITTED, ADMITTED, DROPPED),
            List(4) { limiter.take(player, "menu", 100.milliseconds, burst = 3) },
        )
        clock.advance(99.milliseconds)
        // 99 ms is short of the 100 ms interval; one more millisecond reaches it, and a click is
        // admitted.
        assertFalse(limiter.admits(player, "menu", 100.milliseconds, burst = 3))
        clock.advance(1.milliseconds)
        assertTrue(limiter.admits(player, "menu", 100.milliseconds, burst = 3))
        // Another key has its own state, and its first click passes with the default burst.
        assertTrue(limiter.admits(player, "shop", 100.milliseconds))
    }

    @Test
    fun `too many drops in a window flood once`() {
        val limiter = ClickLimiter<String>(clock, ClickLimiter.Flood(drops = 2, window = 1.seconds))
        // This first click is admitted and uses up the single allowed click, so the next four all
        // come within the 1 s interval.
        limiter.take(player, "menu", 1.seconds)
        // Two drops reach the flood count, the third drop reports FLOODED, and later drops in the
        // same window go back to DROPPED.
        assertEquals(
            listOf(DROPPED, DROPPED, FLOODED, DROPPED),
            List(4) { limiter.take(player, "menu", 1.seconds) },
        )
    }

    @Test
    fun `forget drops a player's state, and a zero interval keeps none`() {
        val limiter = ClickLimiter<String>(clock)
        limiter.take(player, "menu", 1.seconds)
        limiter.forget(player)
        // After forget nothing is stored, so the next take on the same key is admitted again.
        assertEquals(0, limiter.size)
        assertEquals(ADMITTED, limiter.take(player, "menu", 1.seconds))
        limiter.forget(player)

        // A zero interval admits the click and stores nothing, so size stays 0.
        assertEquals(ADMITTED, limiter.take(player, "menu", Duration.ZERO))
        assertEquals(0, limiter.size)
        // A burst below one throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { limiter.take(player, "menu", 1.seconds, burst = 0) }
    }
}
