/*
 * Names a metadata slot and its default time-to-live, and T only types the values Metadata stores
 * under it. Equality is by instance, since equals is not overridden, so two keys with the same
 * name address different entries.
 */
package studio.lanvavex.state

import studio.lanvavex.annotation.SculkExperimental
import kotlin.time.Duration

/**
 * A typed, owner-independent piece of metadata.
 *
 * A key is the whole schema: what it is called and how long it lives.
 *
 * An absent [ttl] means the entry lives until removed, which is right for flags like "has used
 * their first ability". Give one otherwise.
 */
@SculkExperimental
public class MetaKey<T> public constructor(
    public val name: String,
    public val ttl: Duration? = null,
) {
    init {
        if (ttl != null) require(ttl.isPositive()) { "A metadata key's ttl must be positive, but was $ttl." }
    }

    override fun toString(): String = "MetaKey($name${if (ttl != null) ", ttl=$ttl" else ""})"
}
