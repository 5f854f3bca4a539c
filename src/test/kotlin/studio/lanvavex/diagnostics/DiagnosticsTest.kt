/*
 * Covers three kinds of diagnostic text. DiagnosticReport's builder and rendered layout come
 * first, then DoctorCatalogue's id rules and docs anchors. Last is RuntimeSnapshot, which
 * describes a scope tree, tasks, handlers and thread violations one line each.
 */
package studio.lanvavex.diagnostics

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.ResourceScope

class DiagnosticsTest {
    @Test
    fun `a report renders sections with keys aligned`() {
        // Keeps the builder after build, to show that a section added afterwards never reaches the
        // finished report.
        lateinit var builder: DiagnosticReport.Builder
        val report = DiagnosticReport.build {
            builder = this
            section("Session") {
                entry("id", 7)
                entry("tier", 0.5)
            }
            section("Empty") {}
            section("Host") { entry("name", null) }
        }
        builder.section("Late") { entry("x", 1) }

        // Entries are indented two spaces and keys are padded to the longest key plus two: "tier"
        // has four letters, so "id" gets four spaces. Sections are separated by a blank line, an
        // empty section renders its title alone, and null prints as null.
        assertEquals("Session\n  id    7\n  tier  0.5\n\nEmpty\n\nHost\n  name  null\n", report.render())
        assertEquals(3, report.sections.size)
    }

    @Test
    fun `catalogue ids are SD and three digits, SD1xx at runtime`() {
        assertTrue(DoctorCatalogue.isValidId("SD042"))
        assertFalse(DoctorCatalogue.isValidId("SD42"))
        assertFalse(DoctorCatalogue.isValidId("sd042"))
        assertTrue(DoctorCatalogue.isRuntimeId("SD104"))
        assertFalse(DoctorCatalogue.isRuntimeId("SD204"))
        assertFalse(DoctorCatalogue.isRuntimeId("XD100"))
        // The anchor is the id in lower case after a #.
        assertEquals(DoctorCatalogue.DOCS + "#sd104", DoctorCatalogue.docsUrl("SD104"))
    }

    @Test
    fun `a runtime snapshot lists totals, the scope tree, tasks, handlers and violations`() {
        val root = ResourceScope.root("plugin")
        root.child("db").own(AutoCloseable {})
        val snapshot = RuntimeSnapshot(
            root.snapshot(),
            listOf(TaskSnapshot("autosave", true, null)),
            listOf(HandlerSnapshot("PlayerJoinEvent", "listener", "NORMAL", StackTraceElement("a.Main", "on", "Main.kt", 9))),
            listOf("chunk read off the main thread"),
        )

        assertEquals(
            listOf(
                "2 scopes, 0 coroutines, 1 tasks, 1 handlers, 1 thread violations",
                "scope plugin: 0 resources, 0 coroutines",
                "  scope plugin/db: 1 resources, 0 coroutines",
                "task: repeating in autosave",
                "handler: listener PlayerJoinEvent at NORMAL from a.Main.on(Main.kt:9)",
                "violation: chunk read off the main thread",
            ),
            snapshot.describe(),
        )
        assertEquals(snapshot.describe().first(), snapshot.toString())
    }
}
