/*
 * A set of message jobs that can be paused, resumed and cleared. Lookups by type or index and
 * iteration are optional and throw UnsupportedOperationException unless overridden.
 */
package com.garrilio.async

import com.garrilio.async.core.MessageType

interface MessageRegion<T> {
    val count: Int
    operator  fun get(messageType: MessageType): T? { throw UnsupportedOperationException("Region doesn't support this operation") }
    operator  fun get(index: Int): T? { throw UnsupportedOperationException("Region doesn't support this operation") }
    fun forEachIndexed(block: (Int, T) -> Unit) { throw UnsupportedOperationException("Region doesn't support this operation") }
    fun resume()
    fun pause()
    fun clear()
}
