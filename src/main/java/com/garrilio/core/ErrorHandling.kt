package com.garrilio.core

/**
 * Maps numeric server codes to ErrorEvent codes. Unmatched codes return defaultVal, which is empty
 * by default.
 */
internal fun Int.parseErrorCode(defaultVal : String = "") = when (this) {
        -100 -> {
            ErrorEvent.ChatCommunicationError
        }
        -105 -> {
            ErrorEvent.TemporaryDisconnection
        }
        503 -> {
            ErrorEvent.ChatStartError
        }
        -102 -> {
            ErrorEvent.InvalidChatMessage
        }
        -106 -> {
            "form_submission_error"
        }
        else -> defaultVal
    }
