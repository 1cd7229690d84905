/*
 * Inline wrapper over a message type string whose toString yields that raw string.
 */
package com.garrilio.async.core

@JvmInline
value class MessageType(private val type: String) {
    override fun toString() = type
}
