// Stand-in for the meeting server (test and example scope): a WebSocket server on 127.0.0.1 that
// accepts only the token it was started with, stores the audio of each meeting to a file in the
// folder it is given, and answers the end message with the number of bytes it stored.
package expo.modules.stubs

import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class MeetingServer(private val token: String, private val folder: File) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val listening = CountDownLatch(1)
    private val meetings = ConcurrentHashMap<WebSocket, String>()

    val url: String
        get() = "ws://127.0.0.1:$port"

    fun begin() = apply {
        isReuseAddr = true
        start()
        listening.await()
    }

    fun file(meetingId: String) = File(folder, "$meetingId.audio")

    override fun onWebsocketHandshakeReceivedAsServer(
        conn: WebSocket,
        draft: Draft,
        request: ClientHandshake
    ): ServerHandshakeBuilder {
        if (request.getFieldValue("Authorization") != "Bearer $token") {
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong token")
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val json = JSONObject(message)
        when (json.getString("type")) {
            "start" -> json.getString("meetingId").let {
                meetings[conn] = it
                file(it).writeBytes(ByteArray(0))
            }
            "end" -> meetings[conn]?.let {
                conn.send(JSONObject().put("type", "completed").put("meetingId", it).put("bytes", file(it).length()).toString())
            }
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        meetings[conn]?.let { file(it).appendBytes(bytes) }
    }

    override fun onStart() = listening.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        meetings.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}
}
