package com.garrilio.bold.boldchat.core

import android.content.Context
import com.garrilio.bold.boldchat.visitor.api.Form
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A FormData version that is dedicated to the pre chat form.
 */
class PreChatData internal constructor(
        chatForm: Form?,
        brandingMap:Map<String, String>,
        context: Context? = null)
    : FormData(chatForm, brandingMap, context) {

    /**
     * A fixed name that marks this FormData as the pre chat form.
     */
    override val formType: String
        get() = "PreChatForm"

    /**
     * A new set is built on each read. It also holds "api#chat#required_error", which has no
     * constant in this class.
     */
    override val keys: MutableSet<String>
        get() = mutableSetOf("api#prechat#intro","api#prechat#start", "api#prechat#required",
                "api#chat#required_error", "api#department#available", "api#department#unavailable",
                "api#email#error", "api#phone#error", "api#input#error")

    /**
     * Each constant is a branding map key, read through getString.
     */
    internal companion object {
        const val TAG_PreChatData = "PreChatData"

        // SOURCE retention keeps this marker out of compiled code.
        @Retention(AnnotationRetention.SOURCE)
        annotation class PreChatString

        // A text message to show when requesting user info
        const val IntroMessage = "api#prechat#intro"

        // Button text that submits the prechat and starts chat
        const val StartChat = "api#prechat#start"

        // A text to show when user choose department which is available
        // Displayed instead of PreChat.StartChat
        const val DepartmentAvailable = "api#department#available"

        // A text to show when user choose department which is unavailable
        // Displayed instead of PreChat.StartChat
        const val DepartmentUnavailable = "api#department#unavailable"

        // A text to show when requesting an invalid email
        const val InvalidEmail = "api#email#error"

        // A text to show when requesting a transcript is indicating invalid phone
        const val InvalidPhoneNumber = "api#phone#error"

        // A text to show when presenting an input with regex
        const val InvalidInput = "api#input#error"

        // A text to show when form data fields are required
        @Deprecated("Use FormData.Required instead", ReplaceWith( "Required", "com.garrilio.bold.boldchat.core.FormData"))
        const val Required = "api#prechat#required"
    }

    /**
     * As in PostChatData, fields are fetched only for a non-null form.
     */
    init {
        chatForm?.let {
            brandingKeys = ArrayList(keys)
            fetchFields()
        }
    }

    override val introMessage: String
        get() = getString(IntroMessage)

    /**
     * This always returns the StartChat text. The department texts are not picked here.
     */
    override val submitButton: String
        get() = getString(StartChat)
}
