/*
 * Wraps adapter interfaces in JDK dynamic proxies that forward each call to the real adapter and
 * turn the first LinkageError it raises into one retained, once-reported IncompatibleIntegration.
 * Handler answers toString, equals and hashCode itself, derives a Shape from the method's generic
 * signature, and stops calling the target once broken. For suspending methods the continuation is
 * swapped for Resumed, so results that arrive later get the same mapping. Returned interfaces from
 * the configured package are wrapped again, so every derived object shares the one broken
 * reference.
 */
package studio.lanvavex.integration

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import studio.lanvavex.FailureReporter
import studio.lanvavex.SculkFailure
import studio.lanvavex.SculkFailureException
import studio.lanvavex.SculkResult

/**
 * The recovery edge between ecosystem APIs and Sculk-owned interfaces.
 *
 * This guard wraps only Sculk-owned integration adapters: ordinary service calls keep their
 * original semantics and throw as usual, while a [LinkageError] that escapes the upstream API is
 * the one condition that is remembered.
 *
 * Once broken, every call raises [SculkFailureException] or returns a result carrying that
 * failure. A suspending method reports a failure that surfaces after suspension to its
 * continuation.
 */
internal class IntegrationGuard(
    /** The integration boundary whose upstream assumptions were violated. */
    private val integration: String,
    /** The upstream version observed when the failure happened. */
    private val version: () -> String?,
    /** The process's common failure sink. */
    private val onBroken: FailureReporter,
    /** Sculk-owned package whose interfaces are preserved by the wrapper. */
    private val packageName: String,
) {
    /**
     * Null until the first incompatibility, and never reset once set; every proxy made by this
     * guard reads it.
     */
    private val broken = AtomicReference<SculkFailure.IncompatibleIntegration?>()

    /** Creates a broken-version-guarded view over one Sculk-owned adapter. */
    fun <T : Any> wrap(type: Class<T>, target: T): T = type.cast(
        Proxy.newProxyInstance(
            type.classLoader,
            arrayOf(type),
            Handler(target),
        ),
    )

    /**
     * Records the first incompatibility and reports it once.
     *
     * @return the retained broken failure.
     */
    private fun broke(error: LinkageError): SculkFailure.IncompatibleIntegration {
        // A new failure is built on every call, but it is dropped when one is already stored.
        val failure = SculkFailure.IncompatibleIntegration(integration, version(), error)
        // Only the thread that wins compareAndSet reports, so racing LinkageErrors give exactly
        // one report.
        if (broken.compareAndSet(null, failure)) {
            onBroken.report(failure)
        }

        // Returns the stored failure rather than the local one, so all callers see the first
        // error.
        return checkNotNull(broken.get())
    }

    /**
     * Replaces arguments that are proxies backed by a Handler with their real targets, so adapters
     * receive raw objects; proxies with other handlers pass through unchanged.
     */
    private fun unwrap(value: Any?): Any? = when {
        value != null && Proxy.isProxyClass(value::class.java) -> {
            (Proxy.getInvocationHandler(value) as? Handler)?.target ?: value
        }
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    private inner class Handler(
        /** The real Sculk adapter receiving the translated call. */
        val target: Any,
    ) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, arguments: Array<out Any?>?): Any? {
            // Proxy passes null instead of an empty array for methods with no parameters.
            val args = arguments ?: NO_ARGUMENTS

            when {
                // These Object methods are answered by the proxy itself, even after the guard is
                // broken, and never reach the target.
                method.name == "toString" && args.isEmpty() -> {
                    return "$integration adapter"
                }
                // Equality is proxy identity, so two proxies over the same target are unequal.
                method.name == "equals" && args.size == 1 && method.parameterTypes[0] == Any::class.java -> {
                    return proxy === args[0]
                }
                method.name == "hashCode" && args.isEmpty() -> {
                    return System.identityHashCode(proxy)
                }
            }

            val shape = method.shapeOf()
            val brokenVersion = broken.get()
            // Once broken, the target is never invoked and the caller gets its shape's failure.
            if (brokenVersion != null) {
                return shape.fail(brokenVersion)
            }

            // The trailing continuation is replaced so the resumed value passes through the guard.
            val completion = if (shape.suspending) args.last() else null
            val passed = Array(args.size) { index -> unwrap(args[index]) }
            // The continuation was unwrapped along with the other arguments and is overwritten
            // here.
            if (completion != null) {
                passed[passed.lastIndex] = Resumed(shape, completion.asContinuation())
            }

            val result = try {
                method.invoke(target, *passed)
            } catch (thrown: InvocationTargetException) {
                // Falls back to the wrapper itself if no cause is present.
                val cause = thrown.cause ?: thrown
                if (cause is LinkageError) {
                    return shape.fail(broke(cause))
                }

                // Rethrowing the cause keeps the adapter's own exception type for callers.
                throw cause
            }

            // A suspended call's value arrives later through Resumed, which applies the guard
            // there.
            return if (result === COROUTINE_SUSPENDED) {
                result
            } else {
                shape.guard(result)
            }
        }
    }

    private inner class Resumed(
        private val shape: Shape,
        private val completion: Continuation<Any?>,
    ) : Continuation<Any?> {
        override val context: CoroutineContext
            get() = completion.context

        override fun resumeWith(result: Result<Any?>) {
            val error = result.exceptionOrNull()
            val mapped: Result<Any?> = when {
                // runCatching is needed because fail throws for non-result shapes; that exception
                // becomes the resumed failure.
                error is LinkageError ->
                    runCatching { shape.fail(broke(error)) }
                // Other errors pass through unchanged, matching the synchronous rethrow.
                error != null ->
                    result
                else ->
                    Result.success(shape.guard(result.getOrNull()))
            }

            completion.resumeWith(mapped)
        }
    }

    private inner class Shape(
        /** Whether the upstream call returns through a Kotlin continuation. */
        val suspending: Boolean,

        /** Whether the logical caller expects failure as a [SculkResult] value instead of a throw. */
        private val returnsResult: Boolean,

        /** Sculk-owned interface that must be wrapped before it escapes to callers. */
        private val guarded: Class<*>?,
    ) {
        /** Expresses this caller's existing convention for the broken relationship. */
        fun fail(failure: SculkFailure.IncompatibleIntegration): Any = if (returnsResult) {
            failure
        } else {
            throw SculkFailureException(failure)
        }

        /** Wraps a Sculk-owned interface value, or the value of a successful result, before it reaches the caller. */
        fun guard(value: Any?): Any? {
            if (guarded == null || value == null) {
                return value
            }

            if (!returnsResult) {
                return wrapAny(value)
            }
            // Non-success results pass through untouched; only a successful value can carry an
            // interface.
            val success = value as? SculkResult.Success<*> ?: return value
            val nested = success.value

            return if (nested == null) {
                success
            } else {
                SculkResult.success(wrapAny(nested))
            }
        }

        /**
         * Any proxy, not only one of this guard's, is left as is to avoid double wrapping.
         */
        private fun wrapAny(value: Any): Any = if (Proxy.isProxyClass(value::class.java)) {
            value
        } else {
            wrapUnchecked(checkNotNull(guarded), value)
        }
    }

    /**
     * type.cast throws ClassCastException if the value does not implement the guarded interface.
     */
    private fun <T : Any> wrapUnchecked(type: Class<T>, value: Any): T = wrap(type, type.cast(value))

    /** Works out how a method returns, looking through a trailing continuation for suspending methods. */
    private fun Method.shapeOf(): Shape {
        val parameters = genericParameterTypes
        // For example, suspend fun load(): SculkResult<Store> has a last parameter Continuation<?
        // super SculkResult<Store>>; its argument resolves to SculkResult<Store>, so returnsResult
        // is true and value is Store.
        val continuation = parameters.lastOrNull()?.takeIf { it.raw() == Continuation::class.java }
        val logical = continuation?.argument() ?: genericReturnType
        val returnsResult = logical?.raw() == SculkResult::class.java
        val value = if (returnsResult) logical?.argument() else logical
        // Store is guarded only if it is a non-sealed interface in packageName; otherwise results
        // are returned unwrapped.
        val guarded = value
            ?.raw()
            ?.takeIf { it.isInterface && !it.isSealed && it.packageName == packageName }

        return Shape(continuation != null, returnsResult, guarded)
    }

    private companion object {
        private val NO_ARGUMENTS = emptyArray<Any?>()

        /**
         * For wildcards the lower bound is preferred, since continuation parameters are declared
         * as ? super T.
         */
        fun Type.raw(): Class<*>? = when (this) {
            is Class<*> -> this
            is ParameterizedType -> rawType as? Class<*>
            is WildcardType -> (lowerBounds.firstOrNull() ?: upperBounds.firstOrNull())?.raw()
            else -> null
        }

        /**
         * Only the first type argument is read, which is the element type for Continuation and
         * SculkResult.
         */
        fun Type.argument(): Type? = when (this) {
            is WildcardType -> lowerBounds.firstOrNull() ?: upperBounds.firstOrNull()
            else -> this
        }?.let { type -> (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull() }

        @Suppress("UNCHECKED_CAST")
        fun Any?.asContinuation(): Continuation<Any?> = this as Continuation<Any?>
    }
}
