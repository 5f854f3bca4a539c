/*
 * Wraps a secret string in an inline value class. Its toString always yields the REDACTED
 * constant, and reveal is the only accessor for the raw text.
 */
package studio.lanvavex

import studio.lanvavex.annotation.SculkStable

/**
 * A secret - a key, a webhook secret, a credential - held so that it cannot
 * leak by accident.
 *
 * A [Secret] redacts in [toString], which is exactly what string interpolation
 * calls - so the value is redacted wherever it is merely *shown*: logging,
 * exception messages, debuggers and test failure output. It cannot cover
 * [reveal], because a secret has to be usable; that one call is where you opt
 * back in, deliberately so.
 *
 * ## `@JvmInline`
 *
 * The wrapper is mostly a compile-time artifact: where the type is known, the
 * value is passed around as the underlying String with no extra allocation.
 * It is not a defence against code that reads the raw String reflectively.
 *
 * ## Reading it
 *
 * The value is private; [reveal] is the only way to read it, so call sites show
 * that a secret is being *used*.
 */
@JvmInline
@SculkStable
value class Secret(
    private val value: String,
)
{

    /** The raw secret value. */
    fun reveal(): String = value

    /** Whether the secret is empty - a misconfiguration worth failing fast on. */
    fun isEmpty(): Boolean = value.isEmpty()

    /**
     * String templates and logging call this, so they print the constant. The generated equals and
     * hashCode still compare the wrapped string, so two Secrets holding the same text are equal.
     */
    override fun toString(): String = REDACTED

    /**
     * Because REDACTED is const, it is a compile-time constant that is inlined at each Kotlin use
     * site.
     */
    @SculkStable
    companion object
    {
        /** The text a [Secret] renders as wherever it is merely *shown*. */
        const val REDACTED: String = "<redacted>"
    }
}
