/*
 * Holds one scope-tree node with its counts and children. all flattens the subtree in pre-order,
 * so a root with children A and B gives root, A, B.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * One node of the scope tree as it stands.
 */
@SculkExperimental
class ScopeSnapshot internal constructor(
    val name: String,
    val closed: Boolean,
    val resources: Int,
    val coroutines: Int,
    val children: List<ScopeSnapshot>,
) {
    /** This node, then every descendant. */
    fun all(): List<ScopeSnapshot> = listOf(this) + children.flatMap { it.all() }

    override fun toString(): String =
        "$name${if (closed) " (closed)" else ""}: $resources resources, $coroutines coroutines"
}
