/*
 * Checks ids against the SD-plus-three-digit format and treats SD1xx ids as runtime checks. Each
 * id's docs link is the base address plus the id, lowercased, as a fragment.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * Load-time ids and where they live.
 *
 * Ids are `SD` followed by three digits; those starting with `SD1` are runtime checks.
 */
@SculkExperimental
object DoctorCatalogue {

  const val DOCS: String = "https://docs.toolkit.example/guides/doctor/"

    private val ID = Regex("SD[0-9]{3}")

    fun isValidId(id: String): Boolean = ID.matches(id)

    fun isRuntimeId(id: String): Boolean = isValidId(id) && id[2] == '1'

    fun docsUrl(id: String): String = DOCS + "#" + id.lowercase()
}
