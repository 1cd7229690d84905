/*
 * Maps a reason string to UnavailableReason by removing underscores and lowercasing it, then
 * comparing it with lowercased enum names.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.core.UnavailableReason

fun String?.toUnavailableReason(): UnavailableReason {

    val unavailableReason = this?.replace("_", "")?.lowercase() ?: ""

    // Null or unmatched input falls back to Unknown, so this never throws.
    return UnavailableReason.values().firstOrNull { it.name.lowercase() == unavailableReason }
            ?: UnavailableReason.Unknown
}

interface ChatAvailabilityListener {
    fun onChatAvailable()
    fun onChatUnavailable(unavailableReason: UnavailableReason)
    fun onChatAvailabilityFailed(failType: Int, message: String?)
}
