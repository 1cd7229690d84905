/*
 * Builds STOMP 1.2 frames to send and parses received ones. Each set method resets command,
 * headers and body through build, so one Frame can be reused for each outgoing frame, which
 * toString writes as text. parseFrame fills the same fields from incoming text, and getHeader and
 * findFirstHeader then read them.
 */
package com.garrilio.async.stompclient.okhttpstompclient.model

import java.net.URI

/**
 * A STOMP 1.2 frame: a command, headers and a body, written as text ending with a NUL.
 */
class Frame {
    var command: String = ""
        private set
    var body: String = ""
        private set
    /**
     * A list of pairs rather than a map, so repeated names and insertion order survive; getHeader
     * returns the first match.
     */
    private val headerList = ArrayList<Pair<String, String>>()

    /**
     * The headers as "name:value" lines, or null when there are none.
     */
    val headers: String?
        get() = headerList.takeIf { it.isNotEmpty() }?.joinToString("\n") { "${it.first}:${it.second}" }

    fun getHeader(name: String): String? = headerList.firstOrNull { it.first == name }?.second

    /**
     * Tries names in order and returns the first present header's value; e.g. with names b and a
     * and only a set, it returns a's value.
     */
    fun findFirstHeader(vararg names: String): String? = names.firstNotNullOfOrNull { getHeader(it) }

    fun append(name: String, value: String): Frame = apply { headerList.add(name to value) }

    /**
     * The host header takes the destination's host part, or the whole destination when URI finds
     * no host.
     */
    fun setConnection(destination: String): Frame =
        build(Command.CONNECT, "accept-version" to "1.2", "host" to (URI(destination).host ?: destination))

    fun setSubscribe(destination: String, id: String): Frame =
        build(Command.SUBSCRIBE, "destination" to destination, "id" to id)

    fun setUnsubscribe(destination: String, id: String): Frame =
        build(Command.UNSUBSCRIBE, "destination" to destination, "id" to id)

    /**
     * The destination header is left out when destination is null, while content-type is written
     * either way.
     */
    fun setSend(destination: String?, content: String): Frame =
        build(Command.SEND, *listOfNotNull(destination?.let { "destination" to it }, "content-type" to "application/json").toTypedArray())
            .apply { body = content }

    fun setDisconnection(): Frame = build(Command.DISCONNECT)

    private fun build(command: String, vararg headers: Pair<String, String>): Frame = apply {
        this.command = command
        headerList.clear()
        headerList.addAll(headers)
        body = ""
    }

    /**
     * Reads a received frame; header values are unescaped, except in CONNECTED frames.
     */
    fun parseFrame(text: String) {
        // Leading line breaks, as heart-beats are, are dropped and everything after the first NUL
        // is ignored. The first blank line splits headers from body; with no blank line the whole
        // text is the head and the body is empty.
        val frame = text.trimStart('\r', '\n').substringBefore('\u0000')
        val blank = Regex("\r?\n\r?\n").find(frame)
        val head = (blank?.let { frame.substring(0, it.range.first) } ?: frame).replace("\r", "")
        body = blank?.let { frame.substring(it.range.last + 1) } ?: ""
        val lines = head.split("\n")
        command = lines.first()
        headerList.clear()
        // Lines without a colon are skipped; the name ends at the first colon, so a value keeps
        // any later colons.
        lines.drop(1).filter { it.contains(':') }.forEach {
            val value = it.substringAfter(':')
            headerList.add(it.substringBefore(':') to if (command == Command.CONNECTED) value else unescape(value))
        }
    }

    override fun toString(): String {
        // CONNECT headers are written unescaped, matching the CONNECTED headers that parseFrame
        // leaves unescaped.
        val escape = command != Command.CONNECT
        val lines = headerList.joinToString("") { "${it.first}:${if (escape) escape(it.second) else it.second}\n" }
        return "$command\n$lines\n$body\u0000"
    }

    /**
     * The backslash is escaped first so the backslashes added for \r, \n and : are not doubled.
     */
    private fun escape(value: String) =
        value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c")

    private fun unescape(value: String) =
        value.replace("\\c", ":").replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\")
}
