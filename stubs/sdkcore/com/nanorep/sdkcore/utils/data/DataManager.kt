// A replacement of the outside sdkcore DataManager (not the original): sends requests with OkHttp, reads answers with Gson.
package com.nanorep.sdkcore.utils.data

import com.google.gson.Gson
import com.nanorep.sdkcore.utils.NRError
import com.nanorep.sdkcore.utils.network.HttpRequest
import com.nanorep.sdkcore.utils.network.MultipartRequest
import com.nanorep.sdkcore.utils.network.OnDataResponse
import com.nanorep.sdkcore.utils.network.Response
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Sends every request asynchronously through one shared OkHttp client, and the result comes back
 * on OkHttp's callback thread. fetchData reads a successful body as raw text, as Unit, or as JSON
 * through Gson, depending on the callback's type. upload streams the bytes in 8192-byte chunks as
 * a multipart file part and reports whole percents after each chunk.
 */
class DataManager private constructor() {

    private val client = OkHttpClient()

    /** An HTTP failure gives its status code as errorCode; no answer at all gives "connection_error". */
    fun <T> fetchData(request: HttpRequest, callback: OnDataResponse<T>) {
        val body = request.content?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        send(request, body) { text, error ->
            if (error != null) callback.onError(error)
            else try {
                callback.onResponse(Response(parse(text!!, callback)))
            } catch (ex: RuntimeException) {
                callback.onError(NRError("parse_error", ex.message, text))
            }
        }
    }

    fun upload(request: MultipartRequest, completion: (Response<String>) -> Unit) {
        val content = request.content ?: ByteArray(0)
        val file = object : RequestBody() {
            override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")
            override fun contentLength(): Long = content.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                val chunk = 8192
                var sent = 0
                while (sent < content.size) {
                    val count = minOf(chunk, content.size - sent)
                    sink.write(content, sent, count)
                    sent += count
                    request.progressBlock?.invoke(sent * 100 / content.size)
                }
            }
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", request.fileParam, file).build()
        send(request, body) { text, error -> completion(Response(text, error)) }
    }

    private fun send(request: HttpRequest, body: RequestBody?, done: (String?, NRError?) -> Unit) {
        val builder = Request.Builder().url(request.url)
            .method(request.method, body ?: if (request.method == "GET") null else RequestBody.create(null, ByteArray(0)))
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                done(null, NRError("connection_error", e.javaClass.simpleName, e.message))
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val text = response.body()?.string() ?: ""
                if (response.isSuccessful) done(text, null)
                else done(null, NRError(response.code().toString(), response.message(), text))
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> parse(text: String, callback: OnDataResponse<T>): T? = when (callback.type) {
        String::class.java -> text as T
        Unit::class.java -> Unit as T
        else -> Gson().fromJson<T>(text, callback.type)
    }

    companion object {
        private val shared by lazy { DataManager() }

        @JvmStatic
        fun getInstance(): DataManager = shared
    }
}
