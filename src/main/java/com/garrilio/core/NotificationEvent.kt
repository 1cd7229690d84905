/*
 * Event named "notification" that holds its Notification as a property rather than as data.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.Event
import com.nanorep.sdkcore.utils.Notification

class NotificationEvent(val notification: Notification): Event("notification")
