package studio.lanvavex.example

import studio.lanvavex.diagnostics.DiagnosticReport
import studio.lanvavex.fold
import studio.lanvavex.version.MinecraftVersion

/** The server section of a plug-in's status report, from the version text the server gives. */
fun serverReport(versionText: String): String {
    val version = MinecraftVersion.parse(versionText)
    return DiagnosticReport.build {
        section("Server") {
            version.fold(
                onSuccess = {
                    entry("version", it)
                    entry("pre-release", it.isPreRelease)
                },
                onFailure = { entry("problem", it.describe()) },
            )
        }
    }.render()
}
