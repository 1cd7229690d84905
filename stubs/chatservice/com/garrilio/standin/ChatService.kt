// A stand-in of the remote chat service (not the real service), for the tests and the example.
// One MockWebServer on 127.0.0.1:443 with TLS for *.boldchat.com serves the visitor chat API,
// the async chat's config and STOMP socket (AsyncService), and file uploads, all computed from
// the state kept here. Plain methods play the operator's side.
package com.garrilio.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object ChatService {

    class Field(val key: String, val type: String, val label: String, val required: Boolean,
                val options: List<Pair<String, String>> = listOf())

    class Account(val id: Long, val key: String) {
        @Volatile var operatorsAvailable = true
        @Volatile var unavailableReason = "no_operators"
        @Volatile var answerTimeout = 0
        @Volatile var asyncEnabled = true
        val brandings = mutableMapOf(
            "api#prechat#intro" to "Tell us who you are", "api#prechat#start" to "Start chat",
            "api#chat#operator" to "Operator", "api#label#name" to "Your name", "api#label#email" to "Email",
            "api#label#department" to "Department", "api#department#sales" to "Sales",
            "api#postchat#intro" to "How did we do?", "api#label#rating" to "Rating",
            "api#unavailable#intro" to "Nobody is here, leave us your email")
        val settings = mutableMapOf("EnableFileTransfer" to "true", "ShowTranscriptButton" to "false")
        val departments = listOf(mapOf("Name" to "Sales", "DepartmentID" to "11", "Language" to "en"))
        val preChat = listOf(Field("first_name", "text", "api#label#name", true),
            Field("email", "email", "api#label#email", false),
            Field("department", "select", "api#label#department", false, listOf("api#department#sales" to "11")))
        val postChat = listOf(Field("rating", "text", "api#label#rating", true), Field("email", "email", "api#label#email", false))
        val unavailableForm = listOf(Field("email", "email", "api#label#email", true))
    }

    class Message(val id: Long, val personType: String, val name: String, val text: String,
                  val created: Long = System.currentTimeMillis())

    class Chat(val id: Long, val clientId: Long, val visitorId: Long, val account: Account, val preChatOffered: Boolean) {
        var started: Long? = null
        var answered: Long? = null
        var ended: Long? = null
        var endedReason: String? = null
        var unavailableReason: String? = null
        var queuePosition = 0
        var operatorName: String? = null
        var operatorTyping = false
        var visitorTyping = false
        var lastPing = 0L
        val messages = mutableListOf<Message>()
        val fields = mutableMapOf<String, String>()
        val postChatFields = mutableMapOf<String, String>()
        val unavailableFields = mutableMapOf<String, String>()
    }

    private val gson = Gson()
    private val ids = AtomicLong(1000)
    private val accounts = mutableMapOf<Long, Account>()
    private val chats = mutableMapOf<Long, Chat>()
    private val uploads = mutableMapOf<String, Pair<Long, ByteArray?>>()
    private var server: MockWebServer? = null

    /** Starts the server once for this JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val password = "standin".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            setProtocols(listOf(Protocol.HTTP_1_1))
            setDispatcher(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
            })
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** A new account; its key is "accountId:keyId:secret". */
    @Synchronized
    fun newAccount(): Account = ids.incrementAndGet().let { id ->
        Account(id, "$id:${ids.incrementAndGet()}:secret${System.nanoTime()}").also { accounts[id] = it }
    }

    @Synchronized
    fun chat(chatId: Long): Chat = chats.getValue(chatId)

    // The operator's side

    @Synchronized
    fun accept(chatId: Long, operatorName: String) = chat(chatId).run {
        answered = System.currentTimeMillis()
        queuePosition = 0
        this.operatorName = operatorName
    }

    @Synchronized
    fun setQueuePosition(chatId: Long, position: Int) { chat(chatId).queuePosition = position }

    @Synchronized
    fun operatorTyping(chatId: Long, typing: Boolean) { chat(chatId).operatorTyping = typing }

    @Synchronized
    fun operatorWrite(chatId: Long, text: String) = chat(chatId).run {
        operatorTyping = false
        messages.add(Message(ids.incrementAndGet(), "operator", operatorName ?: "", text))
    }

    @Synchronized
    fun operatorEnd(chatId: Long) = chat(chatId).run { end("operator") }

    private fun Chat.end(reason: String) {
        if (ended == null) {
            ended = System.currentTimeMillis()
            endedReason = reason
        }
    }

    // The HTTP side

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?').trim('/').split('/')
        return when {
            path.size == 3 && path[0] == "aid" && path[2] == "stomp" -> AsyncService.open(accounts[path[1].toLong()])
            // A refused key gets a 401 without a WWW-Authenticate header, which HTTP requires on
            // every 401 response.
            path[0] == "aid" -> authorized(path[1].toLong(), request)?.let { account ->
                if (path.last() == "getAsyncChatConfig") AsyncService.config(account)
                else json(visitorApi(account, path.last(), body(request)))
            } ?: MockResponse().setResponseCode(401).setBody("the API key was refused")
            path[0] == "account-id" -> upload(path, request)
            path[0] == "files" -> store(path[1], request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun authorized(accountId: Long, request: RecordedRequest): Account? = accounts[accountId]?.takeIf {
        // The header must match byte for byte, so a scheme written in another case, such as
        // "basic", is refused, although HTTP treats auth-scheme names as case-insensitive.
        request.getHeader("Authorization") == "Basic " + Base64.getEncoder().encodeToString(it.key.toByteArray())
    }

    private fun body(request: RecordedRequest): JsonObject =
        request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()

    internal fun json(answer: Map<String, Any?>) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(answer.filterValues { it != null }))

    private fun error(message: String) = mapOf("Status" to "error", "Message" to message)

    private fun success(vararg values: Pair<String, Any?>) = mapOf("Status" to "success") + values

    private fun form(fields: List<Field>) = mapOf("Fields" to fields.map { field ->
        mapOf("Key" to field.key, "Type" to field.type, "Label" to field.label, "Required" to field.required,
            "Options" to field.options.map { mapOf("Name" to it.first, "Value" to it.second) })
    })

    /** The name of the first required field left empty, if any. */
    private fun missing(fields: List<Field>, values: Map<String, String>) =
        fields.firstOrNull { it.required && values[it.key].isNullOrBlank() }?.key

    private fun JsonObject.fieldValues(): Map<String, String> =
        getAsJsonObject("Fields")?.entrySet()?.associate { it.key to it.value.asString } ?: mapOf()

    private fun JsonObject.long(name: String): Long = get(name)?.takeIf { !it.isJsonNull }?.asString?.toLongOrNull() ?: 0

    private fun visitorApi(account: Account, method: String, body: JsonObject): Map<String, Any?> {
        when (method) {
            "createChat" -> {
                val skip = body.get("SkipPreChat")?.asString == "true"
                val chat = Chat(ids.incrementAndGet(), ids.incrementAndGet(),
                    body.long("VisitorID").takeIf { it != 0L } ?: ids.incrementAndGet(), account, !skip)
                chats[chat.id] = chat
                val created = success("ChatID" to chat.id, "ClientID" to chat.clientId, "VisitorID" to chat.visitorId,
                    "AnswerTimeout" to account.answerTimeout, "Brandings" to account.brandings, "Settings" to account.settings)
                if (!account.operatorsAvailable) {
                    chat.unavailableReason = account.unavailableReason
                    return created + mapOf("UnavailableReason" to account.unavailableReason, "UnavailableForm" to form(account.unavailableForm))
                }
                return created + mapOf("PreChat" to if (skip) null else form(account.preChat))
            }
            "getChatAvailability" -> return success("Available" to account.operatorsAvailable,
                "UnavailableReason" to if (account.operatorsAvailable) null else account.unavailableReason)
            "getAvailableDepartments" -> return success("Departments" to account.departments)
        }
        val chat = chats[body.long("ChatID")]?.takeIf { it.account == account && it.clientId == body.long("ClientID") }
            ?: return error("unknown chat")
        return when (method) {
            "startChat" -> {
                val fields = body.fieldValues()
                val missing = if (chat.preChatOffered) missing(account.preChat, fields) else null
                when {
                    missing != null -> error("required field is empty: $missing")
                    !account.operatorsAvailable -> {
                        chat.unavailableReason = account.unavailableReason
                        success("UnavailableReason" to account.unavailableReason, "UnavailableForm" to form(account.unavailableForm))
                    }
                    else -> {
                        chat.fields.putAll(fields)
                        chat.started = System.currentTimeMillis()
                        chat.queuePosition = 1
                        success()
                    }
                }
            }
            "getChatUpdates" -> success(
                "Answered" to chat.answered, "Ended" to chat.ended, "EndedReason" to chat.endedReason,
                "QueuePosition" to chat.queuePosition, "UnavailableFormEnabled" to true,
                "Typers" to listOfNotNull(chat.operatorName?.let {
                    mapOf("PersonID" to chat.id * 10, "PersonType" to "operator", "Name" to it,
                        "Typing" to chat.operatorTyping, "ImageURL" to "https://api.boldchat.com/avatar/${chat.id}")
                }),
                "Messages" to chat.messages.filter { it.id > body.long("LastMessageID") }.map {
                    mapOf("MessageID" to it.id, "PersonType" to it.personType, "Name" to it.name, "Text" to it.text, "Created" to it.created)
                })
            "sendMessage" -> {
                chat.visitorTyping = false
                chat.messages.add(Message(ids.incrementAndGet(), "visitor", chat.fields["first_name"] ?: "Visitor", body.get("Text").asString))
                success()
            }
            "visitorTyping" -> success().also { chat.visitorTyping = body.get("Typing").asBoolean }
            "pingChat" -> success().also { chat.lastPing = System.currentTimeMillis() }
            "finishChat" -> {
                chat.end("visitor")
                success("EndedReason" to chat.endedReason, "PostChat" to if (chat.answered != null) form(account.postChat) else null)
            }
            "getUnavailableForm" -> {
                chat.end("visitor")
                chat.unavailableReason = body.get("Reason")?.asString
                success("UnavailableForm" to form(account.unavailableForm))
            }
            "submitPostChat" -> body.fieldValues().let { fields ->
                missing(account.postChat, fields)?.let { error("required field is empty: $it") }
                    ?: success().also { chat.postChatFields.putAll(fields) }
            }
            "submitUnavailableEmail" -> body.fieldValues().let { fields ->
                missing(account.unavailableForm, fields)?.let { error("required field is empty: $it") }
                    ?: success().also { chat.unavailableFields.putAll(fields) }
            }
            else -> error("unknown method $method")
        }
    }

    // Uploads: a token for a chat the service knows, the bytes sent to its address, then the
    // token registered once its bytes came.

    @Synchronized
    fun uploaded(token: String): ByteArray? = uploads[token]?.second

    private fun upload(path: List<String>, request: RecordedRequest): MockResponse {
        if (path.size == 5 && request.method == "PUT") {
            return if (uploads[path[4]]?.second != null) json(mapOf("token" to path[4]))
            else MockResponse().setResponseCode(409).setBody("nothing was uploaded for this token")
        }
        val body = body(request)
        val chat = chats[body.long("chatId")]?.takeIf {
            it.account.id == path[1].toLongOrNull() && it.clientId == body.long("clientId") && it.ended == null
        } ?: return MockResponse().setResponseCode(404).setBody("unknown chat")
        val token = "t${ids.incrementAndGet()}"
        uploads[token] = chat.id to null
        return json(mapOf("token" to token, "uploadUrl" to "https://upload.boldchat.com/files/$token"))
    }

    /** Keeps the file part of a multipart/form-data body. */
    private fun store(token: String, request: RecordedRequest): MockResponse {
        val chatId = uploads[token]?.first ?: return MockResponse().setResponseCode(404)
        // The boundary is taken as everything after "boundary=", quotes and any later parameters
        // included, while multipart media types allow a quoted boundary value.
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")
        val body = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        val part = body.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }
            ?: return MockResponse().setResponseCode(400).setBody("no file part")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        uploads[token] = chatId to content.toByteArray(Charsets.ISO_8859_1)
        return json(mapOf("token" to token))
    }
}
