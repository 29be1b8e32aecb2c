/*
 * Captures microphone PCM on Android for the "AudioRecord" Expo module and writes it into a WAV or
 * MP3 file buffer, optionally streaming that buffer through an AudioStreamer. startRecording
 * builds the AudioRecord, the file buffer and the streamer, then starts a background thread that
 * reads chunks, appends them to the buffer and tracks the peak amplitude. Every half second the
 * recorder's periodic notification turns the byte count and peak into duration and dBFS metering,
 * sent as "status" events. stopRecording clears isRecording, decides whether streaming continues,
 * then release joins the thread, frees the recorder and finalizes the file; a foreground service
 * runs between start and stop.
 */
package expo.modules.audiorecord

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf

import expo.modules.audiorecord.AudioRecordService.Actions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import kotlin.math.abs
import kotlin.math.log10

class AudioRecordModule : Module(), StreamerCallback {
  /**
   * Each code string is both exported through Constants and used to reject promises, so JS
   * compares rejections against these exact values.
   */
  enum class ErrorCodes(val code: String) {
    ERR_NO_PERMISSION("E_AUDIO_RECORD_NO_PERMISSION"),
    ERR_INVALID_STATE("E_AUDIO_RECORD_INVALID_STATE"),
    ERR_AUDIO_INPUT_UNAVAILABLE("E_AUDIO_INPUT_NOT_AVAILABLE"),
    ERR_INTERNAL("E_INTERNAL")
  }

  /**
   * Streaming is set up only when meetingId and socketAuthToken are both non-empty; socketUrl
   * alone does nothing.
   */
  class RecordingOptions : Record {
    @Field val sampleRate: Int = 16000
    @Field val channels: Int = 1
    @Field val bitDepth: Int = 16
    @Field val bitRate: Int = 128000
    @Field val container: String = "wav"
    @Field val fileUri: String = ""
    @Field val meetingId: String = ""
    @Field val socketUrl: String = ""
    @Field val socketAuthToken: String = ""
    @Field val notificationAndroid: NotificationOptions = NotificationOptions()
  }

  class NotificationOptions : Record {
    @Field val channelId: String = "default"
    @Field val notificationId: Int = 1
    @Field val channelName: String = "Audio Recording"
    @Field val contentTitle: String = "Recording"
    @Field val contentText: String = "A recording is in progress."
  }

  /**
   * Stored whole by setContext and returned by getContext; nothing else in the module reads it.
   */
  class RecordingContext : Record {
    @Field val title: String = ""
    @Field val notesPrivacy: String = ""
    @Field val meetingId: String = ""
    @Field val fileUri: String = ""
    @Field val startTime: Int = 0
    @Field var durationMillis: Int = 0
  }

  /**
   * Written by module calls and read by the recording thread's loop condition, so clearing it
   * makes the thread exit after its current read.
   */
  @Volatile private var isRecording = false
  /**
   * Takes "inactive", "recording" or "paused"; onPeriodicNotification only reports while it is
   * "recording".
   */
  private var state = "inactive"
  /**
   * Set from streamer callbacks; stopRecording checks for "streaming" to decide whether the upload
   * keeps running.
   */
  private var streamingState: String = "inactive"
  private var durationMillis: Int = 0
  private var metering: Int = 0
  private var audioRecord: AudioRecord? = null
  private var recordingThread: Thread? = null
  private var audioFileBuffer: AudioFileBuffer? = null
  private var audioStreamer: AudioStreamer? = null
  private var options = RecordingOptions()
  /**
   * Written by the recording thread and read or reset by the periodic notification and pause.
   */
  @Volatile private var totalRead = 0
  @Volatile private var maxAmplitude = 0
  /**
   * Keeps startService and stopService from sending a second intent for the same transition.
   */
  private var serviceStarted: Boolean = false

  private val context: Context
    get() = (appContext.reactContext ?: throw Exceptions.ReactContextLost())

  private var recordingContext: RecordingContext? = null

