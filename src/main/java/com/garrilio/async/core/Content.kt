/*
 * Base chat content with text and a creation timestamp; messageId defaults to that timestamp as a
 * string.
 */
package com.garrilio.async.core

open class Content protected constructor(val text: String? = null,
                                         val timestamp: Long = System.currentTimeMillis()) {
    var messageId: String? = "$timestamp"
    var error: String? = null
    override fun toString(): String {
        return "Content: [text:$text],[timestamp:$timestamp]"
    }
}
