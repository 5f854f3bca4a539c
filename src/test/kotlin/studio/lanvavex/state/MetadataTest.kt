/*
 * Exercises Metadata, which holds typed values per owner under MetaKeys, with expiry timed by a
 * ManualClock. The first test covers set, find, update and remove for one owner, and shows that an
 * update returning null deletes the entry. The second test shows entries vanishing at their ttl, a
 * per-call ttl overriding the key's own, and sweep dropping owners left with no entries.
 */
package studio.lanvavex.state

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import studio.lanvavex.time.ManualClock

class MetadataTest {
    private val clock = ManualClock()
    private val metadata = Metadata<String>(clock)
    private val title = MetaKey<String>("example.title")
    /**
     * Entries under kills expire 5 s after they are written, unless a call passes its own ttl.
     */
    private val kills = MetaKey<Int>("example.kills", ttl = 5.seconds)

    @Test
    fun `values are set, found, updated and removed per owner`() {
        metadata.set("alex", title, "Miner")
        assertEquals("Miner", metadata.find("alex", title))
        assertNull(metadata.find("sam", title))
        // update receives null for an absent entry, so (null ?: 1) + 1 = 2 is stored and returned.
        assertEquals(2, metadata.update("alex", kills) { (it ?: 1) + 1 })
        assertEquals("Miner", metadata.remove("alex", title))
        assertNull(metadata.find("alex", title))

        // A null from update removes the entry; title was already removed, so alex holds nothing
        // and the owner count falls to 0.
        metadata.update("alex", kills) { null }
        assertEquals(0, metadata.ownerCount)
    }

    @Test
    fun `entries expire at their ttl, and sweep drops owners left empty`() {
        metadata.set("alex", kills, 3)
        metadata.set("sam", kills, 1)
        metadata.set("sam", title, "Builder", ttl = 10.seconds)
        clock.advance(5.seconds)

        // At exactly 5 s the 5 s ttl has run out, so find returns null.
        assertNull(metadata.find("alex", kills))
        // sam's kills expired as well, so update sees null and stores (null ?: 0) + 1 = 1.
        assertEquals(1, metadata.update("sam", kills) { (it ?: 0) + 1 })
        clock.advance(5.seconds)
        // By 10 s both of sam's entries, the 10 s title and the kills written at 5 s, have
        // expired, so sweep removes sam entirely.
        metadata.sweep()
        assertEquals(0, metadata.ownerCount)
        // A zero ttl is refused both per call and on a key.
        assertThrows(IllegalArgumentException::class.java) { metadata.set("sam", title, "x", Duration.ZERO) }
        assertThrows(IllegalArgumentException::class.java) { MetaKey<Int>("example.bad", Duration.ZERO) }
    }
}
