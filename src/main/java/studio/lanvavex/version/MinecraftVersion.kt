/*
 * Models a Minecraft version as major, minor and patch numbers plus an optional pre-release
 * segment, built from components by of or from text by parse. parse matches the trimmed text
 * against a regex, converts the captured groups into numbers and a PreRelease, and returns either
 * a success or an InvalidInput failure in a SculkResult. Ordering compares the three numbers first
 * and the pre-release only on a tie. Equality is defined through that ordering, and toString drops
 * a zero patch.
 */
package studio.lanvavex.version

import studio.lanvavex.SculkFailure
import studio.lanvavex.SculkResult
import studio.lanvavex.annotation.SculkStable

/**
 * A Minecraft version such as `26.3`, `1.21.4`, `26.3-rc-1` or `26.3-pre-2`.
 *
 * [compareTo] is total: a [release] orders after every pre-release of the same number, and two
 * different pre-releases of one number order by stage then number. That makes [MinecraftVersion]
 * usable as a sorted key.
 *
 * @property major The first number, such as `26` in `26.3`.
 * @property minor The second number, such as `3` in `26.3`.
 * @property patch The third number; `0` when unspecified.
 * @property preRelease The pre-release segment, or `null` for a release.
 */
@SculkStable
public class MinecraftVersion private constructor(
    public val major: Int,
    public val minor: Int,
    public val patch: Int,
    public val preRelease: PreRelease?,
) : Comparable<MinecraftVersion> {

    /** Whether this version is a pre-release such as `26.3-rc-1`. */
    public val isPreRelease: Boolean get() = preRelease != null

    /** The release form of this version, with [preRelease] dropped. */
    public fun release(): MinecraftVersion =
        if (preRelease == null) this else MinecraftVersion(major, minor, patch, null)

    /**
     * The pre-release segment of a [MinecraftVersion].
     *
     * @property kind Whether this is a `pre` or a `rc` build.
     * @property number The build number, starting at `1`.
     */
    @SculkStable
    public data class PreRelease(
        public val kind: Kind,
        public val number: Int,
    ) : Comparable<PreRelease> {

        init {
            require(number >= 1) { "A pre-release number starts at 1, but was $number." }
        }

        // Kind compares by enum order, so PRE sorts before RC before the number is consulted:
        // pre-2 sorts before rc-1.
        override fun compareTo(other: PreRelease): Int =
            compareValuesBy(this, other, PreRelease::kind, PreRelease::number)

        // For example, RC with number 1 gives rc-1, which the outer toString appends after a dash.
        override fun toString(): String = "${kind.token}-$number"

        /** The pre-release kind; `pre` precedes `rc` within a version number. */
        @SculkStable
        public enum class Kind(internal val token: String) {
            /** A pre-release: `26.3-pre-1`. */
            PRE("pre"),

            /** A release candidate: `26.3-rc-1`. */
            RC("rc"),
        }
    }

    /**
     * Orders versions by numeric components; a [release] outranks every pre-release of the same
     * number, and two different pre-releases of one number order by stage then number.
     */
    override fun compareTo(other: MinecraftVersion): Int {
        val numeric = compareValuesBy(
            this, other,
            MinecraftVersion::major, MinecraftVersion::minor, MinecraftVersion::patch,
        )
        // Any difference in major, minor or patch decides the order by itself: 1.21.4 sorts before
        // 26.3-pre-1 because of the major number alone.
        if (numeric != 0) return numeric
        val mine = preRelease
        val theirs = other.preRelease
        return when {
            mine == null && theirs == null -> 0
            // A missing segment ranks above any pre-release, so 26.3 sorts after 26.3-rc-1.
            mine == null -> 1
            theirs == null -> -1
            else -> mine.compareTo(theirs)
        }
    }

    /**
     * Basing equality on compareTo keeps equals consistent with the ordering, which sorted
     * collections rely on.
     */
    override fun equals(other: Any?): Boolean = other is MinecraftVersion && compareTo(other) == 0

    /**
     * Uses the same fields that compareTo checks, so versions that compare equal also hash equal.
     */
    override fun hashCode(): Int = ((major * 31 + minor) * 31 + patch) * 31 + (preRelease?.hashCode() ?: 0)

    override fun toString(): String = buildString {
        append(major).append('.').append(minor)
        // A zero patch is omitted, so of(26, 3) prints 26.3 and parse reads that text back to an
        // equal version.
        if (patch != 0) append('.').append(patch)
        if (preRelease != null) append('-').append(preRelease)
    }

    /** Factories for [MinecraftVersion]. */
    @SculkStable
    public companion object {

        /**
         * Creates a version from its components.
         *
         * @param major The first number, such as `26` in `26.3`.
         * @param minor The second number, such as `3` in `26.3`.
         * @param patch The third number; `0` when unspecified.
         * @param preRelease The pre-release segment, or `null` for a release.
         * @return The version.
         * @throws IllegalArgumentException If any number is negative.
         */
        public fun of(
            major: Int,
            minor: Int,
            patch: Int = 0,
            preRelease: PreRelease? = null,
        ): MinecraftVersion {
            // The pre-release is not checked here because PreRelease's own init already requires a
            // number of at least 1.
            require(major >= 0 && minor >= 0 && patch >= 0) {
                "Version components cannot be negative: $major.$minor.$patch."
            }
            return MinecraftVersion(major, minor, patch, preRelease)
        }

        /**
         * Parses a version such as `26.3` or `26.3-rc-1`; an omitted patch is `0`.
         *
         * @param text The version text.
         * @return The parsed version, or a failure when [text] is not a version.
         */
        public fun parse(text: String): SculkResult<MinecraftVersion> {
            // The whole trimmed text must match, so surrounding whitespace is ignored but any
            // other extra characters fail.
            val match = PATTERN.matchEntire(text.trim()) ?: return parseInvalid(text)
            // Optional groups that did not match destructure as empty strings, so patch, kind and
            // number are "" when absent.
            val (major, minor, patch, kind, number) = match.destructured
            val preRelease = kind.ifEmpty { null }?.let {
                // The number group is required whenever kind matched and has at most four digits,
                // so toInt cannot fail. The optional dash means 26.3-rc1 is accepted too.
                val preNumber = number.toInt()
                // Text like 26.3-rc-0 matches the pattern, so it is rejected here and returned as
                // a failure instead of letting PreRelease's require throw.
                if (preNumber < 1) {
                    return parseInvalid(text)
                }

                // The regex only admits pre or rc, so first always finds a matching Kind.
                PreRelease(PreRelease.Kind.entries.first { entry -> entry.token == it }, preNumber)
            }
            // An absent patch becomes 0, so 26.3 parses to patch 0. Each group has at most four
            // digits, so every toInt fits in an Int.
            return SculkResult.success(
                MinecraftVersion(major.toInt(), minor.toInt(), patch.ifEmpty { "0" }.toInt(), preRelease),
            )
        }

        /** The invalid-input failure for an unparsable version. */
        private fun parseInvalid(text: String): SculkFailure.InvalidInput = SculkFailure.InvalidInput(
            "Minecraft version",
            "a release such as 1.21.4, 26.3 or 26.3-rc-1",
            "'$text'",
        )

        /** A version is two or three dot-separated numbers, optionally followed by `-pre-N`/`-rc-N`. */
        private val PATTERN = Regex("""(\d{1,4})\.(\d{1,4})(?:\.(\d{1,4}))?(?:-(pre|rc)-?(\d{1,4}))?""")
    }
}
