/*
 * Uploads a file in three steps, run as coroutines on the IO dispatcher: it fetches an upload URL
 * and token using session details, sends the file content to that URL, then registers the upload
 * by its token. Every upload is launched as a child of one shared Job, so activeUploads counts
 * these children and stop cancels them while the job itself stays active for later uploads. The
 * account map given to upload is stored as the file's extra. That map supplies extra parameters
 * for the URL request and the accountId and serverSet used for registration. DataManager callbacks
 * resume the suspended steps, and results reach the caller through UploadCompletion.
 */
package com.garrilio.core

import android.util.Log
import com.garrilio.bold.ApiFactory
import com.garrilio.bold.boldchat.core.UploadUrlResponse
import com.nanorep.sdkcore.utils.NRError
import com.nanorep.sdkcore.utils.data.DataManager
import com.nanorep.sdkcore.utils.network.OnDataResponse
import com.nanorep.sdkcore.utils.network.Response
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.*

class BoldLiveUploader : Uploader, CoroutineScope {

    // Parent of every upload coroutine; stop only cancels its children, so the job can still
    // accept new uploads afterwards.
    private var job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    // Counts the job's direct children, which are the coroutines launched by upload that are still
    // running.
    override fun activeUploads(): Int = job.children.count()

    override fun stop() {
        Log.v(TAG, "job has ${job.children.count()} children. going to cancel")
        // Each running upload's awaiting coroutine then lands in the catch block of upload, which
        // reports a Canceled result when its deferred was cancelled.
        job.cancelChildren(CancellationException("uploads were canceled"))
    }

    companion object {

        const val TAG = "uploader"
        /**
         * 25 * 1024 * 1024 = 26214400 bytes; validateFile rejects anything larger with reason
         * "413".
         */
        private const val FileSizeLimit = 25 * 1024 * 1024
    }

    // Without account details no coroutine is started, and the completion receives a
    // missing_params_error at once.
    override fun upload(fileInfo: FileUploadInfo, accountDetails: AccountDetails?, onProgress: ProgressHandler?, uploadCompletion: UploadCompletion?) {

        accountDetails?.let { details ->
            fileInfo.setExtra(details.map)
            upload(fileInfo, onProgress, uploadCompletion)
        } ?: uploadCompletion?.invoke(UploadResult(fileInfo, NRError("upload_error", "missing_params_error","missing upload information")))
    }

    // Runs uploadJob in an async child of a launch named after the file, so a cancellation from
    // stop is caught and reported to the caller as an UploadResult.
    internal fun upload(fileInfo: FileUploadInfo, onProgress: ProgressHandler?, uploadCompletion: UploadCompletion?) {

        launch(coroutineContext + CoroutineName(fileInfo.name)) {
            val results = async(coroutineContext) { uploadJob(fileInfo, onProgress) }
            try {
                Log.d(TAG, "waiting for upload job results...")
                uploadCompletion?.invoke(results.await())
                Log.d(TAG, "${Thread.currentThread().name}>> job done")
            } catch (ex: CancellationException) {
                // Only a cancelled deferred produces the Canceled error result.
                if (results.isCancelled) {
                    uploadCompletion?.invoke(
                        UploadResult(
                            fileInfo,
                            NRError("upload_error", "Canceled", "upload operation was canceled")
                        )
                    )
                }
            }
        }
    }

    // Chains validation, URL fetch, content upload and registration, skipping each later network
    // step once an error is set and returning the shared BoldUploadResults.
    suspend fun uploadJob(fileInfo: FileUploadInfo, onProgress: ProgressHandler? = null): UploadResult {
        // A failed validation returns before any network request is made.
        validateFile(fileInfo)?.let { error -> return UploadResult(fileInfo, error) }
        @Suppress("UNCHECKED_CAST")
        val sessionInfo = fileInfo.getExtra() as? Map<String, String>

        var uploadResults = getUploadUrl(fileInfo, sessionInfo)
        Log.d(TAG, "${Thread.currentThread().name}: got upload url results : $uploadResults")

        // A failed URL fetch is carried forward with no token and doUpload is skipped.
        uploadResults =
            if (uploadResults.error != null) BoldUploadResults(fileInfo, null, uploadResults.error)
            else doUpload(uploadResults, onProgress)
        Log.d(TAG, "${Thread.currentThread().name}: got multipart upload results: $uploadResults")

        // Registration runs only after a successful upload; it returns null on success, which
        // leaves the error unset.
        if (uploadResults.error == null) {
            uploadResults.error = registerUpload(uploadResults)
        }
        Log.d(TAG, "${Thread.currentThread().name}: invoking uploadCompletion")

        // Clears the extra and content on the returned file info, so the result no longer
        // references the account map or the file bytes.
        uploadResults.data?.apply {
            setExtra(null)
            content = null
        }
        return uploadResults
    }

    // For example, a 30 MB file gives "413", size 0 with null content gives missing_params_error,
    // size 0 with content gives empty_response_error, and any other size returns null.
    private fun validateFile(fileInfo: FileUploadInfo): NRError? {
        val size = fileInfo.size
        val (reason, desc) = when {
            size > FileSizeLimit -> "413" to "file exceeds limit of 25MB"
            size == 0 -> if (fileInfo.content == null) "missing_params_error" to "Upload file is invalid" else "empty_response_error" to "upload content is empty"
            else -> null to null
        }
        return reason?.let { NRError("upload_error", reason, desc) }
    }

