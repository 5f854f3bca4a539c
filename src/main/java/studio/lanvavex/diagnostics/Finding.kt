package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * What a check found, with a suggested [fix].
 */
@SculkExperimental
data class Finding(
    val checkId: String,
    val severity: Severity,
    val message: String,
    val fix: String,
)
