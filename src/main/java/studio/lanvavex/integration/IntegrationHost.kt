package studio.lanvavex.integration

import studio.lanvavex.annotation.SculkInternal

/**
 * The host facts one ecosystem contribution can observe.
 */
@SculkInternal
internal interface IntegrationHost {
    /**
     * Reports whether a runtime currently carries a plugin as enabled.
     *
     * @param name plugin whose state is observed.
     * @return the current state, or `null`.
     */
    fun enabled(name: String): Boolean?

    /**
     * Reads the declared version of a plugin.
     *
     * @param name plugin whose version is observed.
     * @return the declared version, or `null`.
     */
    fun version(name: String): String?
}
