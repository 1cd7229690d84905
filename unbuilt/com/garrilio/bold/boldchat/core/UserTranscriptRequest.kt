/*
 * Wraps optional email form data and an optional error in a DataStructure.
 */
package com.garrilio.bold.boldchat.core

import com.nanorep.sdkcore.utils.DataStructure
import com.nanorep.sdkcore.utils.NRError

class UserTranscriptRequest(emailForm: EmailData? = null, error:NRError? = null)
    : DataStructure<EmailData>(emailForm, error)
