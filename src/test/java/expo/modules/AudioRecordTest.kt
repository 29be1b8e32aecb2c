package expo.modules

import android.Manifest
import android.os.Bundle
import expo.modules.stubs.Microphone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

  private fun record(vararg options: Pair<String, Any?>): String {
    shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val uri = "file://" + folder.root.resolve("rec").absolutePath
    val answer = host.call("AudioRecord", "startRecording", mapOf("fileUri" to uri, *options))
    assertEquals(uri, (answer.value as Bundle).getString("uri"))
    return uri
  }

  @Test
  fun `a WAV recording holds the bytes fed in under a header with their size`() {
    record()
    host.waitFor(1100)
    val stopped = host.call("AudioRecord", "stopRecording").value as Bundle
    val file = folder.root.resolve("rec").readBytes()
    val header = ByteBuffer.wrap(file, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(false, stopped.getBoolean("usingStream"))
    assertEquals(file.size - 44, header.getInt(40))
    assertEquals(file.size - 8, header.getInt(4))
    assertTrue(file.size - 44 >= 32000)
    assertArrayEquals(Microphone.delivered.toByteArray().copyOf(file.size - 44), file.copyOfRange(44, file.size))
  }
}
