/*
 * Tests Faults, a queue of planned failures that operations draw from through take. A plan is
 * taken only by an operation whose name matches it and whose accepted kinds include the plan's
 * kind. Plans that don't fit stay queued, and pending counts the uses still left. Kinds listed in
 * the constructor map are refused, with the mapped reason.
 */
package studio.lanvavex.testing

import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import studio.lanvavex.SculkFailure
import studio.lanvavex.testing.Faults.Kind.DROP
import studio.lanvavex.testing.Faults.Kind.FAIL
import studio.lanvavex.testing.Faults.Kind.TIME_OUT

class FaultsTest {
    /**
     * DROP is declared unsupported, and the label "test store" starts the refusal message.
     */
    private val faults = Faults("test store", mapOf(DROP to "it has no queue"))

    @Test
    fun `planned faults are taken in planning order by matching operations`() {
        val failure = SculkFailure.Timeout("pay", 1.seconds)
        // One FAIL plan with two uses, limited to operations matching "pay", then one unlimited
        // TIME_OUT plan, give 2 + 1 = 3 pending.
        faults.failNext(failure, times = 2, matching = "pay")
        faults.timeOutNext()
        assertEquals(3, faults.pending)

        // "service" does not match "pay", so the earlier FAIL plan is passed over without being
        // used, and the TIME_OUT plan is taken.
        assertEquals(TIME_OUT, faults.take("service", setOf(FAIL, TIME_OUT))!!.kind)
        assertNull(faults.take("service", setOf(FAIL, TIME_OUT)))
        // "payout" counts as matching "pay", but it accepts only TIME_OUT, so the FAIL plan stays
        // queued.
        assertNull(faults.take("payout", setOf(TIME_OUT)))
        // take hands back the very failure instance that was planned.
        assertSame(failure, faults.take("payout", setOf(FAIL))!!.failure)
        assertEquals(1, faults.pending)
        faults.take("pay", setOf(FAIL))
        assertEquals(0, faults.pending)
    }

    @Test
    fun `an unsupported kind or a count below one is refused`() {
        // With both an unsupported kind and times = 0, the message reports the unsupported kind.
        val unsupported = assertThrows(IllegalArgumentException::class.java) { faults.dropNext(times = 0) }
        assertEquals("test store cannot inject drop: it has no queue.", unsupported.message)
        assertThrows(IllegalArgumentException::class.java) { faults.timeOutNext(times = 0) }
        // Refused calls plan nothing.
        assertEquals(0, faults.pending)
    }
}
