package com.garrilio.core;

import android.support.annotation.NonNull;

/**
 * Reasons why a chat could not be opened.
 */
@SuppressWarnings("WeakerAccess")
public enum UnavailableReason {

    /**
     * The operator queue is full.
     */
    QueueFull,

    /**
     * There are no operators available.
     */
    NoOperators,

    /**
     * The visitor is blocked.
     */
    VisitorBlocked,

    /**
     * The chat was requested outside of operating hours.
     */
    OutsideHours,

    /**
     * The reason could not be determined.
     */
    Unknown,

    /**
     * Waiting for an operator to answer timed out.
     */
    answerTimeout,

    /**
     * The connection was not secure.
     */
    Unsecure,

    /**
     * A chat or launch error.
     */
    Error,

    /**
     * The feature is not enabled for the account.
     */
    FeatureNotEnabled;

    /**
     * Maps a server value to a reason. Underscores are removed and the result is compared
     * with the lowercase constant names.
     *
     * @param unavailableReason server response value
     * @return the matching {@link UnavailableReason}, or {@link #Unknown} if none matches
     */
    public static UnavailableReason getUnavailableReason(@NonNull String unavailableReason) {
        // Strips every underscore, so "queue_full" becomes "queuefull" and "answer_timeout"
        // becomes "answertimeout".
        unavailableReason = unavailableReason.replace("_", "");
        for (UnavailableReason reason : UnavailableReason.values()) {
            // Only the constant name is lowercased, not the input, so "QUEUE_FULL" matches
            // nothing.
            if (unavailableReason.equals(reason.name().toLowerCase())) {
                return reason;
            }
        }
        // Reached for empty or unrecognised values; a null argument throws before the loop.
        return Unknown;
    }
}
