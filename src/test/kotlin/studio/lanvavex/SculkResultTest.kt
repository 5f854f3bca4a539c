/*
 * Tests SculkResult, a success-or-failure value whose failure side holds a SculkFailure. map and
 * flatMap run only on successes, and fold picks a branch. getOrThrow raises a
 * SculkFailureException that carries the failure, its describe text and the original cause.
 * catching turns what a block throws into an OperationFailed, except cancellation and Errors.
 */
package studio.lanvavex

import java.io.IOException
import java.util.concurrent.CancellationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SculkResultTest {
    @Test
    fun `a success flows through map, flatMap and fold`() {
        val result = SculkResult.success(20)
            .map { it + 1 }
            .flatMap { SculkResult.success(it * 2) }
        assertEquals(42, result.getOrThrow())
        assertEquals("ok 42", result.fold({ "ok $it" }, { "failed" }))
    }

    @Test
    fun `catching turns a throw into a failure that map and flatMap pass by`() {
        val cause = IOException("disk full")
        val result = SculkResult.catching<Int>("save the config") { throw cause }
            .map { error("map ran on a failure") }
            .flatMap<Int, Int> { error("flatMap ran on a failure") }

        val failure = result.failureOrNull() as SculkFailure.OperationFailed
        // The operation name and the cause's message build the text: "save the config" and "disk
        // full" give "Could not save the config: disk full."
        assertEquals("Could not save the config: disk full.", failure.message)
        assertSame(cause, failure.cause)
        val thrown = assertThrows(SculkFailureException::class.java) { result.getOrThrow() }
        assertSame(failure, thrown.failure)
        assertEquals(failure.describe(), thrown.message)
        assertSame(cause, thrown.cause)
    }

    @Test
    fun `catching rethrows cancellation and errors, and keeps an interrupt`() {
        assertThrows(CancellationException::class.java) {
            SculkResult.catching("wait") { throw CancellationException("stop") }
        }
        assertThrows(StackOverflowError::class.java) {
            SculkResult.catching("recurse") { throw StackOverflowError() }
        }

        // An InterruptedException becomes a failure, but the interrupt flag is set again.
        // Thread.interrupted reads and clears the flag, so it does not leak into later tests.
        val result = SculkResult.catching("sleep") { throw InterruptedException() }
        assertTrue(Thread.interrupted())
        assertTrue(result.isFailure)
        assertFalse(result.isSuccess)
    }
}
