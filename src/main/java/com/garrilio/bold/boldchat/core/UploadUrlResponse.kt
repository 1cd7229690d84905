/*
 * Holds an upload URL and an optional token; either may be null.
 */
package com.garrilio.bold.boldchat.core

class UploadUrlResponse(val token: String? = null,
                        val uploadUrl: String?){

}
