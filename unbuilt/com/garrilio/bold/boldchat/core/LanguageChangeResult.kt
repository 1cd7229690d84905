package com.garrilio.bold.boldchat.core

import com.nanorep.sdkcore.utils.NRError

/**
 * The result data of a language change request.
 */
class LanguageChangeResult internal constructor(
        /**
         * The current active language.
         */
        language: String,
        /**
         * The updated Form with the new language
         */
        formData: FormData?,
        /**
         * The formData can be null if the request failed. The error contains the failure reason.
         */
        var error: NRError? = null)
    : LanguageChangeRequest(language,formData)
