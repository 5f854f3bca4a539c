/*
 * Checks that CborBounds.fits accepts a byte array only when its CBOR items are complete, well
 * formed and nested no deeper than CborBounds.MAX_DEPTH. Each test builds its input with the bytes
 * helper and asserts true or false, so the tests share no state.
 */
package studio.lanvavex

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CborBoundsTest {
    /**
     * Keeps the low eight bits of each Int, so header values above 127 such as 0xA2 can be written
     * without signed-byte casts.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `a small map fits`() {
        // {"a": 1, "b": [2, 3]}
        assertTrue(CborBounds.fits(bytes(0xA2, 0x61, 0x61, 0x01, 0x61, 0x62, 0x82, 0x02, 0x03)))
    }

    @Test
    fun `truncated items and counts past the bytes do not fit`() {
        // Each input stops before its header is satisfied: a map announces two pairs but holds
        // one, a length runs past the end, an argument is cut short, or an array count exceeds
        // what follows.
        assertFalse(CborBounds.fits(bytes(0xA2, 0x61, 0x61, 0x01)))
        assertFalse(CborBounds.fits(bytes(0x59, 0x01, 0x00, 0x00)))
        assertFalse(CborBounds.fits(bytes(0x19, 0x01)))
        assertFalse(CborBounds.fits(bytes(0x85, 0x01)))
    }

    @Test
    fun `indefinite units must close, and breaks and reserved arguments are refused`() {
        assertTrue(CborBounds.fits(bytes(0x9F, 0x01, 0xFF)))
        assertFalse(CborBounds.fits(bytes(0x9F, 0x01)))
        assertFalse(CborBounds.fits(bytes(0xFF)))
        assertFalse(CborBounds.fits(bytes(0x1F)))
        assertFalse(CborBounds.fits(bytes(0x1C)))
    }

    @Test
    fun `nesting stops at the maximum depth`() {
        // MAX_DEPTH one-element array headers around a single zero is the deepest input accepted,
        // and one more header takes it past the limit.
        val deepest = ByteArray(CborBounds.MAX_DEPTH) { 0x81.toByte() } + 0x00
        assertTrue(CborBounds.fits(deepest))
        assertFalse(CborBounds.fits(byteArrayOf(0x81.toByte()) + deepest))
    }
}
