/*
 * Validates that a Secret has at least MIN_BYTES of UTF-8, and derives per-domain bytes from it
 * with HMAC-SHA256. check reports a short secret as an InvalidInput result, while require throws
 * for the same condition; both measure length identically. derive applies no length check, so
 * callers needing the minimum run check or require first.
 */
package studio.lanvavex

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import studio.lanvavex.annotation.SculkStable

/**
 * Checks and derives from key material.
 * A secret here is a [Secret], never a raw [String].
 */
@SculkStable
object SecretPolicy
{
    /** The minimum raw secret length, in bytes. */
    const val MIN_BYTES: Int = 32

    /** The remediation line a failed check carries. */
    const val GENERATE_HINT: String =
        "Generate one with `openssl rand -hex 32` (64 characters) and keep it in configuration, never in source."

    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * @return `Success` when [secret] is at least [MIN_BYTES] of UTF-8, otherwise
     *   an `InvalidInput` naming [purpose].
     */
    fun check(secret: Secret, purpose: String): SculkResult<Secret>
    {
        // Length is counted in encoded bytes, not characters. For example, sixteen copies of "é",
        // two bytes each, measure 32 bytes and pass.
        val size = secret.reveal().toByteArray(Charsets.UTF_8).size
        return if (size >= MIN_BYTES) SculkResult.success(secret)
        else SculkFailure.InvalidInput(
            purpose,
            "a secret of at least $MIN_BYTES bytes",
            "$size bytes",
            GENERATE_HINT,
        )
    }

    /**
     * @return [secret] when it is long enough, otherwise throws an
     *   `IllegalArgumentException` naming [purpose].
     */
    fun require(secret: Secret, purpose: String): Secret
    {
        val size = secret.reveal().toByteArray(Charsets.UTF_8).size
        // This resolves to Kotlin's standard require, not this object's two-argument method,
        // because a Boolean and a lambda don't match Secret and String. On failure it throws
        // IllegalArgumentException with this message.
        require(size >= MIN_BYTES)
        {
            "The $purpose has $size bytes; it needs at least $MIN_BYTES. $GENERATE_HINT"
        }
        return secret
    }

    /**
     * Derives domain-separated material from [secret] via `HMAC-SHA256` keyed
     * with the secret bytes. Use distinct [domain] strings so a single secret
     * can back several purposes.
     */
    fun derive(secret: Secret, domain: String): ByteArray
    {
        // A new Mac is obtained on every call, so no instance is shared between concurrent
        // callers.
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(SecretKeySpec(secret.reveal().toByteArray(Charsets.UTF_8), HMAC_SHA256))
        // The result is the 32-byte HMAC-SHA256 tag over the UTF-8 domain bytes, and the same
        // secret and domain always give the same output.
        return mac.doFinal(domain.toByteArray(Charsets.UTF_8))
    }
}
