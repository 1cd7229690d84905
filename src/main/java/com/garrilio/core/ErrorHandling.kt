/*
 * Maps integer codes from ErrorCodes to error events used for reporting; any unmatched code yields
 * defaultVal, which is an empty string unless the caller passes one.
 */
package com.garrilio.core

import com.garrilio.core.annotations.ErrorCodes

internal fun Int.parseErrorCode(defaultVal : String = "") = when (this) {
        ErrorCodes.INPUT_OUTPUT_ERROR -> {
            ErrorEvent.ChatCommunicationError
        }
        ErrorCodes.TEMPORARY_DISCONNECTION_ERROR -> {
            ErrorEvent.TemporaryDisconnection
        }
        ErrorCodes.SERVICE_UNAVAILABLE_ERROR -> {
            ErrorEvent.ChatStartError
        }
        ErrorCodes.JSON_PARSE_ERROR -> {
            ErrorEvent.InvalidChatMessage
        }
        // This branch returns a plain string rather than an ErrorEvent, so the function's inferred
        // return type is their common supertype.
        ErrorCodes.FORM_SUBMISSION_ERROR -> {
            "form_submission_error"
        }
        else -> defaultVal
    }
