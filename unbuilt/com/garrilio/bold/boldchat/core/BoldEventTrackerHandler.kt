/*
 * EventTrackerHandler subclass that passes its base track parameters straight to the parent and
 * adds nothing.
 */
package com.garrilio.bold.boldchat.core

import com.nanorep.sdkcore.model.BaseTrackParams
import com.nanorep.sdkcore.model.EventTrackerHandler

class BoldEventTrackerHandler(baseTrackParams: BaseTrackParams) : EventTrackerHandler(baseTrackParams)
