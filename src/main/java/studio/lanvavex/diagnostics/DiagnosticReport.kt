/*
 * Assembles and renders a plain-text report of titled sections of key/value rows. The companion
 * build runs a block on a Builder. Each section call fills a fresh SectionBuilder and freezes its
 * rows into a Section. build then copies the section list, so later calls on the same builder do
 * not change a report already built.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkStable

@SculkStable
class DiagnosticReport private constructor(val sections: List<Section>) {

  @SculkStable
    class Section(
        val title: String,
        entries: List<Pair<String, String>>,
    ) {
        val entries: List<Pair<String, String>> = entries.toList()

        override fun toString(): String = "Section($title, $entries)"
    }

    fun render(): String = buildString {
        sections.forEachIndexed { index, section ->
            if (index > 0) appendLine()
            appendLine(section.title)
            // The pad width is the longest key in this section, or zero when it has no rows; for
            // example, keys "id" and "tier" both pad to 4.
            val width = section.entries.maxOfOrNull { it.first.length } ?: 0
            section.entries.forEach { (key, value) ->
                appendLine("  " + key.padEnd(width) + "  " + value)
            }
        }
    }

  @SculkStable
    class Builder {
        private val sections = mutableListOf<Section>()

        fun section(title: String, block: SectionBuilder.() -> Unit): Builder {
            sections.add(Section(title, SectionBuilder().apply(block).entries.toList()))
            return this
        }

        fun build(): DiagnosticReport = DiagnosticReport(sections.toList())
    }

  @SculkStable
    class SectionBuilder {
        internal val entries = mutableListOf<Pair<String, String>>()

        /** Records one row; [key] is aligned, [value] is rendered with `toString`. */
        fun entry(key: String, value: Any?) {
            entries.add(key to value.toString())
        }
    }

    companion object {
    /**
     * Assembles a report.
     * ```
     * DiagnosticReport.build {
     *   section("Session") { entry("tier", 0.48375) }
     * }.render()
     * ```
     */
    inline fun build(block: Builder.() -> Unit): DiagnosticReport = Builder().apply(block).build()
    }
}
