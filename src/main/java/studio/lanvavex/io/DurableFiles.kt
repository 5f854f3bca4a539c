/*
 * Replaces a file's contents by writing a hidden ".name.tmp" sibling through writeDurably, setting
 * its POSIX mode, then publishing it with a move function, by default one atomic overwriting
 * rename. If the move is refused with an error that cannotRename recognises, the bytes are written
 * straight into the target instead, so that path gets no all-or-nothing swap. permissionsOf
 * supplies the default mode before anything is written. The finally step removes the temp file
 * whether the replacement succeeds or fails.
 */
package studio.lanvavex.io

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.name
import studio.lanvavex.annotation.SculkInternal

/**
 * Crash-safe file replacement: a temp sibling is written and forced to disk, given the
 * requested POSIX mode, then moved over the target. Where the filesystem cannot rename,
 * the bytes are written in place instead.
 */
@SculkInternal
object DurableFiles {
    /**
     * Replace [path] with [bytes] through a temp sibling and [move]. [permissions] defaults to
     * the current mode of [path] and is only applied on POSIX filesystems.
     */
    fun replace(
        path: Path,
        bytes: ByteArray,
        permissions: Set<PosixFilePermission>? = permissionsOf(path),
        move: (Path, Path) -> Unit = ::moveAtomically,
    ) {
        // Missing parent directories are created first; a path with no parent skips this step.
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // For example, /data/config.yml gets the temp file /data/.config.yml.tmp in the same
        // directory.
        val temporary = path.resolveSibling(".${path.name}.tmp")
        // Null when no mode is known, as for a new file, or when the filesystem lacks the posix
        // view. The temp file then gets the default mode from writeDurably.
        val posix = permissions?.takeIf { "posix" in path.fileSystem.supportedFileAttributeViews() }
        try {
            // On POSIX the temp file starts owner-only until the final mode is set.
            if (posix != null) {
                // A stale temp file from an earlier run is removed because createFile fails on an
                // existing file.
                Files.deleteIfExists(temporary)
                Files.createFile(temporary, PosixFilePermissions.asFileAttribute(OWNER_ONLY))
            }
            writeDurably(temporary, bytes)
            // The final mode is set only after the bytes are forced and before the file is
            // published.
            if (posix != null) Files.setPosixFilePermissions(temporary, posix)
            try {
                move(temporary, path)
            } catch (refused: FileSystemException) {
                // Other filesystem errors propagate after the finally step deletes the temp file.
                if (!cannotRename(refused)) throw refused
                // The filesystem cannot rename: write the target in place.
                writeDurably(path, bytes)
            }
        } finally {
            // After a successful move the temp file is gone, so this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * The current POSIX mode, or null on a non-posix filesystem or when the file does not exist.
     */
    fun permissionsOf(path: Path): Set<PosixFilePermission>? = try {
        // As the default argument of replace, this is read before any write happens.
        Files.getPosixFilePermissions(path)
    } catch (_: UnsupportedOperationException) {
        null
    } catch (_: NoSuchFileException) {
        null
    }

    /**
     * Read and write for the owner only.
     */
    val OWNER_ONLY = setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)

    /** The default publish: one atomic rename that also overwrites. */
    fun moveAtomically(from: Path, to: Path) {
        // When atomic moves are unsupported, this throws AtomicMoveNotSupportedException, which
        // cannotRename accepts.
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * True when the filesystem cannot rename this way: an AtomicMoveNotSupportedException, or a
     * plain FileSystemException whose reason mentions "busy".
     */
    private fun cannotRename(error: FileSystemException): Boolean {
        if (error is AtomicMoveNotSupportedException) return true
        // Exact class match excludes subclasses such as AccessDeniedException. A reason such as
        // "Device or resource busy" qualifies.
        return error::class.java == FileSystemException::class.java &&
            error.reason?.contains("busy", ignoreCase = true) == true
    }

    /** Writes the whole image to [path], truncating it first, and forces it to disk. */
    private fun writeDurably(path: Path, bytes: ByteArray) {
        FileChannel.open(
            path,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // A single write may consume only part of the buffer, so the loop runs until it is
            // drained.
            while (buffer.hasRemaining()) channel.write(buffer)
            // true also forces file metadata, not only content.
            channel.force(true)
        }
    }
}
