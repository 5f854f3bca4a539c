/*
 * Holds one service object per exact KClass key in a concurrent map. register writes with
 * putIfAbsent and fails on a duplicate, find reads the value and casts it through the key's Java
 * class, require turns a missing result into a failure, and has and types inspect the keys. A
 * service registered under an interface is found only by that interface's key, not by its
 * implementing class.
 */
package studio.lanvavex.service

import studio.lanvavex.annotation.SculkStable
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * A type-keyed map of singleton services, where components expose capabilities through [KClass]
 * keys rather than concrete classes.
 *
 * Registration rejects a second service of the same type rather than silently replacing the
 * first. Use [find] when the service is genuinely optional and [require] when its absence is a bug.
 *
 * The registry is thread-safe, so services may be registered from several threads at once.
 */
@SculkStable
public class ServiceRegistry {
    /**
     * Values are stored as Any; register's signature ties each value to its key's type, which is
     * what lets find cast it back.
     */
    private val services = ConcurrentHashMap<KClass<*>, Any>()

    /**
     * Registers [service] under [type], returning it.
     *
     * @throws IllegalStateException if a service of that [type] is already registered.
     */
    public fun <T : Any> register(type: KClass<T>, service: T): T {
        // putIfAbsent rather than check-then-put: two threads registering the same type race, and
        // the loser must get the explicit failure rather than silently overwriting the winner.
        val previous = services.putIfAbsent(type, service)
        // A non-null previous means the key was already taken, and the map still holds that
        // earlier service, because putIfAbsent did not replace it.
        check(previous == null) {
            "A ${type.simpleName} is already registered."
        }
        return service
    }

    /** The service registered under [type], or `null` if none is. */
    public fun <T : Any> find(type: KClass<T>): T? = type.java.cast(services[type])

    /** The service registered under [type].
     * @throws IllegalStateException if none is. */
    public fun <T : Any> require(type: KClass<T>): T =
        checkNotNull(find(type)) { "No ${type.simpleName} is registered." }

    /** Whether a service of [type] is registered. */
    public fun has(type: KClass<*>): Boolean = services.containsKey(type)

    /** The registered service types. A snapshot copy that does not reflect later registrations. */
    public val types: Set<KClass<*>> get() = services.keys.toSet()
}
