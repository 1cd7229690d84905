package com.garrilio.async

import java.util.concurrent.CancellationException

/**
 * Cancellation exception that may hold a status code.
 */
internal class CancellationStatusException(val status: Int?, msg: String) : CancellationException(msg)
