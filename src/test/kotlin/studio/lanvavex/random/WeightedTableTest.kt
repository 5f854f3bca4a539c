/*
 * Tests WeightedTable, which picks an item by drawing a number below the total weight and finding
 * whose weight range covers it. Draws feeds fixed numbers so each pick can be traced. The tests
 * cover distinct picks, filtering and pity guarantees, and the rules a table and a PityRule
 * enforce when built.
 */
package studio.lanvavex.random

import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class WeightedTableTest {
    /** Hands out the given draws in order, checking each lies below the bound it is asked for. */
    private class Draws(private vararg val values: Long) : Random() {
        private var next = 0

        /**
         * Any call other than nextLong(until) fails, which shows the table draws only that way.
         */
        override fun nextBits(bitCount: Int): Int = error("only nextLong(until) is drawn")

        override fun nextLong(until: Long): Long = values[next++].also { check(it in 0 until until) }
    }

    private val table = WeightedTable(listOf("a" to 3, "b" to 1, "c" to 2))

    @Test
    fun `each draw lands on the item whose weight covers it`() {
        // Weights 3, 1 and 2 total 6: draws 0 to 2 land on a, 3 on b, and 4 to 5 on c.
        assertEquals(listOf("a", "a", "a", "b", "c", "c"), table.pick(6, Draws(0, 1, 2, 3, 4, 5)))
        assertEquals(mapOf("a" to 0.5, "b" to 1.0 / 6, "c" to 1.0 / 3), table.odds())
    }

    @Test
    fun `distinct picks draw among the items left`() {
        // Draw 3 picks b. Without b the total is 5, and draw 4 falls in c's range of 3 to 4.
        assertEquals(listOf("b", "c"), table.pickDistinct(2, Draws(3, 4)))
        assertEquals(setOf("a", "b", "c"), table.pickDistinct(3, Random(7)).toSet())
        assertThrows(IllegalArgumentException::class.java) { table.pickDistinct(4) }
    }

    @Test
    fun `a filtered table keeps the weights of the items left`() {
        assertEquals(mapOf("a" to 0.6, "c" to 0.4), table.filter { it != "b" }.odds())
    }

    @Test
    fun `a table needs entries with positive weights, each item once`() {
        assertThrows(IllegalArgumentException::class.java) { WeightedTable(emptyList<Pair<String, Int>>()) }
        assertThrows(IllegalArgumentException::class.java) { WeightedTable(mapOf("a" to 0)) }
        assertThrows(IllegalArgumentException::class.java) { WeightedTable(listOf("a" to 1, "a" to 2)) }
    }

    @Test
    fun `pity forces a guaranteed item on the last pick within the rule`() {
        val rule = PityRule(setOf("b"), within = 3)

        assertEquals(PityPick("a", 1, false), table.pickWithPity(rule, 0, Draws(0)))
        // With two misses counted and a window of three, this pick is forced to b whatever the
        // draw, and the count resets to 0.
        assertEquals(PityPick("b", 0, true), table.pickWithPity(rule, 2, Draws(0)))
        // Drawing b naturally also resets the count, without marking the pick as forced.
        assertEquals(PityPick("b", 0, false), table.pickWithPity(rule, 1, Draws(3)))
        assertThrows(IllegalArgumentException::class.java) { table.pickWithPity(PityRule(setOf("z"), 3), 0) }
        assertThrows(IllegalArgumentException::class.java) { PityRule(emptySet<String>(), 3) }
        assertThrows(IllegalArgumentException::class.java) { PityRule(setOf("b"), 0) }
    }
}
