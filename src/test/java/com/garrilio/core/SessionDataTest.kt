/*
 * Pins the defaults of SessionInfo, which of its properties also appear in the extra-data map, and
 * how AccountDetails reads and writes its backing map.
 */
package com.garrilio.core

import com.garrilio.async.core.UserInfo
import com.nanorep.nanoengine.model.conversation.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionDataTest {

    @Test
    fun liveSessionPropertiesHaveTheirDefaultsAndPlaces() {
        val info = SessionInfo()
        assertEquals(listOf(0L, "", 0L, false, 0L), listOf(info.chatId, info.applicationId, info.visitorId, info.skipPrechat, info.department))
        info.visitorId = 42
        // id is the visitorId as text.
        assertEquals("42", info.id)
        info.chatId = 7
        info.department = 11
        info.language = "fr"
        // Only department and language show up in extraData; chatId stays a plain property.
        assertEquals(mapOf("department" to 11L, "language" to "fr"), info.extraData)
        assertEquals(7L, info.chatId)
    }

    @Test
    fun asyncSessionPropertiesRoundTrip() {
        val info = SessionInfo()
        info.userInfo = UserInfo("u1").apply {
            firstName = "Ann"
            phoneNumber = "555"
        }
        // The user's phone number can also be read as the "phone" extra, and userInfo compares
        // equal to a fresh UserInfo with the same values.
        assertEquals("555", info.getExtraData("phone"))
        assertEquals(UserInfo("u1").apply { firstName = "Ann"; phoneNumber = "555" }, info.userInfo)
        assertNull(info.SenderId)
        info.SenderId = 99L
        info.LastReceivedMessageId = "m1"
        info.ShouldStartNewChat = false
        assertEquals(listOf(99L, "m1", false), listOf(info.SenderId, info.LastReceivedMessageId, info.ShouldStartNewChat))
    }

    @Test
    fun accountDetailsReadTheirMap() {
        val details = AccountDetails()
        details.chatId = "5"
        assertEquals(listOf("5", ""), listOf(details.map["chatId"], details.accountId))
        try {
            // Reading a key that is absent from the backing map must throw NoSuchElementException;
            // returning any value makes the test fail.
            AccountDetails(mutableMapOf()).chatId
            throw AssertionError("a missing key was read")
        } catch (expected: NoSuchElementException) {
        }
    }
}
