/*
 * Records through the AudioRecord module under Robolectric while a MeetingServer on a free local
 * port receives the stream of meeting m1. It then checks the status answers, the status and
 * streamCompleted events and the bytes the server stored. record() grants RECORD_AUDIO first and
 * then starts the recording. status() and stop() read the answers of getStatus and stopRecording.
 */
package expo.modules

import android.Manifest
import android.os.Bundle
import expo.modules.audiorecord.AudioFileBuffer
import expo.modules.audiorecord.AudioRecordModule
import expo.modules.stubs.MeetingServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
  @get:Rule val folder = TemporaryFolder()

  private val host = ModuleHost()
  /**
   * lazy, because the TemporaryFolder can't hand out a folder before its rule has run; the server
   * accepts only the token secret.
   */
  private val server by lazy { MeetingServer("secret", folder.newFolder()).begin() }
  private val file get() = folder.root.resolve("meeting.wav")
  /**
   * distinct keeps each state once, at its first arrival, so repeated status events don't show.
   */
  private val streamingStates get() = host.events("status").map { it.getString("streamingState") }.distinct()

  @After fun stopServer() = server.stop()

  private fun record(token: String) {
    shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.call("AudioRecord", "startRecording", mapOf("fileUri" to "file://$file", "meetingId" to "m1", "socketUrl" to server.url, "socketAuthToken" to token))
  }

  private fun status() = host.call("AudioRecord", "getStatus").value as Bundle

  private fun stop() = (host.call("AudioRecord", "stopRecording").value as Bundle).getBoolean("usingStream")

  @Test
  fun `the recording streams to the meeting server to its end`() {
    record("secret")
    var status = Bundle()
    // 32044 is 44 + 32000; the last polled status is kept so that the next check reads one
    // snapshot.
    host.waitFor(5000) { status().also { status = it }.getLong("fileReadOffset") >= 32044 }
    assertEquals(status.getLong("fileSize"), status.getLong("fileReadOffset"))
    assertTrue(stop())
    host.waitFor(5000) { host.events("streamCompleted").isNotEmpty() }

    assertEquals("m1", host.events("streamCompleted").single().getString("meetingId"))
    assertEquals(listOf("inactive", "connecting", "streaming", "completed"), listOf("inactive") + streamingStates)
    val bytes = file.readBytes()
    // The server stored the WAV file's bytes after its first 44, in order.
    assertArrayEquals(bytes.copyOfRange(44, bytes.size), server.file("m1").readBytes())
    assertEquals(0L, status().getLong("fileSize"))
  }

  @Test
  fun `a refused token fails the stream, and status of another meeting is ignored`() {
    record("wrong")
    // The server refuses the token wrong at the handshake, which turns the stream failed.
    host.waitFor(5000) { "failed" in streamingStates }
    val module = host.appContext.modules["AudioRecord"]!!.first as AudioRecordModule
    // A status for m2 while m1 is recorded leaves failed in place.
    module.onStreamStatusUpdate("streaming", "m2")
    assertEquals("failed", status().getString("streamingState"))
    assertFalse(stop())
  }

  @Test
  fun `a stream that has read less than 60 percent at the stop is stopped`() {
    record("secret")
    host.waitFor(5000) { status().getLong("fileReadOffset") >= 16044 }
    val module = host.appContext.modules["AudioRecord"]!!.first
    val buffer = module.javaClass.getDeclaredField("audioFileBuffer").apply { isAccessible = true }.get(module) as AudioFileBuffer
    // The streamer reads nothing more until the stop has weighed what it read.
    buffer.lock.lock()
    // With nothing read, the stop sees less than 60 percent of the file read.
    buffer.readOffset = 0
    // The lock is released when the module's event with that message arrives, so the streamer
    // resumes only then.
    host.onEvent = { if (it.body?.getString("message") == "stopRecording: stopping audioRecord") buffer.lock.unlock() }
    assertFalse(stop())
    host.waitFor(200)
    assertEquals("inactive", status().getString("streamingState"))
    assertTrue(host.events("streamCompleted").isEmpty())
  }
}
