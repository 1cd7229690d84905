/*
 * Builds HTTP request objects for a chat file-upload flow and for fetching async chat
 * configuration. The upload URL request posts file metadata as JSON to an account-scoped files
 * path, the validate request sends a PUT to that path plus a token, and the upload request posts
 * raw bytes as multipart to a caller-supplied URL. The upload URL and validate builders share
 * getUploadUriPath, while the config request builds its host from EndpointConfig and adds an
 * authorization header.
 */
package com.garrilio.bold

import com.garrilio.EndpointConfig
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.nanorep.sdkcore.utils.asByteArray
import com.nanorep.sdkcore.utils.network.HttpRequest
import com.nanorep.sdkcore.utils.network.MultipartRequest

internal object ApiFactory{

    @Synchronized
    fun createUploadUrlRequest(params: Map<String, String>): HttpRequest {
        // Missing accountId or serverSet become empty strings, so an absent serverSet gives host
        // "upload.boldchat.com".
        val path = getUploadUriPath(params["accountId"] ?: "", (params["serverSet"]?:""))
        val url = "https:/" + path
        return HttpRequest(null, url).apply {

            // personId is taken from the visitorId param, and any missing param is put in the map
            // as a null value.
            setBody(mapOf(
                "chatId" to params["chatId"],
                "clientId" to params["clientId"],
                "personId" to params["visitorId"],
                "personType" to "VISITOR",
                "fileName" to params["fileName"],
                "fileSize" to params["fileSize"],
                "fileType" to params["fileType"],
            ).asByteArray())

            setMethod("POST")
            setHeaders(
                mutableMapOf(
                    "Accept" to "application/json",
                    "Content-type" to "application/json",
                )
            )
        }
    }

    @Synchronized
    fun createValidateUploadRequest(accountId: String, token:String, serverSet: String? = "" ): HttpRequest {

        // The token is added as the last path segment of the upload path.
        val url = "https:/" + getUploadUriPath(accountId, serverSet) + '/' + token
        return HttpRequest(url = url).apply {
            setMethod("PUT")
        }
    }

    @Synchronized
    fun createUploadRequest(uploadUrl:String, name:String, content:ByteArray): MultipartRequest {
        return MultipartRequest(uploadUrl).apply {
            setMethod("POST")
            setBody(content)
            setFileParam(name)
        }
    }

    @Synchronized
    private fun getUploadUriPath(accountId: String, serverSet: String? = ""): String{
        return "/upload${serverSet}.boldchat.com/account-id/$accountId/v1/files"
    }

    fun createGetAsyncConfigRequest(accountId: Long, apiKey: String, endpointConfig: EndpointConfig, languageCode: String? = null, getBrandings: Boolean = true): HttpRequest {
        // For example, environment "" and domainPostfix "com" give host "api.boldchat.com".
        val apiEndpoint = "api" + endpointConfig.environment + ".boldchat." + endpointConfig.domainPostfix
        val url = StringBuilder().apply {
            append("https://")
            append(apiEndpoint)
            // The single getBrandings flag sets both branding query parameters.
            append("/aid/$accountId/rest/json/v1/getAsyncChatConfig?IncludeBrandingValues=$getBrandings&IncludeLayeredBrandingValues=$getBrandings")
            // The Language parameter is added only when languageCode is non-null.
            languageCode?.let {
                append("&Language=$languageCode")
            }
        }.toString()

        return HttpRequest(url = url).apply {
            setMethod("GET")
            setHeaders(mutableMapOf(
                 "Accept" to "application/json",
                "Content-type" to "application/json",
                "Authorization" to RequestUtil.getAuthorizationHeader(apiKey)
            ))
        }
    }
}
