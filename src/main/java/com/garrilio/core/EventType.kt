package com.garrilio.core

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Event types in the system.
 *
 */
@Retention(AnnotationRetention.SOURCE)
annotation class EventType
