/*
 * Turns a nullable stack frame into a location suffix; null gives none.
 */
package studio.lanvavex.diagnostics

internal fun StackTraceElement?.suffix(): String =
    this?.let { " from ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: ""
