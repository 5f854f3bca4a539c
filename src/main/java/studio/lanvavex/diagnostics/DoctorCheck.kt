/*
 * A check reads facts of type F and returns findings; by default its docs link is derived from its
 * id.
 */
package studio.lanvavex.diagnostics

import studio.lanvavex.annotation.SculkExperimental

/**
 * One check.
 *
 * @param F the facts the check reads.
 */
@SculkExperimental
interface DoctorCheck<in F> {

    val id: String

    val name: String

    val summary: String

    /** This check's chapter on the docs site. */
    val docsUrl: String
        get() = DoctorCatalogue.docsUrl(id)

    fun run(facts: F): List<Finding>
}
