/*
 * Builds the post-chat form's display data on top of FormData. The intro text and submit label are
 * looked up by branding key through getString, and the form type is a fixed string. When a chat
 * form is supplied, the init block assigns brandingKeys before calling fetchFields; without a
 * form, neither step runs.
 */
package com.garrilio.bold.boldchat.core

import android.content.Context

import com.garrilio.bold.boldchat.visitor.api.EndedReason
import com.garrilio.bold.boldchat.visitor.api.Form

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * endedReason is kept as a property. The form, branding map and context go straight to FormData,
 * and they default to null, an empty map and null.
 */
class PostChatData(val endedReason: EndedReason,
                   chatForm: Form? = null,
                   brandingMap: Map<String, String> = mapOf(),
                   context: Context? = null)
    : FormData(chatForm, brandingMap, context) {

    override val introMessage: String
        get() = getString(IntroMessage)

    /**
     * The submit label uses the Done key, so the button reads as finishing the chat.
     */
    override val submitButton: String
        get() = getString(Done)

    override val formType: String
        get() = "PostChatForm"

    init {
        chatForm?.let {
            // The thirteen keys cover the form's messages, validation errors, transcript prompts
            // and recommendation-scale labels.
            brandingKeys = arrayListOf(IntroMessage, Done, EmailedTo, InvalidEmail, InvalidInput, InvalidPhoneNumber,
                    EmailTranscript, EmailTranscriptPlaceHolder, TranscriptTitle, EmailTranscriptQuestion, NotLikely, ExtremelyLikely, RecommendAfriend)
            fetchFields()
        }
    }

    @PostChatString
    companion object {
        const val TAG_PostChatData = "PostChatData"
        /**
         * Keys are '#'-separated branding identifiers. Several are shared with UnavailabilityData;
         * for example, InvalidEmail is api#email#error in both.
         */
        const val IntroMessage = "api#postchat#intro"
        const val Done = "api#postchat#done"
        const val EmailedTo = "api#postchat#emailed"
        const val InvalidEmail = "api#email#error"
        const val InvalidPhoneNumber = "api#phone#error"
        const val InvalidInput = "api#input#error"
        const val EmailTranscriptQuestion = "api#email#transcript"
        const val EmailTranscript = "api#chat#email_transcript"
        const val TranscriptTitle = "api#chat#email"
        const val EmailTranscriptPlaceHolder = "api#email_transcript#placeholder"
        const val NotLikely = "api#nps_not_likely#placeholder"
        const val ExtremelyLikely = "api#nps_likely#placeholder"
        const val RecommendAfriend = "api#nps#placeholder"

        /**
         * SOURCE retention drops this marker at compile time, so reflection cannot see it.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class PostChatString
    }
}
