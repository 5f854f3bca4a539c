/*
 * Pins the exact text of each SculkFailure kind. Every kind has a message and a hint, and describe
 * joins them. toString wraps describe in the kind's name. The second test covers how
 * IncompatibleIntegration renders a missing version and a cause with or without a message.
 */
package studio.lanvavex

import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SculkFailureTest {
    @Test
    fun `each kind builds its message, hint, describe and toString`() {
        val timeout = SculkFailure.Timeout("save", 5.seconds)
        // describe here adds nothing after the message, and the duration prints in Kotlin's
        // Duration form, 5s.
        assertEquals("save did not complete within 5s.", timeout.describe())
        assertEquals("Timeout(save did not complete within 5s.)", timeout.toString())

        val missing = SculkFailure.MissingIntegration("Vault")
        assertEquals(
            "Vault is not installed or not enabled. Install and enable Vault, then restart the server.",
            missing.describe(),
        )
        assertEquals(
            "Async chunks is not available on this server: the API is missing.",
            SculkFailure.UnsupportedCapability("Async chunks", "the API is missing").message,
        )
        assertEquals(
            "spawn.radius: expected a whole number, found \"ten\".",
            SculkFailure.InvalidInput("spawn.radius", "a whole number", "\"ten\"").message,
        )
        // With no cause message, the cause is named by its simple class name.
        assertEquals("Could not save: IOException.", SculkFailure.OperationFailed("save", IOException()).message)
        val closed = SculkFailure.Closed("Database")
        assertEquals("Database is closed. ${closed.hint}", closed.describe())
    }

    @Test
    fun `an incompatible integration names an unknown version and the cause`() {
        // A null version is written as (version unknown), and the cause appears as its class name
        // followed by its message when it has one.
        val failure = SculkFailure.IncompatibleIntegration("X", null, NoSuchMethodError("pay"))
        assertEquals(
            "X (version unknown) is not compatible with this build of Sculk: NoSuchMethodError: pay.",
            failure.message,
        )
        assertEquals(
            "X 1.7 is not compatible with this build of Sculk: LinkageError.",
            SculkFailure.IncompatibleIntegration("X", "1.7", LinkageError()).message,
        )
    }
}
