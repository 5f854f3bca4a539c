/*
 * Gathers the scopes, tasks, handlers and thread violations seen at runtime and lists them as text
 * lines. describe puts a totals line first, then the scope tree depth-first with two spaces of
 * indent per level, then one line per task, handler and violation. toString returns only that
 * totals line.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * What is actually registered at runtime.
 *
 * @property violations the thread violations caught.
 */
@SculkExperimental
class RuntimeSnapshot internal constructor(
    val scopes: ScopeSnapshot,
    val tasks: List<TaskSnapshot>,
    val handlers: List<HandlerSnapshot>,
    val violations: List<String>,
) {

    /**
     * One line after the first is one entry.
     */
    fun describe(): List<String> = buildList {
        val all = scopes.all()
        // The open count and the coroutine total cover every node in the tree, not only the root.
        val open = all.count { !it.closed }
        val coroutines = all.sumOf { it.coroutines }
        add(
            "$open scopes, $coroutines coroutines, ${tasks.size} tasks, " +
                "${handlers.size} handlers, ${violations.size} thread violations",
        )
        describe(this, scopes, depth = 0)
        tasks.forEach { add("task: $it") }
        handlers.forEach { add("handler: $it") }
        violations.forEach { add("violation: $it") }
    }

    private fun describe(
        lines: MutableList<String>,
        scope: ScopeSnapshot,
        depth: Int,
    ) {
        lines.add("  ".repeat(depth) + "scope $scope")
        scope.children.forEach { describe(lines, it, depth + 1) }
    }

    override fun toString(): String = describe().first()
}
