/*
 * Checks SecretPolicy's minimum length for a Secret, the redaction of the secret in every text it
 * produces, and derive, an HMAC-SHA256 keyed by the secret over a label. check returns a
 * SculkResult, while require returns the secret or throws IllegalArgumentException.
 */
package studio.lanvavex

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SecretPolicyTest {
    /**
     * Thirty-two ASCII characters, so thirty-two UTF-8 bytes, which passes.
     */
    private val key = Secret("0123456789abcdef0123456789abcdef")

    @Test
    fun `a long secret passes check and require`() {
        assertEquals(key, SecretPolicy.check(key, "webhook secret").getOrThrow())
        assertEquals(key, SecretPolicy.require(key, "webhook secret"))
    }

    @Test
    fun `length counts UTF-8 bytes, and a short secret fails without showing itself`() {
        // Each é takes two bytes in UTF-8, so fifteen give 30 bytes and fail while sixteen give 32
        // and pass. The failure reports the byte count, never the secret text.
        val short = Secret("é".repeat(15))
        val failure = SecretPolicy.check(short, "webhook secret").failureOrNull() as SculkFailure.InvalidInput

        assertEquals("30 bytes", failure.received)
        assertEquals(SecretPolicy.GENERATE_HINT, failure.hint)
        assertFalse(failure.toString().contains(short.reveal()))
        val thrown = assertThrows(IllegalArgumentException::class.java) {
            SecretPolicy.require(short, "webhook secret")
        }
        assertFalse(thrown.message!!.contains(short.reveal()))
        assertEquals("<redacted>", "$short")
        assertTrue(SecretPolicy.check(Secret("é".repeat(16)), "webhook secret").isSuccess)
    }

    @Test
    fun `derive is HMAC-SHA256 keyed with the secret`() {
        assertArrayEquals(SecretPolicy.derive(key, "tokens"), SecretPolicy.derive(key, "tokens"))
        assertFalse(SecretPolicy.derive(key, "tokens").contentEquals(SecretPolicy.derive(key, "sessions")))
        // RFC 4231, test case 2.
        val tag = SecretPolicy.derive(Secret("Jefe"), "what do ya want for nothing?")
        // The tag is compared as lower-case hex, which fixes that derive uses the secret as the
        // key and the label as the message.
        assertEquals(
            "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            tag.joinToString("") { "%02x".format(it) },
        )
    }
}
