package studio.lanvavex.random

import studio.lanvavex.annotation.SculkExperimental

/**
 * The outcome of a pity-aware pick.
 *
 * @property item the item picked
 * @property sincePity the pity-progress count to carry into the next pick
 * @property forced whether the pick was restricted to the rule's guaranteed items
 */
@SculkExperimental
public data class PityPick<out T>(
    val item: T,
    val sincePity: Int,
    val forced: Boolean,
)
