/*
 * Drives the ShareTarget module through ModuleHost under Robolectric. A test puts a share intent
 * on the activity or passes one to AppContext.onNewIntent. It then reads getInitialShare's answer
 * or the onDataReceived events. A shared file comes back in the answer's files list as a uri to a
 * copy in cacheDir/shared, which cleanup deletes.
 */
package expo.modules

import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTargetTest {
  /**
   * Holds the source files for fileShare; JUnit deletes it after each test.
   */
  @get:Rule val folder = TemporaryFolder()

  private val host = ModuleHost()
  private val activity get() = host.activityController.get()

  private fun initialShare() = host.call("ShareTarget", "getInitialShare").value as Bundle?

  @Suppress("DEPRECATION")
  private fun Bundle.file() = (getSerializable("files") as List<*>).single() as Bundle

  @Test
  fun `a shared text is delivered once`() {
    activity.intent = host.textShare("Look at this")
    assertEquals("Look at this", initialShare()!!.getString("text"))
    // The intent is unchanged, yet the second call finds nothing: a share is answered only once.
    assertNull(initialShare())
  }

  @Test
  fun `a file from another app is copied into the cache, and cleanup deletes the copy`() {
    // A counting byte pattern, so a truncated or reordered copy fails the byte comparison below.
    val original = folder.newFile("photo.png").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    activity.intent = host.fileShare(original, "image/png")
    val file = initialShare()!!.file()
    val copy = File(Uri.parse(file.getString("uri")).path!!)
    assertEquals(File(activity.cacheDir, "shared/photo.png"), copy)
    assertEquals(listOf("photo.png", 3000L, "image/png"), listOf(file.getString("name"), file.getLong("size"), file.getString("type")))
    assertArrayEquals(original.readBytes(), copy.readBytes())

    host.call("ShareTarget", "cleanup")
    assertFalse(copy.exists())
  }

  @Test
  fun `a share while the app runs is sent as an event, and one that can't be read is dropped`() {
    // Stands for a share that arrives while the app runs, which goes out as an onDataReceived
    // event.
    host.appContext.onNewIntent(host.textShare("Another one"))
    assertEquals("Another one", host.events("onDataReceived").single().getString("text"))
    // deleted.png was never created, so it can't be read; the count staying at 1 shows that no
    // event was sent for it.
    host.appContext.onNewIntent(host.fileShare(File(folder.root, "deleted.png"), "image/png"))
    assertEquals(1, host.events("onDataReceived").size)
  }

  @Test
  fun `only a send with a type from another app's content provider is taken, and its copy stays in the cache`() {
    val original = folder.newFile("photo.png")
    val shared = host.fileShare(original, "image/png")
    val sharedUri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // Sets the activity's intent and asks getInitialShare, so each case below is judged on that
    // intent alone.
    fun answerTo(intent: Intent): Bundle? = activity.run { this.intent = intent }.let { initialShare() }

    assertNull(answerTo(Intent(shared).setAction(Intent.ACTION_VIEW)))
    assertNull(answerTo(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no type")))
    // A file URI in place of the provider's content URI is refused.
    assertNull(answerTo(Intent(shared).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(original))))
    // The name parameter carries ../../evil.png, yet the copy lands as evil.png directly in
    // cacheDir/shared.
    val traversing = answerTo(Intent(shared).putExtra(Intent.EXTRA_STREAM, sharedUri.buildUpon().appendQueryParameter("name", "../../evil.png").build()))!!
    assertEquals(Uri.fromFile(File(activity.cacheDir, "shared/evil.png")).toString(), traversing.file().getString("uri"))

    // Registers OTHER_AUTHORITY as a provider of this app's own package; the share that was taken
    // before is then refused.
    shadowOf(host.application.packageManager).addOrUpdateProvider(ProviderInfo().apply { authority = ModuleHost.OTHER_AUTHORITY; packageName = host.application.packageName; name = "Own" })
    assertNull(answerTo(shared))
  }

  @Test
  fun `outside the task root the activity is relaunched and nothing is answered, and without one the call is rejected`() {
    activity.intent = host.textShare("Look at this")
    shadowOf(activity).setIsTaskRoot(false)
    // settled stays false: outside the task root getInitialShare leaves its promise unanswered.
    assertFalse(host.call("ShareTarget", "getInitialShare").settled)
    assertEquals("Look at this", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    assertTrue(activity.isFinishing)

    host.appContext.currentActivity = null
    assertNotNull(host.call("ShareTarget", "getInitialShare").error)
  }
}
