/*
 * Base for typed messages; content never reads as null, since a missing payload falls back to the
 * subclass's default on each read.
 */
package com.garrilio.async.core

import com.google.gson.annotations.SerializedName

abstract class Message <CONTENT: Content> @JvmOverloads constructor(val type: MessageType = MessageType("Unknown"), val id: String = "0", @SerializedName("content") protected var _content: CONTENT? = null) {
    protected abstract fun defaultContent(): CONTENT
    val content: CONTENT
        get() = _content ?: defaultContent()
}
