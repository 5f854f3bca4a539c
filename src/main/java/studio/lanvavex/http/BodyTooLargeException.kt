package studio.lanvavex.http

import java.io.IOException

import studio.lanvavex.annotation.SculkInternal

/**
 * The response body is larger than the allowed limit.
 */
@SculkInternal
class BodyTooLargeException(
    val limit: Long,
) : IOException("The response body is larger than $limit bytes.")
