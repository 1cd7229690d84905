/*
 * Supplies the display strings for the form shown when chat is unavailable. Intro text and the
 * Close label are resolved through getString by branding key. The nullable unavailable reason is
 * exposed as a property alongside the inherited form data. When a chat form is present, the init
 * block assigns eight branding keys and then calls fetchFields; with no form, no keys are set and
 * no fetch happens.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context

import com.garrilio.bold.boldchat.visitor.api.Form
import com.garrilio.core.UnavailableReason

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class UnavailabilityData(val unavailableReason: UnavailableReason?,
                         chatForm: Form? = null,
                         brandingMap: Map<String, String> = mapOf(),
                         context: Context? = null)
    : FormData(chatForm, brandingMap, context) {
    override val introMessage: String
        get() = getString(IntroMessage)

    override val submitButton: String
        get() = getString(Close)

    override val formType: String
        get() = "UnavailabilityForm"

    init {
        chatForm?.let {
            // Only eight of the companion's keys are listed here. The reason-specific and
            // connection messages below are not in this list.
            brandingKeys = arrayListOf(IntroMessage, Close, EmailPlaceholder, Required, EmailedTo, InvalidEmail, InvalidInput, InvalidPhoneNumber)
            fetchFields()
        }
    }

    @UnavailabilityString
    companion object {
        const val TAG_UnavailabilityData = "UnavailabilityData"
        const val IntroMessage = "api#unavailable#intro"
        const val EmailPlaceholder = "api#email_unavailable#placeholder"
        const val EmailedTo = "api#unavailable#emailed"
        const val Close = "api#chat#close"
        const val Unsecure = "api#unsecure#message"
        /**
         * NoOperators through Unknown hold one message key per unavailability case, and Unknown
         * uses the general unavailable key.
         */
        const val NoOperators = "api#unavailable#no_operators"
        const val OutsideHours = "api#unavailable#unavailable_hours_operators"
        const val UserBlocked = "api#unavailable#unavailable_blocked"
        const val QueueFull = "api#unavailable#unavailable_max_queue"
        const val ReachedLimit = "api#unavailable#unavailable_limit"
        const val Unknown = "api#unavailable#unavailable"
        /**
         * Required reuses a key from the prechat namespace.
         */
        const val Required = "api#prechat#required"
        const val InvalidEmail = "api#email#error"
        const val InvalidPhoneNumber = "api#phone#error"
        const val InvalidInput = "api#input#error"
        /**
         * Disconnected and NotConnected belong to the chat and generic namespaces rather than the
         * unavailable one.
         */
        const val Disconnected = "api#chat#disconnected"
        const val NotConnected = "api#generic#network_failed"

        @Retention(AnnotationRetention.SOURCE)
        annotation class UnavailabilityString
    }

}
