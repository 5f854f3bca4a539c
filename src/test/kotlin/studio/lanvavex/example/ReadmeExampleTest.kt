/*
 * Runs serverReport on two version texts. 26.3-rc1 comes back normalized as 26.3-rc-1 and marked
 * pre-release, while v26 yields a problem entry holding the failure's describe text.
 */
package studio.lanvavex.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReadmeExampleTest {
    @Test
    fun `the README example reports a version or the reason it is not one`() {
        assertEquals("Server\n  version      26.3-rc-1\n  pre-release  true\n", serverReport("26.3-rc1"))
        assertEquals(
            "Server\n  problem  Minecraft version: expected a release such as 1.21.4, 26.3 or 26.3-rc-1, found 'v26'.\n",
            serverReport("v26"),
        )
    }
}
