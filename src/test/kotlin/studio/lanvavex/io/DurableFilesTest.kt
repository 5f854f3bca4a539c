/*
 * Tests DurableFiles.replace, which writes the new bytes to a hidden temporary file beside the
 * target, then moves that file over the target through a move step the test can replace. The old
 * contents stay readable until the move, and the target's POSIX permissions carry over. Missing
 * parent directories are created, and in every case tested the temporary file is gone afterwards.
 */
package studio.lanvavex.io

import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DurableFilesTest {
    @TempDir
    lateinit var dir: Path

    private val config get() = dir.resolve("config.yml")
    /**
     * The temporary name is the target's name with a leading dot and a .tmp suffix.
     */
    private val temporary get() = dir.resolve(".config.yml.tmp")

    @Test
    fun `the old contents stay whole until the new ones are moved in`() {
        config.writeText("old")
        // Setting POSIX permissions ties this test to a POSIX file system.
        Files.setPosixFilePermissions(config, PosixFilePermissions.fromString("rw-r-----"))

        DurableFiles.replace(config, "new".toByteArray()) { from, to ->
            assertEquals("old", to.readText())
            assertEquals("new", from.readText())
            DurableFiles.moveAtomically(from, to)
        }

        assertEquals("new", config.readText())
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(config)))
        assertFalse(temporary.exists())
        val nested = dir.resolve("a/b/c.yml")
        DurableFiles.replace(nested, "made".toByteArray())
        assertEquals("made", nested.readText())
    }

    @Test
    fun `a filesystem that cannot rename is written in place`() {
        config.writeText("old")
        // Both a move-not-supported refusal and a busy-device error make replace fall back to
        // writing the target directly.
        listOf(AtomicMoveNotSupportedException("a", "b", "no"), FileSystemException("a", "b", "Device or resource busy"))
            .forEach { refusal ->
                DurableFiles.replace(config, "new $refusal".toByteArray()) { _, _ -> throw refusal }
                assertEquals("new $refusal", config.readText())
                assertFalse(temporary.exists())
            }
    }

    @Test
    fun `another refusal propagates and leaves the old contents`() {
        config.writeText("old")
        assertThrows(AccessDeniedException::class.java) {
            // Any other move failure is rethrown, and the target keeps its old contents.
            DurableFiles.replace(config, "new".toByteArray()) { from, _ -> throw AccessDeniedException("$from", null, "busy") }
        }
        assertEquals("old", config.readText())
        assertFalse(temporary.exists())
    }
}
