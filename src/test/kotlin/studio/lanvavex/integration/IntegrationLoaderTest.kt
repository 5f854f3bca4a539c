/*
 * Exercises IntegrationLoader.load against the test Economy integration. A load first probes for a
 * class by name, then looks for the adapter by simple name in the anchor class's package. It
 * constructs the adapter with typed arguments and returns it as a proxy of the requested
 * interface. Each failed stage comes back as a SculkFailure. After a linkage error, every proxy
 * from that load fails with the same IncompatibleIntegration, which reaches the onBroken reporter
 * once.
 */
package studio.lanvavex.integration

import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.FailureReporter
import studio.lanvavex.SculkFailure
import studio.lanvavex.SculkFailureException
import studio.lanvavex.SculkResult
import studio.lanvavex.failureOrNull
import studio.lanvavex.getOrThrow

class IntegrationLoaderTest {
    /**
     * Collects what onBroken reports, so tests can assert that a broken integration is reported
     * exactly once.
     */
    private val reports = mutableListOf<SculkFailure>()

    /**
     * behaviour is passed to the constructor whose parameter type is parameter, so a mismatched
     * type leaves no matching constructor.
     */
    private fun load(
        behaviour: String,
        probe: String = EconomyApi::class.java.name,
        adapter: String = "EconomyAdapter",
        host: IntegrationHost? = null,
        parameter: Class<*> = String::class.java,
    ): SculkResult<Economy> = IntegrationLoader.load(
        "Vault",
        probe,
        IntegrationLoaderTest::class.java,
        adapter,
        Economy::class.java,
        host = host,
        arguments = listOf(parameter to behaviour),
        onBroken = FailureReporter { reports += it },
    )

    /**
     * The answer to enabled decides whether the plug-in counts as ready, and the version ends up
     * in incompatibility failures.
     */
    private fun host(enabled: Boolean) = object : IntegrationHost {
        override fun enabled(name: String): Boolean = enabled

        override fun version(name: String): String = "1.7.3"
    }

    @Test
    fun `a present integration loads as a guarded proxy`() {
        val economy = load("working").getOrThrow()
        val account = economy.account("Alex").getOrThrow()

        assertEquals(12.5, economy.balance("Alex"))
        // The Account inside a returned SculkResult is proxied too, so it is guarded like the
        // economy.
        assertTrue(Proxy.isProxyClass(economy.javaClass) && Proxy.isProxyClass(account.javaClass))
        assertEquals("Alex", account.owner())
        assertEquals("Vault adapter", economy.toString())
        // An ordinary exception from the adapter passes through unchanged and does not break the
        // integration, as the next call shows.
        assertThrows(IllegalArgumentException::class.java) { economy.balance("") }
        assertEquals(12.5, economy.balance("Alex"))
        assertTrue(reports.isEmpty())
    }

    @Test
    fun `each failed stage of a load is returned as its failure`() {
        val missing = load("working", probe = "com.example.economy.Api").failureOrNull()
        assertEquals("Install and enable Vault, then restart the server.", (missing as SculkFailure.MissingIntegration).hint)

        val noAdapter = load("working", adapter = "VaultAdapter").failureOrNull() as SculkFailure.OperationFailed
        assertTrue(noAdapter.hint!!.startsWith("studio.lanvavex.integration.VaultAdapter is missing from the plugin jar"))
        val noConstructor = load("working", parameter = CharSequence::class.java).failureOrNull() as SculkFailure.OperationFailed
        assertTrue(noConstructor.cause is NoSuchMethodException)

        // Both a check failure in the adapter's constructor and a host reporting the plug-in
        // disabled read as not ready, while a require failure counts as incompatible.
        listOf(load("not ready"), load("working", host = host(enabled = false))).forEach {
            assertEquals(IntegrationLoader.NOT_READY_HINT, (it as SculkFailure.MissingIntegration).hint)
        }
        val faulty = load("faulty").failureOrNull() as SculkFailure.IncompatibleIntegration
        assertTrue(faulty.cause is IllegalArgumentException)
    }

    @Test
    fun `a linkage error breaks every proxy of the integration and is reported once`() {
        val economy = load("broken", host = host(enabled = true)).getOrThrow()
        val account = economy.account("Alex").getOrThrow()

        val failure = assertThrows(SculkFailureException::class.java) { economy.balance("Alex") }.failure
        failure as SculkFailure.IncompatibleIntegration
        assertEquals("1.7.3", failure.found)
        assertTrue(failure.cause is NoSuchMethodError)
        assertSame(failure, assertThrows(SculkFailureException::class.java) { economy.balance("Alex") }.failure)
        // A method that returns SculkResult gets the failure itself back instead of a throw.
        assertSame(failure, economy.account("Alex"))
        assertSame(failure, assertThrows(SculkFailureException::class.java) { account.owner() }.failure)
        assertEquals(listOf(failure), reports)
    }

    @Test
    fun `a suspended call resumed with a linkage error returns the failure`() {
        val economy = load("working").getOrThrow()
        var outcome: Result<SculkResult<Account>>? = null
        // Starts the suspend call with no coroutine library. It suspends inside refresh, and
        // resuming the stored continuation with a linkage error makes the proxy hand back the
        // failure as the result.
        suspend { economy.refresh("Alex") }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        EconomyAdapter.waiting!!.resumeWithException(NoSuchMethodError("refresh"))

        val failure = outcome!!.getOrThrow()
        assertTrue(failure is SculkFailure.IncompatibleIntegration)
        assertEquals(listOf(failure), reports)
        assertThrows(SculkFailureException::class.java) { economy.balance("Alex") }
    }
}