  /**
   * Null arguments leave the stored field unchanged; a status event is always emitted with the
   * merged values.
   */
  private fun updateStatus(newState: String? = null, newDurationMillis: Int? = null, newMetering: Int? = null) {
    newState?.let { state = it }
    newDurationMillis?.let { durationMillis = it }
    newMetering?.let { metering = it }
    sendEvent("status", getStatus())
  }

  /**
   * While recording, the periodic notification already sends status, so this emits only when not
   * recording.
   */
  private fun updateStreamingStatus(newState: String) {
    streamingState = newState
    if (!isRecording) {
      sendEvent("status", getStatus())
    }
    // release the audio streamer if it's idle
    audioFileBuffer?.let {
      // This is the only place the buffer and streamer are dropped, so after stopRecording they
      // live on until the streamer's status update finds the buffer idle.
      if (it.isIdle()) {
        audioStreamer = null
        audioFileBuffer = null
      }
    }
  }

  /**
   * The stack entry is null when no exception is given.
   */
  private fun sendErrorEvent(code: String, message: String, e: Exception? = null) {
    sendEvent(
      "error",
      bundleOf(
        "code" to code,
        "message" to message,
        "stack" to e?.stackTraceToString()
      )
    )
  }

  private fun log(message: String) {
    Log.d("ReactNative", "[AudioRecordModule] $message")
    sendEvent("log", bundleOf("message" to message))
  }

  override fun definition() = ModuleDefinition {
    Name("AudioRecord")
    Events("data", "status", "interrupt", "error", "log", "streamCompleted")

    AsyncFunction("startRecording") { options: RecordingOptions, promise: Promise ->
      startRecording(options, promise)
    }

    AsyncFunction("pauseRecording") { promise: Promise ->
      pauseRecording(promise)
    }

    AsyncFunction("resumeRecording") { promise: Promise ->
      resumeRecording(promise)
    }

    AsyncFunction("stopRecording") { promise: Promise ->
      stopRecording(promise)
    }

    Function("getStatus") {
      return@Function getStatus()
    }

    Function("startService") { notificationAndroid: NotificationOptions ->
      startService(notificationAndroid)
    }

    Function("stopService") {
      stopService()
    }

    Function("setContext") { newContext: RecordingContext ->
      setContext(newContext)
    }

    Function("getContext") {
      return@Function recordingContextBundle()
    }

    Constants(
      "ERR_NO_PERMISSION" to ErrorCodes.ERR_NO_PERMISSION.code,
      "ERR_INVALID_STATE" to ErrorCodes.ERR_INVALID_STATE.code,
      "ERR_AUDIO_INPUT_UNAVAILABLE" to ErrorCodes.ERR_AUDIO_INPUT_UNAVAILABLE.code,
      "ERR_INTERNAL" to ErrorCodes.ERR_INTERNAL.code
    )
  }

  /**
   * Without a file buffer, fileSize and fileReadOffset read as 0.
   */
  private fun getStatus(): Bundle =
    bundleOf(
      "state" to state,
      "durationMillis" to durationMillis,
      "metering" to metering,
      "streamingState" to streamingState,
      "fileSize" to (audioFileBuffer?.fileSize ?: 0L),
      "fileReadOffset" to (audioFileBuffer?.readOffset ?: 0L)
    )

