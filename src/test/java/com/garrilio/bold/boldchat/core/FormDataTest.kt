/*
 * Checks how form data gets its displayed strings, expecting branded values first, then the
 * context's string resources, then the key itself. It also checks what PreChatData,
 * UnavailabilityData and PostChatData expose, for one shared three-field form or for none.
 */
package com.garrilio.bold.boldchat.core

import android.content.ContextWrapper
import com.garrilio.bold.boldchat.visitor.api.PreChat
import com.garrilio.bold.boldchat.visitor.api.UnavailableForm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormDataTest {

    // A context whose own string resources are the platform's, so "ok" resolves to "OK"
    private val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = "android"
    }

    /**
     * The labels "ok" and "cancel" name platform strings while "api#label#phone" names none, and
     * the select option's name is a branding key.
     */
    private val form = JSONObject("""{"Fields": [
        {"Key": "email", "Type": "email", "Label": "ok", "Required": true},
        {"Key": "phone", "Type": "phone", "Label": "api#label#phone"},
        {"Key": "department", "Type": "select", "Label": "cancel",
         "Options": [{"Name": "api#department#sales", "Value": "11"}]}]}""")

    @Test
    fun stringsComeFromBrandingThenResourcesThenTheKey() {
        // "ok" has a branding, so the branding beats the resource; "cancel" has none and resolves
        // to "Cancel"; the unknown key comes back unchanged.
        val values = BrandingHandler.fetchBrandedValues(listOf("ok", "cancel", "api#no#such"), mapOf("ok" to "Branded"), context)
        assertEquals(mapOf("ok" to "Branded", "cancel" to "Cancel", "api#no#such" to "api#no#such"), values)
        // Given no brandings and no context, each key maps to itself.
        assertEquals(mapOf("cancel" to "cancel"), BrandingHandler.fetchBrandedValues(listOf("cancel")))
    }

    @Test
    fun formsFetchTheirKeysFieldsAndErrors() {
        val preChat = PreChatData(PreChat(form), mapOf("api#prechat#intro" to "Hello", "api#department#sales" to "Sales"), context)
        assertEquals("Hello", preChat.introMessage)
        assertEquals("OK", preChat.getString("ok"))
        assertEquals("Cancel", preChat.getString("cancel"))
        assertEquals("Sales", preChat.getString("api#department#sales"))
        // The email and phone types get their own error keys, and the select field gets the
        // generic input one.
        assertEquals(listOf("api#email#error", "api#phone#error", "api#input#error"), preChat.fields!!.map { it.errorBrandingKey })
        assertTrue(preChat.strings.keys.containsAll(preChat.keys))

        val unavailable = UnavailabilityData(null, UnavailableForm(form), mapOf(UnavailabilityData.IntroMessage to "Sorry"))
        assertEquals("Sorry", unavailable.introMessage)
        assertEquals("api#chat#close", unavailable.submitButton)

        // With no form there are no strings, and the submit button is the Done constant.
        val noForm = PostChatData(com.garrilio.bold.boldchat.visitor.api.EndedReason.Visitor)
        assertTrue(noForm.strings.isEmpty())
        assertEquals(PostChatData.Done, noForm.submitButton)
    }
}
