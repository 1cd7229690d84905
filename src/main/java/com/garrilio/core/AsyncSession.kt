/*
 * Adds SessionInfo extension properties that keep user profile fields in its extra data and chat
 * state flags in its configurations, under fixed string keys. The getters cast the stored values,
 * so a value of another type under the same key makes the read throw.
 */
@file:JvmName("AsyncSession")

package com.garrilio.core

import com.garrilio.async.core.UserInfo
import com.nanorep.nanoengine.model.conversation.SessionInfo

var SessionInfo.userInfo: UserInfo
    get() {
        // A new UserInfo is built on every read, so editing it changes nothing in the session
        // until it is assigned back.
        return UserInfo(id).apply {
            firstName = getExtraData("first_name") as String?
            lastName = getExtraData("last_name") as String?
            email = getExtraData("email") as String?
            phoneNumber = getExtraData("phone") as String?
            countryAbbrev = getExtraData("countryAbbrev") as String?
            profilePic = getExtraData("profilePic") as String?
        }
    }
    set(value) {
        id = value.userId
        addExtraData("first_name" to value.firstName, "last_name" to value.lastName,
                "email" to value.email, "phone" to value.phoneNumber,
                "countryAbbrev" to value.countryAbbrev, "profilePic" to value.profilePic)
    }

var SessionInfo.LastReceivedMessageId: String?
    get() = getConfiguration("lastReceivedMessageId") as String?
    set(value) { addConfigurations("lastReceivedMessageId" to value) }

var SessionInfo.SenderId: Long?
get() = getConfiguration("senderId") as Long?
    set(value) { addConfigurations("senderId" to value) }

var SessionInfo.ShouldStartNewChat: Boolean?
    get() = getConfiguration("shouldStartNewChat") as Boolean?
    set(value) { addConfigurations("shouldStartNewChat" to value) }
