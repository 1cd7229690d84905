/*
 * Runs the Bold uploader against the local ChatService. setUp creates and starts a chat with
 * pre-chat skipped, waiting for the chatCreated event and then the chatStarted event. Each upload
 * sends bytes named /photos/cat.png, and the completion callback puts the result on a queue. The
 * tests cover a successful upload with progress and token, the error reason for each bad request,
 * and stop() cancelling a running upload.
 */
package com.garrilio.core

import android.Manifest
import com.garrilio.Recorder
import com.garrilio.bold.BoldChat
import com.garrilio.standin.ChatService
import com.nanorep.sdkcore.model.StatementScope
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val events = Recorder()
    /**
     * The listener is held weakly, so the events field is what keeps the Recorder alive.
     */
    private val boldChat = BoldChat().apply { wListener = WeakReference(events) }
    private val uploader = object : UploaderFactory {}.create(StatementScope.BoldScope)!!
    /**
     * The completion callback adds here and result() blocks on it, so a result may arrive from
     * another thread.
     */
    private val results = LinkedBlockingQueue<UploadResult>()

    @Before
    fun setUp() {
        ChatService.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        boldChat.visitorInfo.skipPrechat = true
        boldChat.prepare(app, ChatService.newAccount().key).start()
        events.await("chatCreated")
        boldChat.start()
        events.await("chatStarted")
    }

    @After
    fun tearDown() = boldChat.destruct()

    private fun upload(content: ByteArray, details: AccountDetails? = boldChat.sessionInfo(), onProgress: ProgressHandler? = null) =
        uploader.upload(FileUploadInfo(content).apply { filePath = "/photos/cat.png" }, details, onProgress) { results.add(it) }

    /**
     * If no result comes within 10 seconds, poll returns null and the !! fails the test.
     */
    private fun result(): UploadResult = results.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun fileIsUploadedWithProgressAndToken() {
        // The bytes cycle through 0 to 250, so a lost or shifted chunk would not compare equal.
        val content = ByteArray(100_000) { (it % 251).toByte() }
        val progress = CopyOnWriteArrayList<Int>()
        upload(content, onProgress = { progress.add(it) })
        val result = result() as BoldUploadResults
        assertNull(result.error)
        assertEquals("cat.png", result.data!!.name)
        assertEquals(100, progress.last())
        assertArrayEquals(content, ChatService.uploaded(result.token!!))
    }

    @Test
    fun uploadMistakesAreReported() {
        // No account details gives missing_params_error, empty content gives empty_response_error,
        // and 25 MiB plus one byte (26,214,401 bytes) gives a 413.
        upload(ByteArray(10), details = null)
        assertEquals("missing_params_error", result().error!!.reason)
        upload(ByteArray(0))
        assertEquals("empty_response_error", result().error!!.reason)
        upload(ByteArray(25 * 1024 * 1024 + 1))
        assertEquals("413", result().error!!.reason)
        // No chat on the service has id 1, so its token request is answered with 404 "unknown
        // chat".
        upload(ByteArray(10), details = boldChat.sessionInfo()!!.apply { chatId = "1" })
        result().error!!.let {
            assertEquals("upload_error", it.errorCode)
            assertEquals("404", it.reason)
        }
    }

    @Test
    fun stopCancelsRunningUploads() {
        upload(ByteArray(10))
        assertEquals(1, uploader.activeUploads())
        uploader.stop()
        assertEquals("Canceled", result().error!!.reason)
        // The pause lets the cancelled upload leave the active count.
        Thread.sleep(200)
        assertEquals(0, uploader.activeUploads())
    }
}
