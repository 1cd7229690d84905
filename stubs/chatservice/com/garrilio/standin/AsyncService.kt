// The async chat part of the chat service stand-in (not the real service): the config answer
// and a STOMP 1.2 socket that acks each request, keeps each sender's chat and agent messages,
// and lets the operator's side answer, finish a chat or drop a socket.
package com.garrilio.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.MockResponse

object AsyncService {

    class AgentMessage(val id: Long, val text: String, val agentName: String, val timestamp: Long = System.currentTimeMillis())

    class SenderChat(val senderId: String) {
        var closed = false
        val visitorMessages = mutableListOf<String>()
        val agentMessages = mutableListOf<AgentMessage>()
    }

    private val gson = Gson()
    private val ids = AtomicLong(5000)
    private val chats = mutableMapOf<String, SenderChat>()
    private val subscribers = mutableMapOf<String, WebSocket>()
    private val openSockets = mutableSetOf<WebSocket>()

    /** CONNECT frames to leave unanswered, as a stalled server does; their sockets go to `unanswered`. */
    @Volatile var unansweredConnects = 0
    val unanswered = mutableListOf<WebSocket>()

    fun config(account: ChatService.Account): MockResponse = ChatService.json(
        if (!account.asyncEnabled) mapOf("Status" to "error", "Message" to "async chat is not enabled for this account")
        else mapOf("Status" to "success", "StompUrl" to "wss://api.boldchat.com/aid/${account.id}/stomp",
            "OutgoingTopicId" to "/topic/visitor-${account.id}", "Brandings" to account.brandings))

    fun open(account: ChatService.Account?): MockResponse =
        if (account == null) MockResponse().setResponseCode(404)
        else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(this@AsyncService) { openSockets.add(webSocket) } }
            override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String?) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String?) { synchronized(this@AsyncService) { openSockets.remove(webSocket) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(this@AsyncService) { openSockets.remove(webSocket) } }
        })

    @Synchronized
    fun chat(senderId: String): SenderChat? = chats[senderId]

    @Synchronized
    fun isSubscribed(senderId: String): Boolean = subscribers.containsKey(senderId)

    @Synchronized
    fun isOpen(socket: WebSocket): Boolean = socket in openSockets

    // The operator's side

    @Synchronized
    fun agentAnswer(senderId: String, text: String, agentName: String) {
        val message = AgentMessage(ids.incrementAndGet(), text, agentName)
        chats.getValue(senderId).agentMessages.add(message)
        deliver(senderId, mapOf("type" to "agent-answer", "id" to "${message.id}", "content" to content(message)))
    }

    @Synchronized
    fun finishChat(senderId: String) {
        chats.getValue(senderId).closed = true
        deliver(senderId, mapOf("type" to "finish-chat", "id" to "${ids.incrementAndGet()}", "content" to mapOf<String, Any>()))
    }

    /** Cuts the sender's socket without a closing handshake, as a lost network does. */
    @Synchronized
    fun dropSocket(senderId: String) {
        val socket = subscribers.remove(senderId) ?: return
        // Closing the socket's stream closes the connection under the WebSocket at once
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
        (streams.get(socket) as RealWebSocket.Streams).sink.close()
    }

    /** Closes the sender's socket with a closing handshake and the code given, as a server going away does. */
    @Synchronized
    fun closeSocket(senderId: String, code: Int) {
        subscribers.remove(senderId)?.close(code, "going away")
    }

    private fun content(message: AgentMessage) = mapOf("text" to message.text, "timestamp" to message.timestamp,
        "messageId" to "${message.id}", "agentName" to message.agentName)

    private fun deliver(senderId: String, message: Map<String, Any?>) {
        subscribers[senderId]?.send(frame("MESSAGE", "subscription" to "/queue/$senderId",
            "destination" to "/queue/$senderId", "message-id" to "${ids.incrementAndGet()}",
            body = gson.toJson(message)))
    }

    /**
     * Header values go out unescaped, while STOMP 1.2 escapes backslash, colon, CR and LF in the
     * headers of every frame except CONNECT and CONNECTED.
     */
    private fun frame(command: String, vararg headers: Pair<String, String>, body: String = "") =
        command + "\n" + headers.joinToString("") { "${it.first}:${it.second}\n" } + "\n" + body + "\u0000"

    @Synchronized
    private fun receive(socket: WebSocket, text: String) {
        val head = text.substringBefore("\n\n").lines()
        // A repeated header keeps its last value here, while STOMP 1.2 says the first occurrence
        // counts.
        val headers = head.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
        // The body ends at the first NUL and any content-length header is ignored, while STOMP 1.2
        // reads exactly content-length octets when that header is present.
        val body = text.substringAfter("\n\n").substringBefore('\u0000')
        // No RECEIPT frame is ever sent, while a STOMP 1.2 server answers a frame that carries a
        // receipt header, DISCONNECT included, with a RECEIPT.
        when (head.first()) {
            "CONNECT" -> if (unansweredConnects > 0) { unansweredConnects--; unanswered.add(socket) }
                else socket.send(frame("CONNECTED", "version" to "1.2", "heart-beat" to "0,0"))
            "SUBSCRIBE" -> headers["destination"]?.removePrefix("/queue/")?.let { subscribers[it] = socket }
            "UNSUBSCRIBE" -> headers["destination"]?.removePrefix("/queue/")?.let { subscribers.remove(it, socket) }
            "SEND" -> request(JsonParser.parseString(body).asJsonObject)
            "DISCONNECT" -> subscribers.values.removeAll { it == socket }
        }
    }

    /** Acks each request to its sender, with the type's "-ack" and responseTo its id. */
    private fun request(message: JsonObject) {
        val sender = message.get("sender").asString
        val payload = message.getAsJsonObject("payload")
        val type = payload.get("type").asString
        val content = payload.getAsJsonObject("content") ?: JsonObject()
        val chat = chats.getOrPut(sender) { SenderChat(sender) }
        val ack = mutableMapOf<String, Any?>("type" to "$type-ack", "id" to "${ids.incrementAndGet()}",
            "responseTo" to payload.get("id").asString)
        when (type) {
            "start-chat" -> ack["content"] = mapOf("status" to if (chat.closed) "closed" else "chatwithagent")
            "conversation" -> chat.visitorMessages.add(content.get("text")?.asString ?: "")
            "finish-chat" -> chat.closed = true
            "get-history" -> {
                val after = content.get("lastReceivedMessageId")?.asString?.toLongOrNull() ?: 0
                val missed = chat.agentMessages.filter { it.id > after }.map { content(it) }
                // The history follows its ack, as a stored history takes a moment to read
                Thread {
                    Thread.sleep(300)
                    synchronized(this) {
                        deliver(sender, mapOf("type" to "history", "id" to "${ids.incrementAndGet()}",
                            "content" to mapOf("messages" to missed)))
                    }
                }.start()
            }
        }
        deliver(sender, ack)
    }
}
