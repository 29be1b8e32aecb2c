/*
 * Drives AudioRecordModule through ModuleHost against the Microphone stub. It checks the WAV and
 * MP3 files written, the half-second status events, pause and resume, the rejection codes, and the
 * standalone service and context calls. Helpers grant the permission and record to a file in the
 * temporary folder. recordUntil waits on status events rather than wall time, so the checks follow
 * the audio clock.
 */
package expo.modules

import android.Manifest
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import expo.modules.audiorecord.AudioRecordModule
import expo.modules.audiorecord.AudioRecordService
import expo.modules.audiorecord.WavFileBuffer
import expo.modules.stubs.Microphone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioRecordTest {
  @get:Rule val folder = TemporaryFolder()

  private val host = ModuleHost()
  /**
   * A getter, because the folder's root exists only once the rule has run.
   */
  private val file get() = folder.root.resolve("rec")
  private val statuses get() = host.events("status")

  private fun record(vararg options: Pair<String, Any?>): Bundle {
    shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Options are merged after fileUri, so a caller's pair with the same key wins.
    return host.call("AudioRecord", "startRecording", mapOf("fileUri" to "file://$file", *options)).value as Bundle
  }

  private fun stop() = host.call("AudioRecord", "stopRecording").value as Bundle

  /** Waits for the periodic status at [millis] of audio. */
  private fun recordUntil(millis: Int) = host.waitFor(5000) { statuses.any { it.getInt("durationMillis") == millis } }

  /**
   * The 44-byte WAV header, read little-endian as RIFF stores it.
   */
  private fun header() = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)

  @Test
  fun `a WAV recording holds the bytes fed in under a header with their size`() {
    val started = record("notificationAndroid" to mapOf("channelId" to "rec", "notificationId" to 3, "contentTitle" to "Standup"))
    assertEquals("file://$file", started.getString("uri"))
    assertEquals("recording", statuses.last().getString("state"))
    val notification = shadowOf(host.application.getSystemService(NotificationManager::class.java)).getNotification(3)
    assertEquals("rec", notification.channelId)
    recordUntil(1000)

    val stopped = stop()
    assertEquals("file://$file", stopped.getString("uri"))
    assertFalse(stopped.getBoolean("usingStream"))
    assertEquals("inactive", statuses.last().getString("state"))
    assertFalse(host.isRunning(AudioRecordService::class.java))
    val bytes = file.readBytes()
    val header = header()
    // The RIFF size is the file minus 8 bytes; the data size is the file minus the 44-byte header.
    assertEquals(bytes.size - 8, header.getInt(4))
    assertEquals(bytes.size - 44, header.getInt(40))
    // PCM format 1, mono, 16000 Hz, 16000 × 1 × 2 = 32000 bytes a second, 2-byte frames, 16 bits.
    assertEquals(listOf<Number>(1, 1, 16000, 32000, 2, 16), listOf(header.getShort(20), header.getShort(22), header.getInt(24), header.getInt(28), header.getShort(32), header.getShort(34)).map { it.toInt() })
    // One second of 16-bit mono audio is at least 32000 data bytes.
    assertTrue(bytes.size - 44 >= 32000)
    assertArrayEquals(Microphone.delivered.toByteArray(), bytes.copyOfRange(44, bytes.size))
  }

  @Test
  fun `an MP3 recording is MP3 frames as long as the audio`() {
    record("container" to "mp3", "channels" to 2)
    recordUntil(1000)
    stop()
    // Waits so the file is read only after work that follows the stop has had time to run.
    host.waitFor(1000)
    val bytes = file.readBytes()
    // MPEG-2 Layer III at 16 kHz: 576 samples a frame, 72 * bitrate / 16000 bytes plus padding.
    val kbps = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    var frames = 0
    var at = 0
    // Walks the file frame by frame. Each frame must start with the two sync bytes checked below.
    // Its length comes from the bitrate index in the high four bits of the third byte and from the
    // padding bit. E.g. index 4 is 32 kbps, giving 72 × 32 × 1000 / 16000 = 144 bytes, or 145 with
    // padding.
    while (at < bytes.size) {
      assertEquals(0xFF, bytes[at].toInt() and 0xFF)
      assertEquals(0xF3, bytes[at + 1].toInt() and 0xFF)
      at += 72 * kbps[(bytes[at + 2].toInt() shr 4) and 15] * 1000 / 16000 + ((bytes[at + 2].toInt() shr 1) and 1)
      frames++
    }
    // Ending exactly at the file's end means no partial frame or stray bytes.
    assertEquals(bytes.size, at)
    // One second at 16 kHz is 16000 samples; the upper bound leaves room for extra frames around
    // the stop.
    assertTrue("$frames frames", frames * 576 in 16000..21000)
  }

  @Test
  fun `status comes every half second with duration and metering, and none is written while paused`() {
    record()
    recordUntil(1000)
    // Statuses come at 0, 500 and 1000 ms of audio. The first carries metering 0 and the later
    // ones −6 from the stub's input.
    assertEquals(listOf(0, 500, 1000), statuses.map { it.getInt("durationMillis") })
    assertEquals(listOf(0, -6, -6), statuses.map { it.getInt("metering") })

    assertTrue(host.call("AudioRecord", "pauseRecording").settled)
    assertEquals("paused", statuses.last().getString("state"))
    // The size is taken 300 ms after the pause so a write already in flight has landed. 700 ms
    // later it must be unchanged.
    host.waitFor(300)
    val size = file.length()
    host.waitFor(700)
    val status = host.call("AudioRecord", "getStatus").value as Bundle
    // The read offset is 44 with nothing streamed, because readOffset never falls inside the WAV
    // header.
    assertEquals(listOf("paused", size, 44L, "inactive"), listOf(status.getString("state"), status.getLong("fileSize"), status.getLong("fileReadOffset"), status.getString("streamingState")))
    assertEquals(size, file.length())
    // Three "recording" statuses means none were added while paused.
    assertEquals(3, statuses.count { it.getString("state") == "recording" })

    host.call("AudioRecord", "resumeRecording")
    assertEquals("recording", statuses.last().getString("state"))
    Microphone.level = null
    val count = statuses.size
    // Waiting for two more statuses ensures at least one comes after the level was cleared.
    host.waitFor(5000) { statuses.size > count + 1 }
    assertTrue(file.length() > size)
    // Silence meters −160, the value amplitudeToDbfs gives for 0.
    assertEquals(-160, statuses.last().getInt("metering"))
  }

  @Test
  fun `8-bit audio is metered in dBFS and a stereo header describes it`() {
    // Robolectric's AudioRecord takes no 8-bit format, so the module's metering is called directly.
    val module = host.appContext.modules["AudioRecord"]!!.first
    // Puts 8-bit options in place through reflection on the private fields.
    val options = AudioRecordModule.RecordingOptions().apply { javaClass.getDeclaredField("bitDepth").apply { isAccessible = true }.setInt(this, 8) }
    module.javaClass.getDeclaredField("options").apply { isAccessible = true }.set(module, options)
    fun call(name: String, vararg args: Any) =
      module.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(module, *args)
    val amplitude = call("getSampleAmplitude", byteArrayOf(0x80.toByte(), 0, 64, 0), 4) as Int
    assertEquals(64, amplitude)
    // −6 agrees with 20 × log10(64 / 128) ≈ −6.02, cut to an integer by toInt.
    assertEquals(-6, (call("amplitudeToDbfs", amplitude) as Double).toInt())
    assertEquals(-160.0, call("amplitudeToDbfs", 0))

    WavFileBuffer(file.path, 16000, 2, 8).apply { repeat(50) { writeData(ByteArray(100)) } }.endRecord()
    // 50 writes of 100 bytes give 5000 data bytes, plus the 44-byte header.
    assertEquals(5044L, file.length())
    val header = header()
    // Stereo 8-bit: 16000 × 2 × 1 = 32000 bytes a second, and 2-byte frames.
    assertEquals(listOf(5000, 2, 16000, 32000, 2, 8), listOf(header.getInt(40), header.getShort(22), header.getInt(24), header.getInt(28), header.getShort(32), header.getShort(34)).map { it.toInt() })
  }

  @Test
  fun `calls that the state forbids are rejected with the exported codes`() {
    val constants = host.appContext.modules["AudioRecord"]!!.second.constants
    fun rejection(function: String, vararg args: Any?) = host.call("AudioRecord", function, *args).error!!.code

    assertEquals(constants["ERR_INVALID_STATE"], rejection("pauseRecording"))
    assertEquals(constants["ERR_INVALID_STATE"], rejection("resumeRecording"))
    // Stopping with nothing recording is an internal error, not an invalid state.
    assertEquals(constants["ERR_INTERNAL"], rejection("stopRecording"))
    assertEquals(constants["ERR_NO_PERMISSION"], rejection("startRecording", mapOf("fileUri" to "file://$file")))
    record()
    assertEquals(constants["ERR_INVALID_STATE"], rejection("startRecording", mapOf("fileUri" to "file://$file")))
    assertTrue(host.events("log").any { it.getString("message")!!.startsWith("startRecording") })
    stop()

    // A foreground service can't start from the background: the start fails and nothing records.
    val background = ModuleHost(object : ContextWrapper(host.application) {
      override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed in the background")
    })
    assertEquals(constants["ERR_INTERNAL"], background.call("AudioRecord", "startRecording", mapOf("fileUri" to "file://$file")).error?.code)
    assertEquals("inactive", (background.call("AudioRecord", "getStatus").value as Bundle).getString("state"))
  }

  @Test
  fun `the service starts and stops on its own, and the context is kept`() {
    host.call("AudioRecord", "startService", mapOf("channelId" to "rec", "notificationId" to 5, "contentText" to "Ready"))
    assertEquals("rec", host.notifications.single().channelId)
    host.call("AudioRecord", "stopService")
    assertFalse(host.isRunning(AudioRecordService::class.java))
    assertTrue(host.notifications.isEmpty())

    // A new host has no context set, so getContext resolves null.
    assertNull(host.call("AudioRecord", "getContext").value)
    host.call("AudioRecord", "setContext", mapOf("title" to "Standup", "startTime" to 1700))
    val context = host.call("AudioRecord", "getContext").value as Bundle
    assertEquals("Standup" to 1700, context.getString("title") to context.getInt("startTime"))
  }
}
