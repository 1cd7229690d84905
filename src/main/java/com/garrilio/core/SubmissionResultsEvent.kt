/*
 * Wraps submitted form data in an event named "data", tagged with a submission type string that
 * fromFormType derives from a form type.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.Event

class SubmissionResultsEvent(val submissionType:String, submissionData: Any?):Event("data", submissionData) {

    object SubmissionType {
        const val PostChatFormSubmission = "postchatSubmission"
        const val UnavailabilityFormSubmission = "unavailabilitySubmission"

        /**
         * "PostChatForm", the type PostchatResults uses, yields "postchatSubmission"; any
         * unmatched form type yields an empty string.
         */
        fun fromFormType(formType: String): String {
            return when (formType){
                "UnavailabilityForm" -> UnavailabilityFormSubmission
                "PostChatForm" -> PostChatFormSubmission
                else -> ""
            }
        }
    }
}
