/*
 * Builds HTTP body handlers that hold at most a given number of bytes in memory. The handler from
 * bytes reads the response headers first and picks one of two subscribers: one that fails at once,
 * or one that counts and copies bytes as they arrive. text reuses bytes and decodes the finished
 * array as UTF-8, so it has the same limit and the same failure.
 */
package studio.lanvavex.http

import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

import studio.lanvavex.annotation.SculkInternal

/**
 * Body collectors that stop at a size limit.
 *
 * Every collector here takes a `maxBytes` and never stores more than that: the download is cut off as
 * soon as it crosses the limit, and a declared `Content-Length` above it is refused before the body is
 * read at all. Crossing the limit completes exceptionally with [BodyTooLargeException].
 */
@SculkInternal
object BoundedBody {
    /** The largest accepted value for `maxBytes`. */
    private const val MAX_ARRAY = (Int.MAX_VALUE - 8).toLong()

    /** Collects the body as bytes, to at most `maxBytes`. */
    fun bytes(maxBytes: Long): HttpResponse.BodyHandler<ByteArray> {
        // The upper bound lets any collected size become an Int array length in onComplete.
        require(maxBytes in 0..MAX_ARRAY) { "maxBytes is between 0 and $MAX_ARRAY, not $maxBytes." }
        return HttpResponse.BodyHandler { info ->
            val declared = info.headers().firstValueAsLong("Content-Length")
            // With no header, or one at or below the limit, the bytes are still counted as they
            // arrive, because the header may be absent or wrong.
            if (declared.isPresent && declared.asLong > maxBytes) {
                Refused(maxBytes)
            } else {
                Collecting(maxBytes)
            }
        }
    }

    /** Collects the body as UTF-8 text, to at most `maxBytes`. */
    fun text(maxBytes: Long): HttpResponse.BodyHandler<String> =
        HttpResponse.BodyHandler { info ->
            HttpResponse.BodySubscribers.mapping(bytes(maxBytes).apply(info)) { String(it, Charsets.UTF_8) }
        }

    /**
     * Refuses the body without reading it: the subscription is cancelled at once and the result is
     * already failed with [BodyTooLargeException].
     */
    private class Refused(private val limit: Long) : HttpResponse.BodySubscriber<ByteArray> {
        /**
         * The future fails as soon as it is built, so getBody is already failed before any data
         * flows.
         */
        private val result = CompletableFuture<ByteArray>().apply {
            completeExceptionally(BodyTooLargeException(limit))
        }

        override fun getBody(): CompletionStage<ByteArray> = result

        override fun onSubscribe(subscription: Flow.Subscription) {
            // Cancelling stops the download, since none of the body is needed.
            subscription.cancel()
        }

        override fun onNext(item: List<ByteBuffer>) = Unit

        override fun onError(throwable: Throwable) = Unit

        override fun onComplete() = Unit
    }

    private class Collecting(private val limit: Long) : HttpResponse.BodySubscriber<ByteArray> {
        private val result = CompletableFuture<ByteArray>()
        private val parts = ArrayList<ByteArray>()
        private var size = 0L
        private var subscription: Flow.Subscription? = null

        override fun getBody(): CompletionStage<ByteArray> = result

        override fun onSubscribe(subscription: Flow.Subscription) {
            this.subscription = subscription
            // All data is requested up front, and the limit is kept by counting rather than by
            // limiting demand.
            subscription.request(Long.MAX_VALUE)
        }

        override fun onNext(item: List<ByteBuffer>) {
            // Items that arrive after a failure are dropped.
            if (result.isDone) return
            for (buffer in item) {
                // The size is added before copying, so an over-limit buffer is never stored: with
                // limit 10, buffers of 6 and 6 give a size of 12 and fail on the second.
                size += buffer.remaining()
                if (size > limit) {
                    subscription?.cancel()
                    // Drops the parts already held so their memory can be freed.
                    parts.clear()
                    result.completeExceptionally(BodyTooLargeException(limit))
                    return
                }
                val part = ByteArray(buffer.remaining())
                buffer.get(part)
                parts.add(part)
            }
        }

        override fun onError(throwable: Throwable) {
            // Has no effect when the result has already failed from the limit.
            result.completeExceptionally(throwable)
        }

        override fun onComplete() {
            // After a limit failure nothing is assembled.
            if (result.isDone) return
            // size is at most limit here, and the range check keeps limit below Int.MAX_VALUE, so
            // toInt does not truncate.
            val body = ByteArray(size.toInt())
            var at = 0
            for (part in parts) {
                part.copyInto(body, at)
                at += part.size
            }
            result.complete(body)
        }
    }
}
