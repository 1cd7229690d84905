/*
 * Defines the log tag that MessageSendingQueue passes to every Log call.
 */
package com.garrilio.async

internal const val MessageQueue_TAG = "MessageQueue"
