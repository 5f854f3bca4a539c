/*
 * Closes a sequence of resources in iteration order and, if any close fails, rethrows those
 * failures as one combined exception.
 */
package studio.lanvavex

/**
 * Closes every handle in the given order, even if earlier ones fail.
 *
 * A throw from one close must not strand the rest. If more than one close
 * throws, the first error is thrown with the rest attached as suppressed
 * exceptions - nothing is lost.
 */
fun closeAll(resources: Iterable<AutoCloseable>)
{
    val failures = mutableListOf<Throwable>()
    for (resource in resources)
    {
        try
        {
            resource.close()
        }
        catch (error: Throwable)
        {
            failures += error
        }
    }
    // With no failures this returns normally; otherwise the earliest failure is thrown with later
    // ones attached as suppressed, in iteration order.
    val first = failures.firstOrNull() ?: return
    for (extra in failures.drop(1)) first.addSuppressed(extra)
    throw first
}
