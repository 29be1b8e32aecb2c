/*
 * The socket is opened with a bearer token at construction. Once it is open, a polling thread
 * reads the buffer in 16 KiB chunks and sends each one as a binary frame. Completion, failure and
 * stopStreaming all go through finish. finish clears the flag that ends the thread and releases
 * the buffer's reading side.
 */
package expo.modules.audiorecord

import android.os.Handler
import android.os.Looper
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
 * server's "completed" answer ends the stream. The callback is called on the main looper, so the
 * creator's own "connecting" comes first.
 */
class AudioStreamer(
    socketUrl: String,
    authToken: String,
    private val meetingId: String,
    private val audioFileBuffer: AudioFileBuffer,
    private val callback: StreamerCallback
) : WebSocketListener() {
    @Volatile private var active = true
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Property initializers run in order, so this runs before the socket exists and the buffer
     * counts as being read before any callback.
     */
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
        mainHandler.post { callback.onStreamStatusUpdate("streaming", meetingId) }
        thread(name = "AudioStreamer") {
            // An empty read sleeps 20 ms before polling again. A stop or failure ends the loop
            // through active without sending "end".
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
        // Only "completed" ends the stream; the logged byte count is 0 if the message has none.
        if (message.optString("type") != "completed") return
        mainHandler.post { callback.onStreamLog("server stored ${message.optLong("bytes")} bytes") }
        // Main-looper posts run in order, so the "completed" status reaches the callback before
        // streamCompleted.
        finish("completed")
        mainHandler.post { callback.streamCompleted(meetingId) }
        // 1000 is the WebSocket normal-closure code.
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!active) return
        mainHandler.post { callback.onStreamLog("stream failed: $t") }
        finish("failed")
    }

    /** Inactive before the cancel, so the cancel's own failure is not reported. */
    fun stopStreaming() {
        finish("inactive")
        webSocket.cancel()
    }

    private fun finish(state: String) {
        active = false
        audioFileBuffer.endRead()
        mainHandler.post { callback.onStreamStatusUpdate(state, meetingId) }
    }

    private companion object {
        const val CHUNK_SIZE = 16 * 1024
    }
}
