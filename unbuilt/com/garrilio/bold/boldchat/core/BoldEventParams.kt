/*
 * Event parameters for a tracking key that add queue length, field number and selected language as
 * nullable strings backed by the base delegate.
 */
package com.garrilio.bold.boldchat.core

import com.nanorep.sdkcore.model.EventParams

class BoldEventParams(trackKey: String): EventParams(trackKey) {
    var queueLength: String? by getParamsDelegate()
    var fieldNumber: String? by getParamsDelegate()
    var selectedLanguage: String? by getParamsDelegate()
}
