/*
 * Checks MinecraftVersion.parse, whose result is read through getOrThrow or failureOrNull. The
 * tests cover trimming, a missing patch read as 0, and rc or pre suffixes with or without a
 * hyphen. They also check that toString writes a normal form, that pre-releases sort before their
 * release, that release() strips the suffix, and that malformed text fails as InvalidInput.
 */
package studio.lanvavex.version

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import studio.lanvavex.SculkFailure
import studio.lanvavex.failureOrNull
import studio.lanvavex.getOrThrow
import studio.lanvavex.version.MinecraftVersion.PreRelease

class MinecraftVersionTest {
    private fun parse(text: String) = MinecraftVersion.parse(text).getOrThrow()

    @Test
    fun `releases and pre-releases parse into their parts`() {
        assertEquals(MinecraftVersion.of(1, 21, 4), parse(" 1.21.4 "))
        // "rc1" without a hyphen parses the same as "rc-1", and the missing patch becomes 0.
        assertEquals(MinecraftVersion.of(26, 3, 0, PreRelease(PreRelease.Kind.RC, 1)), parse("26.3-rc1"))
        assertEquals("26.3-pre-2", parse("26.3-pre-2").toString())
        // A zero patch is left out when the version is written back.
        assertEquals("26.3", parse("26.3.0").toString())
    }

    @Test
    fun `a pre-release orders before its release, by stage then number`() {
        val texts = listOf("1.21.4", "26.2.1", "26.3-pre-2", "26.3-pre-10", "26.3-rc-1", "26.3")
        // Sorting must give the listed order; pre-2 comes before pre-10, so stage numbers compare
        // as numbers, not as text.
        assertEquals(texts, texts.shuffled().map(::parse).sorted().map { it.toString() })
        assertEquals(parse("26.3"), parse("26.3-rc-1").release())
        // 26.3 and 26.3.0 are equal values, so their hashes must match too.
        assertEquals(parse("26.3").hashCode(), parse("26.3.0").hashCode())
    }

    @Test
    fun `text that is not a version is invalid input`() {
        // Refused: a lone major, rc number 0, an unknown stage, a leading letter, four parts, and
        // a major of 12345.
        listOf("26", "26.3-rc-0", "26.3-beta-1", "v26.3", "26.3.1.2", "12345.1").forEach { text ->
            val failure = MinecraftVersion.parse(text).failureOrNull()
            assertTrue(failure is SculkFailure.InvalidInput, text)
            // received holds the input text wrapped in single quotes.
            assertEquals("'$text'", (failure as SculkFailure.InvalidInput).received)
        }
    }
}
