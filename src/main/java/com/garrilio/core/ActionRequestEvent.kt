/*
 * Defines an Action-typed event that carries a request name, optional details and a callback
 * receiving typed results.
 */
package com.garrilio.core

import com.nanorep.sdkcore.utils.Event

open class ActionRequestEvent<Data, Results>(var action: String, var details: Data? = null, var callback: ((Results) -> Unit)? = null)  : Event(Action) {
    companion object {
        const val FeaturePermissionRequest = "featurePermissionRequest"
        const val FetchRecordingsRequest = "fetchRecordingsRequest"
    }
}
