/*
 * Drives Cooldowns with a ManualClock, so time moves only through advance and every remaining
 * value is exact. The tests check that tryUse starts a cooldown, and that remaining, isReady and
 * running follow it down to its end. They also check that start replaces an earlier cooldown, that
 * reset ends one, and that zero or negative durations are refused. JUnit builds a new instance for
 * each test method, so each test starts with a fresh clock and an empty Cooldowns.
 */
package studio.lanvavex.state

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.time.ManualClock

class CooldownsTest {
    private val clock = ManualClock()
    /**
     * Two seconds is the duration tryUse applies when it is given no duration of its own.
     */
    private val cooldowns = Cooldowns<String>(2.seconds, clock)

    @Test
    fun `a used key cools down until its duration has passed`() {
        assertTrue(cooldowns.tryUse("fireball"))
        assertFalse(cooldowns.tryUse("fireball"))
        clock.advance(1500.milliseconds)
        // The 2 s cooldown less 1.5 s elapsed leaves 500 ms.
        assertEquals(500.milliseconds, cooldowns.remaining("fireball"))
        assertFalse(cooldowns.isReady("fireball"))
        assertEquals(setOf("fireball"), cooldowns.running)

        clock.advance(500.milliseconds)
        // At exactly 2 s elapsed the key is ready and running no longer lists it, so the cooldown
        // counts as over at the instant it ends.
        assertTrue(cooldowns.isReady("fireball"))
        assertEquals(emptySet<String>(), cooldowns.running)
        assertTrue(cooldowns.tryUse("fireball"))
    }

    @Test
    fun `reset ends a cooldown and start overwrites one`() {
        cooldowns.start("dash", 10.seconds)
        cooldowns.start("dash", 1.seconds)
        // The second start replaced the 10 s cooldown rather than keeping the longer one.
        assertEquals(1.seconds, cooldowns.remaining("dash"))
        cooldowns.reset("dash")
        assertTrue(cooldowns.tryUse("dash"))
        // A zero duration passed to tryUse, and a negative default passed to the constructor, both
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { cooldowns.tryUse("heal", Duration.ZERO) }
        assertThrows(IllegalArgumentException::class.java) { Cooldowns<String>((-1).seconds, clock) }
    }
}
