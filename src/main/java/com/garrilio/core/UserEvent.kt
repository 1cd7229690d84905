/*
 * Represents a user action as an event named "user_action", carrying an action string, optional
 * data, an optional callback passed on to Event, and a statement scope; the companion lists the
 * action strings.
 */
package com.garrilio.core

import com.nanorep.sdkcore.model.StatementScope
import com.nanorep.sdkcore.utils.Event

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

open class UserEvent @JvmOverloads constructor(val action: String, data:Any? = null, postEvent:(()->Unit)? = null)
    : Event("user_action", data, postEvent) {

    var scope: StatementScope = StatementScope.UnknownScope

    /**
     * Assigns scope after delegating; postEvent is left at its null default.
     */
    constructor(action: String, data:Any? = null, scope: StatementScope): this(action, data) {
        this.scope = scope
    }

    companion object {

        const val QuickOptionSelection = "quick_option_selection"
        const val ActionOptionSelection = "option_selection"

        const val ActionArticle = "open_article"
        const val ActionLinkedArticle = "linked_article"
        const val ActionLink = "link_clicked"
        const val ActionPhone = "phone_number_clicked"

        const val ActionFeedback = "feedback"
        const val ActionEndChat = "endChat"
        const val ActionTyping = "userTyping"
        const val ActionInputEnd = "inputEnd"

        const val ActionInputStart = "inputStart"
        const val ActionSpeechStart = "speech_start"
        const val ActionSpeechEnd = "speech_end"
        const val ActionSpeechRequest = "speech_request"
        const val ActionFileUpload = "file_upload"

        /**
         * Marker for parameters and constructors expecting one of these action constants; with
         * source retention it is dropped at compile time, so nothing checks it at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR)
        annotation class Actions
    }
}
