// A replacement of the outside sdkcore network types (not the original): only the members this library calls.
package com.nanorep.sdkcore.utils.network

import com.nanorep.sdkcore.utils.NRError
import java.lang.reflect.Type

open class HttpRequest(body: ByteArray? = null, val url: String) {
    var method: String = "GET"
        private set
    var content: ByteArray? = body
        private set
    val headers: MutableMap<String, String> = LinkedHashMap()

    fun setBody(body: ByteArray?) { content = body }

    fun setMethod(method: String) { this.method = method }

    fun setHeaders(headers: MutableMap<String, String>) { this.headers.putAll(headers) }

    override fun toString(): String = "$method $url"
}

/** Sends [content] as the file part named [fileParam], reporting percents to [progressBlock]. */
class MultipartRequest(url: String) : HttpRequest(null, url) {
    var fileParam: String = "file"
        private set
    var progressBlock: ((Int) -> Unit)? = null

    fun setFileParam(name: String) { fileParam = name }
}

class Response<T> @JvmOverloads constructor(val data: T? = null, val error: NRError? = null)

interface OnResponse<T> {
    fun onResponse(response: Response<T>)
}

/** [type] tells how the answer's JSON is read; String takes the raw text. */
interface OnDataResponse<T> : OnResponse<T> {
    val type: Type
    fun onError(error: NRError)
}
