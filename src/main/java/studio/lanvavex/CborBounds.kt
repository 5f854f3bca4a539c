/*
 * Walks CBOR item headers without decoding any values, and keeps for each nesting level a count of
 * the items it still owes. Definite strings are skipped by their length, while arrays, maps, tags
 * and indefinite units push a new level. The check fails on truncation, on nesting that is too
 * deep, on a misplaced break, or on argument values 28 to 30.
 */
package studio.lanvavex

import studio.lanvavex.annotation.SculkInternal

/**
 * Cheap structural checks over CBOR bytes.
 *
 * These checks don't decode anything, they only read lengths and counts and step
 * over items.
 */
@SculkInternal
object CborBounds {
    const val MAX_DEPTH = 64

    /**
     * Whether every indefinite-length unit in [bytes] closes, and none opens deeper than
     * [MAX_DEPTH] or outruns the bytes backing it.
     */
    fun fits(bytes: ByteArray): Boolean {

        // needed[d] holds the items level d still owes, or INDEFINITE. For 0x82 0x01 0x02, the
        // array sets needed[1] = 2, both integers drain it, and then both levels pop to depth -1.
        val needed = LongArray(MAX_DEPTH + 1)
        needed[0] = 1
        var depth = 0
        var cursor = 0
        while (depth >= 0) {
            if (needed[depth] == 0L) {
                depth--
                continue
            }
            if (cursor >= bytes.size) return false
            val byte = bytes[cursor++].toInt() and 0xFF
            when (byte) {
                // A break at a counted level fails, and that includes the top level.
                BREAK -> if (needed[depth] == INDEFINITE) depth-- else return false
                else -> {
                    if (needed[depth] != INDEFINITE) needed[depth]--
                    val major = byte ushr 5
                    val argument = byte and 0x1F
                    // Bytes after the initial byte that hold the argument; indefinite lengths use none.
                    val start = when (argument) {
                        in 0..23 -> 0
                        24 -> 1
                        25 -> 2
                        26 -> 4
                        27 -> 8
                        // Indefinite form is allowed only for byte strings, text strings, arrays
                        // and maps.
                        31 -> if (major in 2..5) -1 else return false
                        else -> return false
                    }
                    // With fewer input bytes left it has to be truncated.
                    if (bytes.size - cursor < maxOf(start, 0)) return false
                    var length = if (argument < 24) argument.toLong() else 0L
                    repeat(if (start > 0) start else 0) {
                        // The argument is read big-endian, so 0x59 0x01 0x00 gives 256. An
                        // eight-byte value with its top bit set turns negative and fails the range
                        // checks.
                        length = (length shl 8) or (bytes[cursor++].toLong() and 0xFF)
                    }
                    val available = (bytes.size - cursor).toLong()
                    val opens = when {
                        argument == 31 -> INDEFINITE
                        major == 2 || major == 3 ->
                            if (length in 0..available) {
                                cursor += length.toInt()
                                0L
                            } else return false
                        // Each item takes at least one byte, so a count larger than the bytes left
                        // fails early. Maps owe two items per pair, which is why their bound is
                        // halved.
                        major == 4 ->
                            if (length in 0..available) length else return false
                        major == 5 ->
                            if (length in 0..available / 2) length * 2 else return false
                        major == 6 -> 1L
                        else -> 0L
                    }
                    if (opens != 0L) {
                        // needed has MAX_DEPTH + 1 slots, so opening a unit at depth MAX_DEPTH
                        // fails instead of writing past the array.
                        if (depth == MAX_DEPTH) return false
                        needed[++depth] = opens
                    }
                }
            }
        }
        return true
    }

    // A unit that has not closed yet, however deeply it is nested.
    private const val INDEFINITE = -1L

    // The byte that closes the innermost open unit.
    private const val BREAK = 0xFF
}
