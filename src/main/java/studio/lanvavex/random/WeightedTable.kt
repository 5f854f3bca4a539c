/*
 * Builds a cumulative-bound array once at construction, and every draw is matched against those
 * bounds or weights. pick bisects the bounds. pickDistinct scans a shrinking copy of the entries
 * instead, because removals would invalidate the bounds. pickWithPity picks from either the whole
 * table or a filtered copy, depending on the caller's carried count, and returns the next count in
 * a PityPick.
 */
package studio.lanvavex.random

import kotlin.random.Random
import studio.lanvavex.annotation.SculkExperimental

/**
 * An immutable weighted table.
 *
 * Picking bisects the cumulative weights to the first bound that exceeds the draw, so a
 * pick is `log n`.
 *
 * Thread-safe: immutable, and the random is the caller's to supply.
 *
 * @param entries each item with its weight
 * @throws IllegalArgumentException if `entries` is empty, any weight is zero or less,
 *   or an item is listed twice
 */
@SculkExperimental
public class WeightedTable<T>(entries: List<Pair<T, Int>>) {
    /** The entries in the order they were given. */
    public val entries: List<Pair<T, Int>> = entries.toList()

    /** The sum of every weight. */
    public val totalWeight: Long

    /**
     * Parallel to bounds: items[i] is the item whose weight ends at bounds[i].
     */
    private val items: List<T> = this.entries.map { it.first }

    // Cumulative upper bounds, held as long so that a table summing past Int.MAX stays honest.
    private val bounds: LongArray

    init {
        require(this.entries.isNotEmpty()) { "A weighted table has at least one entry." }
        val seen = HashSet<T>()
        var total = 0L
        // Example: weights a=3, b=1, c=2 give bounds [3, 4, 6] and a totalWeight of 6.
        val cumulative = LongArray(this.entries.size)
        for (index in this.entries.indices) {
            val (item, weight) = this.entries[index]
            require(weight > 0) { "Every weight is positive; $item has $weight." }
            // Duplicates are rejected because a repeated item would split its weight across two
            // bounds.
            require(seen.add(item)) { "$item is in the table twice." }
            total += weight
            cumulative[index] = total
        }
        bounds = cumulative
        totalWeight = total
    }

    /** Builds a table from an item-to-weight map. */
    public constructor(weights: Map<T, Int>) : this(weights.toList())

    /**
     * This is also the most items pickDistinct can return.
     */
    public val size: Int get() = items.size

    /** The exact odds of each item being picked. */
    public fun odds(): Map<T, Double> =
        entries.associate { (item, weight) -> item to weight.toDouble() / totalWeight }

    /**
     * Draws one item.
     *
     * @param random the source to draw from; supply a seeded one for a reproducible roll
     */
    public fun pick(random: Random = Random.Default): T {
        // The draw lies in 0 until totalWeight, which init has made positive.
        val draw = random.nextLong(totalWeight)
        var low = 0
        var high = bounds.lastIndex
        // The first bound to exceed the draw.
        while (low < high) {
            val mid = (low + high) ushr 1
            // With bounds [3, 4, 6] and a draw of 3, mid=1 has 4 > 3, so high becomes 1. Then
            // mid=0 has 3, which is not > 3, so low becomes 1 and b is picked. Draws 0–2 give a,
            // and 4–5 give c.
            if (bounds[mid] > draw) high = mid else low = mid + 1
        }
        return items[low]
    }

    /** Draws [count] items, allowing repeats. */
    public fun pick(
        count: Int,
        random: Random = Random.Default,
    ): List<T> {
        require(count >= 0) { "A count is zero or more, not $count." }
        // Each pick is independent, and a count of 0 draws nothing.
        return List(count) { pick(random) }
    }

    /**
     * Draws [count] different items, each by its weight among those left.
     *
     * @throws IllegalArgumentException if `count` is negative or more than [size]
     */
    public fun pickDistinct(
        count: Int,
        random: Random = Random.Default,
    ): List<T> {
        require(count in 0..size) { "A table of $size items gives 0 to $size different items, not $count." }
        val left = entries.toMutableList()
        var leftWeight = totalWeight
        // Each draw is a linear scan, but picked items leave the list.
        return List(count) {
            // leftWeight always equals the sum of the weights still in left. Because the draw is
            // below that sum, the scan below always stops inside the list.
            val draw = random.nextLong(leftWeight)
            var index = 0
            var consumed = 0L
            while (true) {
                consumed += left[index].second
                // With a=3, b=1, c=2 and a draw of 3, the running total reaches 3 (not above the
                // draw) and then 4, so b is chosen and leftWeight drops to 5.
                if (draw < consumed) break
                index++
            }
            val (item, weight) = left.removeAt(index)
            leftWeight -= weight
            item
        }
    }

    /** The same table over the items that [predicate] keeps, their weights unchanged. */
    public fun filter(predicate: (T) -> Boolean): WeightedTable<T> =
        WeightedTable(entries.filter { predicate(it.first) })

    /**
     * Draws one item under a [pity rule][PityRule], counting misses.
     *
     * A pick that would bring the count to [PityRule.within] is replaced by a draw over
     * [PityRule.guaranteed], with the weights unchanged. A pick that happens to be a
     * guaranteed item resets the count as well.
     *
     * @param sincePity the count carried over from [the last pick][PityPick.sincePity],
     *   `0` for the first
     * @throws IllegalArgumentException if `sincePity` is negative or the rule names an item
     *   this table lacks
     */
    public fun pickWithPity(
        rule: PityRule<T>,
        sincePity: Int,
        random: Random = Random.Default,
    ): PityPick<T> {
        require(sincePity >= 0) { "A pity count is zero or more, not $sincePity." }
        // This is checked on every call, with a scan of items for each guaranteed item.
        val missing = rule.guaranteed.filterNot { it in items }
        require(missing.isEmpty()) {
            "The pity rule names items the table lacks: $missing."
        }
        // `within` counts the guaranteed pick itself, so the pick after `within - 1` misses is forced.
        return if (sincePity + 1 >= rule.within) {
            // The filtered table is rebuilt on each forced pick. It keeps only the guaranteed
            // items' own weights, so with a=3, b=1, c=2 and guaranteed {a, c}, a comes out 3/5 of
            // the time.
            val item = filter { it in rule.guaranteed }.pick(random)
            // A count carried in at or beyond within - 1 is still forced, and it resets to 0.
            PityPick(item, sincePity = 0, forced = true)
        } else {
            val item = pick(random)
            // With within = 90, a miss at 88 carries 89, and the next call is forced.
            val next = if (item in rule.guaranteed) 0 else sincePity + 1
            PityPick(item, sincePity = next, forced = false)
        }
    }

    /**
     * Entries are listed in the order they were given.
     */
    override fun toString() = "WeightedTable(${entries.joinToString { (item, weight) -> "$item=$weight" }})"
}
