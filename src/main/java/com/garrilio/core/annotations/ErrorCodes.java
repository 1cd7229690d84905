/*
 * Integer error codes held as constants on a source-only annotation. Most are negative, while two
 * reuse HTTP status numbers.
 */
package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ErrorCodes {
    int INPUT_OUTPUT_ERROR = -100;
    int UNKNOWN_EXCEPTION = -101;
    int JSON_PARSE_ERROR = -102;
    int TIMEOUT_ERROR = -103;
    int MESSAGE_ERROR = -104;
    int PERMISSION_ERROR = 404;
    int SERVICE_UNAVAILABLE_ERROR = 503;
    /**
     * These two are declared out of numeric order; the numbers, not the declaration order,
     * identify each code.
     */
    int FORM_SUBMISSION_ERROR = -106;
    int TEMPORARY_DISCONNECTION_ERROR = -105;
}
