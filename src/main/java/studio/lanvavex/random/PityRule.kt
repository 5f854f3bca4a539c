/*
 * Holds the set of guaranteed items and the pick count that pity counting is measured against.
 * Construction rejects an empty set and a count below one, so a rule always has something to
 * force.
 */
package studio.lanvavex.random

import studio.lanvavex.annotation.SculkExperimental

/**
 * A guarantee layered over a [WeightedTable]: within any [within] consecutive picks, one
 * of [guaranteed] is certain to occur.
 *
 * A pick that lands on a guaranteed item resets the count, a miss increments it, and the
 * pick that would make the count reach [within] is replaced by a draw restricted to
 * [guaranteed]. The count is inclusive: `within = 90` means the 90th pick is the one that
 * guarantees.
 *
 * @property guaranteed the items one of which certainly arrives within [within] picks
 * @property within the number of picks within which a guaranteed item arrives
 */
@SculkExperimental
public class PityRule<out T>(
    guaranteed: Set<T>,
    public val within: Int,
) {
    public val guaranteed: Set<T> = guaranteed.toSet()

    init {
        // This check is also what keeps the forced draw in pickWithPity from filtering a table
        // down to nothing.
        require(this.guaranteed.isNotEmpty()) { "A pity rule guarantees at least one item." }
        // With within = 1, every pick made under the rule is forced.
        require(within >= 1) { "A pity rule guarantees within at least one pick, not $within." }
    }

    override fun toString(): String = "PityRule(one of $guaranteed within $within)"
}
