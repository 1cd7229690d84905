/*
 * Adds typed properties to SessionInfo. Chat id, application id and the prechat flag are stored as
 * configurations, while language and department are stored as extra data. Each getter falls back
 * to a default when nothing is stored, and visitorId is backed by the session id string. JvmName
 * exposes these properties to Java as static LiveSession methods.
 */
@file:JvmName("LiveSession")

package com.garrilio.core

import com.nanorep.nanoengine.model.conversation.SessionInfo
import com.nanorep.sdkcore.utils.getAs

var SessionInfo.chatId
    get() = getConfiguration(CHAT_ID_KEY) ?: 0L
    set(value) {
        addConfigurations(CHAT_ID_KEY to value)
    }

var SessionInfo.applicationId
    get() = getConfiguration(APP_ID_KEY) ?: ""
    set(value) {
        addConfigurations(APP_ID_KEY to value)
    }

// an empty id maps to 0
var SessionInfo.visitorId
    get() = id.takeIf { it.isNotEmpty() }?.let { it.toLong() } ?: 0L
    set(value) {
        id = value.toString()
    }

var SessionInfo.skipPrechat
    get() = getConfiguration(SKIP_PRE_KEY) ?: false
    set(value) {
        addConfigurations(SKIP_PRE_KEY to value)
    }

var SessionInfo.language
    get() = getExtraData(LANG_KEY) as String?
    set(value) {
        addExtraData( LANG_KEY to value)
    }

var SessionInfo.department: Long?
    get() = getExtraData(DEPART_KEY).getAs<Long>() ?: 0L
    set(value) {
        addExtraData( DEPART_KEY to value)
    }

private const val DEPART_KEY = "department"
private const val LANG_KEY = "language"

private const val SKIP_PRE_KEY = "skipPrechat"

private const val CHAT_ID_KEY = "chatId"
private const val APP_ID_KEY = "applicationId"
