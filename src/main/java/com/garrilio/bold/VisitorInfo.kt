/*
 * Deprecated subclass that builds a SessionInfo from a numeric id turned into its decimal string;
 * the id defaults to 0.
 */
package com.garrilio.bold

import com.nanorep.nanoengine.model.conversation.SessionInfo

@Deprecated("Replaced with SessionInfo in BoldAccuont", replaceWith = ReplaceWith("Please use SessionInfo instead", "com.nanorep.nanoengine.model.conversation.SessionInfo"), level = DeprecationLevel.WARNING)
class VisitorInfo(id: Long = 0): SessionInfo(id.toString())
