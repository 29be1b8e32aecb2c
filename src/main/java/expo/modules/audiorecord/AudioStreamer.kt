package expo.modules.audiorecord

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Streams a recording to the meeting server while it is made: a "start" message, the audio bytes
 * from the buffer's read offset on, then "end" once recording has ended and all is read. The
 * server's "completed" answer ends the stream.
 */
class AudioStreamer(
    socketUrl: String,
    authToken: String,
    private val meetingId: String,
    private val audioFileBuffer: AudioFileBuffer,
    private val callback: StreamerCallback
) : WebSocketListener() {
    @Volatile private var active = true

    init {
        audioFileBuffer.reading = true
    }

    private val webSocket: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(socketUrl).header("Authorization", "Bearer $authToken").build(),
        this
    )

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(
            JSONObject()
                .put("type", "start")
                .put("meetingId", meetingId)
                .put("sampleRate", audioFileBuffer.samplingRate)
                .put("encode", audioFileBuffer.shouldEncodeAudioInMediaStorage())
                .toString()
        )
        callback.onStreamStatusUpdate("streaming", meetingId)
        thread(name = "AudioStreamer") {
            while (active) {
                val data = audioFileBuffer.read(CHUNK_SIZE)
                when {
                    data == null -> {
                        webSocket.send(JSONObject().put("type", "end").toString())
                        return@thread
                    }
                    data.isEmpty() -> Thread.sleep(20)
                    else -> webSocket.send(data.toByteString())
                }
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JSONObject(text)
        if (message.optString("type") != "completed") return
        callback.onStreamLog("server stored ${message.optLong("bytes")} bytes")
        finish("completed")
        callback.streamCompleted(meetingId)
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!active) return
        callback.onStreamLog("stream failed: $t")
        finish("failed")
    }

    fun stopStreaming() {
        webSocket.cancel()
        finish("inactive")
    }

    private fun finish(state: String) {
        active = false
        audioFileBuffer.endRead()
        callback.onStreamStatusUpdate(state, meetingId)
    }

    private companion object {
        const val CHUNK_SIZE = 16 * 1024
    }
}