  /**
   * The result sizes both the AudioRecord's internal buffer and the thread's read array, so each
   * read can return up to twice the platform minimum.
   */
  private fun getRecordingBufferSize(options: RecordingOptions): Int =
    AudioRecord.getMinBufferSize(
      options.sampleRate,
      if (options.channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
      getPCMEncoding(options)
    ) * 2

  // Returns the PCM encoding format based on the bit depth specified in the recording options.
  // If the bit depth is set to 16, it returns PCM 16-bit encoding; otherwise, it returns PCM 8-bit unsigned encoding.
  private fun getPCMEncoding(options: RecordingOptions): Int =
    if (options.bitDepth == 16) AudioFormat.ENCODING_PCM_16BIT else AudioFormat.ENCODING_PCM_8BIT

  private fun startRecording(options: RecordingOptions, promise: Promise) {
    if (isRecording) {
      promise.reject(
        ErrorCodes.ERR_INVALID_STATE.code,
        "Recording is already in progress.",
        null
      )
      return
    }

    val channelMode =
      if (options.channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
    val pcmEncoding = getPCMEncoding(options)
    val sampleRate = options.sampleRate
    val bufferSize = getRecordingBufferSize(options)
    val filePath = Uri.parse(options.fileUri).path
    if (filePath == null) {
      promise.reject(
        ErrorCodes.ERR_INVALID_STATE.code,
        "fileUri is required.",
        null
      )
      return
    }

    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED
    ) {
      // If permission is not granted
      promise.reject(
        ErrorCodes.ERR_NO_PERMISSION.code,
        "Missing RECORD_AUDIO permission.",
        null
      )
      return
    }

    log("startRecording: sampleRate: $sampleRate, channelConfig: $channelMode, pcmEncoding: $pcmEncoding, audioSource: ${MediaRecorder.AudioSource.MIC}, bufferSize: $bufferSize")
    audioRecord = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      sampleRate,
      channelMode,
      pcmEncoding,
      bufferSize
    ).apply {
      // The period counts frames, so sampleRate / 2 is half a second of audio; at 16000 Hz that is
      // 8000 frames.
      setPositionNotificationPeriod(sampleRate / 2) // 500ms
    }


    audioRecord?.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
      // 500ms
      override fun onPeriodicNotification(recorder: AudioRecord) {
        onPeriodicNotification()
      }

      override fun onMarkerReached(recorder: AudioRecord) {
        // No-op
      }
    })

    // The counters are reset before the thread starts so duration and metering begin at zero.
    this.options = options
    this.totalRead = 0
    this.maxAmplitude = 0

    try {
      // Any container value other than "mp3" produces a WAV file.
      if (options.container == "mp3") {
        audioFileBuffer = Mp3FileBuffer(
          filePath,
          samplingRate = sampleRate,
          channels = this.options.channels,
          bitRate = this.options.bitRate
        )
      } else {
        audioFileBuffer = WavFileBuffer(
          filePath,
          samplingRate = sampleRate,
          channels = this.options.channels,
          bitsPerSample = this.options.bitDepth
        )
      }

      // stream the recording when a meeting and an auth token are given
      if (options.meetingId.isNotEmpty() && options.socketAuthToken.isNotEmpty()) {
        // The streamer reads from the same file buffer the thread writes to; the buffer was
        // assigned just above.
        audioStreamer = AudioStreamer(
          socketUrl = options.socketUrl,
          authToken = options.socketAuthToken,
          meetingId = options.meetingId,
          audioFileBuffer = audioFileBuffer!!,
          callback = this
        )
        updateStreamingStatus("connecting")
      }

      log("startRecording: start audioRecord")
      audioRecord?.startRecording()
      // The flag is set before the thread starts, otherwise its loop would end at once.
      this.isRecording = true

      recordingThread = Thread({
        val bufferRead = ByteArray(bufferSize)

        // Reads that return zero or a negative error code are skipped, so the loop keeps polling
        // until isRecording is cleared.
        while (isRecording) {
          val bytesRead =
            audioRecord?.read(bufferRead, 0, bufferRead.size)
              ?: 0
          if (bytesRead > 0) {
            // A copy is written because bufferRead is reused by the next read.
            val data = bufferRead.copyOf(bytesRead)

            audioFileBuffer?.writeData(data)

            totalRead += bytesRead
            maxAmplitude = maxOf(
              maxAmplitude,
              getSampleAmplitude(bufferRead, bytesRead)
            )
          }
        }
      }, "AudioRecorder Thread")

      recordingThread?.start()

      // The foreground service starts before the caller is told, so a failure in startService
      // is caught below and rejects the promise.
      startService(options.notificationAndroid)
      updateStatus("recording", 0, 0)
      promise.resolve(bundleOf("uri" to options.fileUri))
    } catch (e: Exception) {
      log("startRecording: error: ${e.stackTraceToString()}")
      isRecording = false
      release()
      promise.reject(
        ErrorCodes.ERR_INTERNAL.code,
        "Internal error: ${e.stackTraceToString()}",
        e
      )
    }
  }

  /**
   * Duration comes from bytes read: at 16000 Hz, mono, 16 bit a second is 32000 bytes, so
   * totalRead 48000 gives 1500 ms. The peak is reset so each report covers only the last period.
   */
  private fun onPeriodicNotification() {
    if (state != "recording") return

    val normalizedAmplitude = amplitudeToDbfs(maxAmplitude)
    maxAmplitude = 0
    updateStatus(
      newDurationMillis = (totalRead * 1000L / (options.sampleRate * options.channels * (options.bitDepth / 8))).toInt(),
      newMetering = normalizedAmplitude.toInt()
    )
  }

  /**
   * The counters are kept, so after resume the duration continues from where it paused;
   * isRecording stays set and the thread keeps looping.
   */
  private fun internalPauseRecording() {
    log("internalPauseRecording")

    maxAmplitude = 0

    audioRecord?.run {
      stop()
      updateStatus("paused", newMetering = 0)
    } ?: run {
      // Thrown when start has not run or release has already cleared the recorder.
      throw CodedException(
        ErrorCodes.ERR_INVALID_STATE.code,
        "audioRecord is null.",
        null
      )
    }
  }

  /**
   * Only CodedException is turned into a rejection; other exceptions from stop() propagate.
   */
  private fun pauseRecording(promise: Promise) {
    try {
      internalPauseRecording()
      promise.resolve()
    } catch (e: CodedException) {
      promise.reject(e)
    }
  }

  /**
   * Metering is left at the 0 set by pause until the next periodic notification.
   */
  private fun internalResumeRecording() {
    log("internalResumeRecording")

    audioRecord?.run {
      startRecording()
      updateStatus("recording")
    } ?: run {
      throw CodedException(
        ErrorCodes.ERR_INVALID_STATE.code,
        "audioRecord is null.",
        null
      )
    }
  }

  private fun resumeRecording(promise: Promise) {
    try {
      internalResumeRecording()
      promise.resolve()
    } catch (e: CodedException) {
      promise.reject(e)
    }
  }

  private fun stopRecording(promise: Promise) {
    log("stopRecording")
    // Cleared first so the recording thread stops before release joins it.
    isRecording = false
    var usingStream = false

    try {
      val buffer = audioFileBuffer
      if (buffer == null) {
        // Rejects before touching the recorder or the service, so neither is stopped on this path.
        promise.reject(ErrorCodes.ERR_INTERNAL.code, "Record is not available", null)
        return
      }
      val readOffset = buffer.readOffset
      val fileSize = buffer.fileSize
      // With fileSize 1000 and readOffset 700 the ratio is 0.7; when streaming, that passes the
      // 0.60 threshold and the streamer is left running.
      val streamedPercent = if (fileSize > 0) (readOffset.toDouble() / fileSize.toDouble()) else 0.0
      usingStream = streamingState == "streaming" && streamedPercent >= 0.60
      if (!usingStream) {
        audioStreamer?.stopStreaming()
      }
    } catch (e: Exception) {
      // A failure here is only logged; usingStream stays false and stopping continues.
      log("failed to calculate streamed percent: $e")
    }

    try {
      log("stopRecording: stopping audioRecord")
      audioRecord?.stop()
      release()

      // Status and the promise are settled before stopService, so a failure in stopService rejects
      // an already resolved promise.
      updateStatus("inactive", newDurationMillis = 0)
      promise.resolve(bundleOf("uri" to options.fileUri, "usingStream" to usingStream))
      stopService()
    } catch (e: Exception) {
      Log.e("ReactNative", "[AudioRecordModule] audioRecord stop error", e)
      promise.reject(ErrorCodes.ERR_INTERNAL.code, "Internal error: $e", e)
    }
  }

  /**
   * The notification fields travel as intent extras; startRecording also calls this, so a service
   * started from JS first is not restarted.
   */
  private fun startService(notificationAndroid: NotificationOptions) {
    if (serviceStarted) return
    log("startService")

    val serviceIntent = Intent(context, AudioRecordService::class.java).apply {
      action = Actions.AUDIO_RECORD_START.toString()
      putExtra("notificationContentTitle", notificationAndroid.contentTitle)
      putExtra("notificationContentText", notificationAndroid.contentText)
      putExtra("notificationChannelId", notificationAndroid.channelId)
      putExtra("notificationId", notificationAndroid.notificationId)
      putExtra("notificationChannelName", notificationAndroid.channelName)
    }
    context.startForegroundService(serviceIntent)
    serviceStarted = true
  }

  private fun stopService() {
    if (!serviceStarted) return
    log("stopService")
    val serviceIntent = Intent(context, AudioRecordService::class.java).apply {
      action = Actions.AUDIO_RECORD_STOP.toString()
    }
    // The stop request goes through startForegroundService too, carrying the AUDIO_RECORD_STOP
    // action.
    context.startForegroundService(serviceIntent)
    serviceStarted = false
  }

  /**
   * The two steps have separate try blocks so each failure is reported as its own error event
   * while the other step still runs.
   */
  private fun release() {
    try {
      log("release: release audioRecord")
      // The recording thread ends its last read and hands its data to the file first.
      recordingThread?.join()
      audioRecord?.release()
      audioRecord = null
    } catch (e: Exception) {
      Log.e("ReactNative", "[AudioRecordModule] audioRecord release error", e)
      sendErrorEvent(ErrorCodes.ERR_INTERNAL.code, "audioRecord release: $e", e)
    }

    // The file is finalized after the recorder is released. This step runs even if releasing the
    // recorder threw.
    try {
      log("release: release wavFile")
      recordingThread = null
      audioFileBuffer?.endRecord()
    } catch (e: Exception) {
      Log.e("ReactNative", "[AudioRecordModule] wavFile release error", e)
      sendErrorEvent(ErrorCodes.ERR_INTERNAL.code, "wavFile release: $e", e)
    }
  }

  /**
   * Steps two bytes at a time for both depths; in 8-bit mode that samples every second byte.
   */
  private fun getSampleAmplitude(buffer: ByteArray, size: Int): Int {
    var max = 0
    for (i in 0..<size step 2) {
      // 16-bit samples are little-endian signed: bytes 0x00, 0x80 give -32768, whose absolute
      // value is 32768. The high byte keeps its sign through toInt, the low byte is masked.
      val sample =
        if (options.bitDepth == 16)
          (buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)
        else
          (buffer[i].toInt() and 0xFF) - 128 // PCM8 is unsigned
      max = maxOf(max, abs(sample))
    }
    return max
  }

  /**
   * Full scale gives 0 dB; a 16-bit peak of 3277 gives about -20 dB. Zero and anything quieter
   * than -160 dB report -160.
   */
  private fun amplitudeToDbfs(amplitude: Int): Double {
    if (amplitude <= 0) return -160.0
    val fullScaleAmplitude = if (options.bitDepth == 16) 32768.0 else 128.0
    val ratio = amplitude.toDouble() / fullScaleAmplitude
    return maxOf(20 * log10(ratio), -160.0)
  }

  /**
   * Returns null until setContext has been called.
   */
  private fun recordingContextBundle(): Bundle? {
    return recordingContext?.let {
      bundleOf(
        "title" to it.title,
        "notesPrivacy" to it.notesPrivacy,
        "meetingId" to it.meetingId,
        "fileUri" to it.fileUri,
        "startTime" to it.startTime,
        "durationMillis" to it.durationMillis
      )
    }
  }

  /**
   * Updates for any meeting other than the current recording's are ignored.
   */
  override fun onStreamStatusUpdate(newState: String, meetingId: String) {
    when (meetingId) {
      options.meetingId -> {
        updateStreamingStatus(newState)
      }
    }
  }

  override fun onStreamLog(message: String) {
    log("audio-streamer: $message")
  }

  /**
   * Forwarded for any meeting id, unlike status updates.
   */
  override fun streamCompleted(meetingId: String) {
    sendEvent("streamCompleted", bundleOf("meetingId" to meetingId))
  }

  /**
   * Replaces the whole context; there is no partial merge.
   */
  private fun setContext(newContext: RecordingContext) {
    recordingContext = newContext
  }
}
