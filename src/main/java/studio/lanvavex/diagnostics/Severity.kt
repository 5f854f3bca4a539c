/*
 * These are the levels a Finding carries; their ordinals run INFO, WARNING, ERROR.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

@SculkExperimental
enum class Severity { INFO, WARNING, ERROR }