    suspend fun doUpload(uploadResults: BoldUploadResults, onProgress: ProgressHandler? = null): BoldUploadResults =
        suspendCancellableCoroutine { cont ->

            Log.i(TAG, "Uploading: ${Thread.currentThread().name}, uploadResults: $uploadResults}")

            // Without file info the error is set and the continuation resumes at once, with no
            // request sent.
            val fileInfo = uploadResults.data ?: return@suspendCancellableCoroutine run {
                uploadResults.error = NRError("upload_error", "missing_params_error")
                cont.resume(uploadResults)
            }
            val content = fileInfo.content!!

            ApiFactory.createUploadRequest(fileInfo.uploadUrl ?: "", fileInfo.name, content).apply {
                progressBlock = onProgress
                Log.i(TAG, "${Thread.currentThread().name}: uploadRequest: ${this}")
                // The response error, or null on success, is stored on the same results object, so
                // the token and file info reach registerUpload.
                DataManager.getInstance().upload(this) { response ->
                    uploadResults.error = response.error
                    Log.i(TAG, "${Thread.currentThread().name}: on upload completion, uploadResults: $uploadResults")
                    cont.resume(uploadResults)
                }
            }
        }

    // Builds the request from name, size and type, then adds the session info, whose values
    // replace these on any clashing key; missing session info fails without a request.
    suspend fun getUploadUrl(fileInfo: FileUploadInfo, sessionInfo: Map<String, String>?): BoldUploadResults =
        sessionInfo?.let {
            suspendCancellableCoroutine<BoldUploadResults?> { cont ->
                val params = mutableMapOf("fileName" to fileInfo.name, "fileSize" to fileInfo.size.toString(),"fileType" to fileInfo.type)
                params.putAll(it)
                val uploadRequest = ApiFactory.createUploadUrlRequest(params)

                DataManager.getInstance().fetchData(uploadRequest, object : OnDataResponse<UploadUrlResponse> {

                    override val type: Type
                        get() = UploadUrlResponse::class.java

                    override fun onError(error: NRError) {
                        Log.e(TAG, "!!! failed to get upload url: $error")
                        error.let {
                            // The original error code moves into reason and errorCode becomes
                            // "upload_error".
                            it.reason = it.errorCode
                            it.errorCode = "upload_error"
                            it.description = "failed to get upload url"
                        }
                        cont.resume(BoldUploadResults(fileInfo, error = error))
                    }

                    override fun onResponse(response: Response<UploadUrlResponse>) {
                        // An error response and a response without data both go through onError;
                        // on success the URL is stored on the file info and the token is kept in
                        // the results.
                        response.error?.let { onError(it) }
                                ?: response.data?.let { data ->
                                    fileInfo.uploadUrl = data.uploadUrl
                                    cont.resume(BoldUploadResults(fileInfo, data.token))
                                } ?: onError(NRError("upload_error", "empty_response_error"))
                    }
                })
            }
        } ?: BoldUploadResults(fileInfo, error = NRError("upload_error", "missing_params_error", "session info is missing"))

    // Reads accountId and serverSet from the file's extra, using an empty string when missing,
    // asks the server to validate the token, and resumes with null on success or the adjusted
    // error.
    suspend fun registerUpload(uploadResults: BoldUploadResults) = suspendCancellableCoroutine<NRError?> { cont ->
        Log.d(TAG, "registerUpload:${Thread.currentThread().name}: token = ${uploadResults.token}, name = ${uploadResults.data?.name}")

        @Suppress("UNCHECKED_CAST")
        val accountInfo = uploadResults.data?.getExtra() as? Map<String, String>
        val accountId = accountInfo?.get("accountId") ?: ""
        val serverSet = accountInfo?.get("serverSet") ?: ""

        val registerRequest = ApiFactory.createValidateUploadRequest(accountId, uploadResults.token ?: "", serverSet)
        // Replaces the file's uploadUrl with the register request's URL, so the returned result
        // carries that URL.
        uploadResults.data?.uploadUrl = registerRequest.url

        DataManager.getInstance().fetchData(registerRequest, object : OnDataResponse<Unit> {

            override val type: Type
                get() = Unit::class.java

            override fun onError(error: NRError) {
                Log.e(TAG, "!!! failed to register uploaded file: $error")
                error.let {
                    // Keeps an existing reason, unlike getUploadUrl, which always overwrites it
                    // with the error code.
                    it.reason = it.reason ?: it.errorCode
                    it.errorCode = "upload_error"
                    it.description = "failed to register uploaded file"
                }
                cont.resume(error)
            }

            override fun onResponse(response: Response<Unit>) {
                // An error in the response fails the registration, as in getUploadUrl. Otherwise
                // the resume is run from a coroutine in this uploader's context rather than
                // directly on the callback's thread.
                response.error?.let { onError(it) } ?: GlobalScope.launch(this@BoldLiveUploader.coroutineContext) {
                    withContext(coroutineContext) {
                        cont.resume(null)
                    }
                }
            }
        })
    }

    // Simulates an upload with two one-second delays, the second on the Main dispatcher, and then
    // reports success through the completion on that dispatcher.
    suspend fun dummyUpload(fileInfo: FileUploadInfo, uploadCompletion: UploadCompletion?) {
        Log.d(TAG, "starting to upload ${fileInfo.name} ...")
        delay(1000)
        withContext(Dispatchers.Main) {
            Log.d(TAG, "uploaded 50%")
            delay(1000)
            Log.d(TAG, "upload completed for ${fileInfo.name}")

            uploadCompletion?.invoke(UploadResult(fileInfo))
        }
    }
}
