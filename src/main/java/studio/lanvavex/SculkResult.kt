/*
 * Models an operation's outcome as either a Success wrapping a value or a SculkFailure, and the
 * extension functions below branch on exactly those two cases with exhaustive when expressions.
 * Results are built with success, ok or catching, and read with getOrNull, getOrThrow, getOrElse
 * or fold. map, flatMap and recover chain steps, and a failure passes through map and flatMap
 * without their lambda being called. onSuccess and onFailure run side effects and hand back the
 * same instance.
 */
package studio.lanvavex

import java.util.concurrent.CancellationException

import studio.lanvavex.annotation.SculkStable

/**
 * The outcome of an operation that either produces a value or fails with a
 * [SculkFailure].
 *
 * The hierarchy is sealed: a result is either a [Success] or a [SculkFailure].
 * Construct successes with [success] or [ok].
 */
@SculkStable
sealed interface SculkResult<out T>
{

    /** A successful result carrying [value]. */
    @SculkStable
    class Success<out T>(val value: T) : SculkResult<T>
    {
        /**
         * Equality depends only on the wrapped value, so Success(1) equals Success(1), and
         * comparing with a failure or any other type gives false.
         */
        override fun equals(other: Any?): Boolean = other is Success<*> && other.value == value
        /**
         * A null value hashes to 0 through Kotlin's nullable hashCode extension, which keeps this
         * consistent with equals.
         */
        override fun hashCode(): Int = value.hashCode()
        override fun toString(): String = "Success($value)"
    }

    @SculkStable
    companion object
    {
        /** @return a successful result carrying [value]. */
        fun <T> success(value: T): SculkResult<T> = Success(value)

        /** @return a successful, valueless result - for operations with no output. */
        fun ok(): SculkResult<Unit> = UNIT

        /**
         * Runs [block], converting any thrown exception into a
         * [SculkFailure.OperationFailed] describing [what] was attempted.
         *
         * A [CancellationException] is rethrown rather than converted, and an
         * [InterruptedException] restores the thread's interrupt flag before
         * it is converted.
         */
        inline fun <T> catching(what: String, block: () -> T): SculkResult<T> =
            try
            {
                // Because catching is inline, a non-local return inside block leaves the caller
                // directly, and no result is produced for that path.
                Success(block())
            }
            catch (cancelled: CancellationException)
            {
                // This clause must stay ahead of the Exception clause, since CancellationException
                // is itself an Exception and would otherwise be turned into a failure value.
                throw cancelled
            }
            catch (error: Exception)
            {
                // The interrupt status is normally cleared when InterruptedException is thrown, so
                // setting it again lets later blocking code in this thread still see the
                // interruption.
                if (error is InterruptedException) Thread.currentThread().interrupt()
                // Only Exception subclasses reach this clause; Errors such as OutOfMemoryError are
                // not caught and propagate to the caller.
                SculkFailure.OperationFailed(what, error)
            }

        // ok returns this one shared instance, so repeated calls allocate nothing, and it still
        // equals any other Success(Unit).
        private val UNIT: Success<Unit> = Success(Unit)
    }
}

/** `true` when the result is a [SculkFailure]. */
@SculkStable
val SculkResult<*>.isFailure: Boolean get() = this is SculkFailure

/** `true` when the result is a [SculkResult.Success]. */
@SculkStable
val SculkResult<*>.isSuccess: Boolean get() = this is SculkResult.Success<*>

/** @return the value, or `null` when the result is a failure. */
@SculkStable
fun <T> SculkResult<T>.getOrNull(): T? = (this as? SculkResult.Success<T>)?.value

/** @return the failure, or `null` when the result is a success. */
@SculkStable
fun SculkResult<*>.failureOrNull(): SculkFailure? = this as? SculkFailure

/** @return the value, or throws a [SculkFailureException] carrying the failure. */
@SculkStable
fun <T> SculkResult<T>.getOrThrow(): T =
    when (this)
    {
        is SculkResult.Success -> value
        is SculkFailure -> throw SculkFailureException(this)
    }

/** @return the value, or [fallback]'s value of the failure. */
@SculkStable
inline fun <T> SculkResult<T>.getOrElse(fallback: (SculkFailure) -> T): T =
    when (this)
    {
        is SculkResult.Success -> value
        is SculkFailure -> fallback(this)
    }

/** Transforms the value of a success, leaving a failure untouched. */
@SculkStable
inline fun <T, R> SculkResult<T>.map(transform: (T) -> R): SculkResult<R> =
    when (this)
    {
        is SculkResult.Success -> SculkResult.Success(transform(value))
        is SculkFailure -> this
    }

/** Chains a result-returning step on a success, leaving a failure untouched. */
@SculkStable
inline fun <T, R> SculkResult<T>.flatMap(transform: (T) -> SculkResult<R>): SculkResult<R> =
    when (this)
    {
        is SculkResult.Success -> transform(value)
        is SculkFailure -> this
    }

/** Collapses both outcomes into one value. */
@SculkStable
inline fun <T, R> SculkResult<T>.fold(
    onSuccess: (T) -> R,
    onFailure: (SculkFailure) -> R,
): R =
    when (this)
    {
        is SculkResult.Success -> onSuccess(value)
        is SculkFailure -> onFailure(this)
    }

/** Replaces a failure with [fallback]'s success value, leaving a success untouched. */
@SculkStable
inline fun <T> SculkResult<T>.recover(fallback: (SculkFailure) -> T): SculkResult<T> =
    when (this)
    {
        is SculkResult.Success -> this
        is SculkFailure -> SculkResult.Success(fallback(this))
    }

/** Runs [action] on the value of a success; returns the result unchanged. */
@SculkStable
inline fun <T> SculkResult<T>.onSuccess(action: (T) -> Unit): SculkResult<T>
{
    // The action's return value is ignored, and an exception it throws propagates instead of
    // becoming a failure.
    if (this is SculkResult.Success) action(value)
    return this
}

/** Runs [action] on the failure of a failed result; returns the result unchanged. */
@SculkStable
inline fun <T> SculkResult<T>.onFailure(action: (SculkFailure) -> Unit): SculkResult<T>
{
    // The same instance is returned, so onSuccess and onFailure can be chained on one result.
    if (this is SculkFailure) action(this)
    return this
}
