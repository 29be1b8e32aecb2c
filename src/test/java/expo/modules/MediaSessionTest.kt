/*
 * Exercises MediaSessionModule through ModuleHost. It covers metadata and artwork reaching the
 * session and the notification, position and rate kept in PlaybackState, media buttons turned into
 * events, control flags, and the session's end and restart. Artwork comes from a local HTTP server
 * or from a file.
 */
package expo.modules

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.Looper
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import expo.modules.mediasession.MediaSessionModule
import expo.modules.mediasession.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaSessionTest {
  @get:Rule val folder = TemporaryFolder()

  private val host = ModuleHost()
  // Robolectric's session keeps nothing that it is given: what it was given is read from the module.
  private val state get() = MediaSessionModule.playbackState!!

  private fun call(function: String, vararg args: Any?) = host.call("MediaSession", function, *args)

  /**
   * A 4×4 PNG, small valid artwork for both the server and file cases.
   */
  private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

  @Test
  fun `metadata, position and state show in the session and in the notification on its channel`() {
    val art = png()
    val slowServed = CountDownLatch(1)
    val serveArt = HttpHandler { it.sendResponseHeaders(200, art.size.toLong()); it.responseBody.use { body -> body.write(art) } }
    // Port 0 lets the system pick a free port, which is read back for base.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/art.png", serveArt)
      // The slow path answers after 300 ms and then counts down, so the test knows when the stale
      // art has arrived.
      createContext("/slow.png") { Thread.sleep(300); serveArt.handle(it); slowServed.countDown() }
      start()
    }
    val base = "http://127.0.0.1:${server.address.port}"
    call("setNotificationChannel", "music", 7)
    call("setMetadata", mapOf("title" to "Blue Train", "artist" to "Coltrane", "album" to "Blue", "artwork" to listOf(mapOf("src" to "$base/art.png"))))
    val notifications = shadowOf(host.application.getSystemService(NotificationManager::class.java))
    // The art loads asynchronously, so the test waits until the notification carries it as a large
    // icon.
    host.waitFor(5000) { notifications.getNotification(7)?.getLargeIcon() != null }

    val notification = notifications.getNotification(7)
    assertEquals("music", notification.channelId)
    assertEquals(listOf("Blue Train", "Coltrane", "Blue"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { notification.extras.getCharSequence(it)?.toString() })
    assertEquals(MediaSessionModule.mediaSession!!.sessionToken, notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, android.media.session.MediaSession.Token::class.java))
    assertTrue(MediaSessionModule.mediaSession!!.isActive)

    // Seconds become milliseconds: position 30 becomes 30000, and duration 643.5 becomes 643500.
    call("setPositionState", mapOf("duration" to 643.5, "playbackRate" to 1.5, "position" to 30))
    call("setPlaybackState", "playing")
    assertEquals(listOf<Number>(PlaybackState.STATE_PLAYING, 30000L, 1.5f), listOf(state.state, state.position, state.playbackSpeed))
    call("setMetadata", mapOf("title" to "Lazy Bird"))
    // The later metadata gives no duration, yet the 643500 ms set by setPositionState is still
    // there.
    assertEquals(643500L, MediaSessionModule.mediaMetadata!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
    assertEquals("Lazy Bird", notifications.getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE))

    // Art still loading when newer metadata comes is not shown with it.
    call("setMetadata", mapOf("title" to "Giant Steps", "artwork" to listOf(mapOf("src" to "$base/slow.png"))))
    call("setMetadata", mapOf("title" to "Naima"))
    slowServed.await(5, TimeUnit.SECONDS)
    // Gives the module time to handle the slow art after it was served, before the assertion.
    host.waitFor(300)
    server.stop(0)
    assertNull(MediaSessionModule.mediaMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))
  }

  @Test
  fun `media buttons pressed on the session become action events`() {
    call("setMetadata", mapOf("title" to "Blue Train"))
    for (button in listOf("play", "pause", "stop", "next", "previous", "fastforward", "rewind")) host.press(button)
    // 12999 ms is reported as 12 whole seconds.
    host.press("seekto", 12999)
    val actions = host.events("action")
    // Button names map to the module's action names, e.g. next to nexttrack and fastforward to
    // seekforward.
    assertEquals(listOf("play", "pause", "stop", "nexttrack", "previoustrack", "seekforward", "seekbackward", "seekto"), actions.map { it.getString("action") })
    assertEquals(12L, actions.last().getLong("seekTime"))
  }

  @Test
  fun `controls are set and cleared one by one, and unknown names change nothing`() {
    call("setMetadata", mapOf("title" to "Blue Train"))
    call("setControlEnabling", "play", true)
    call("setControlEnabling", "pause", true)
    // shuffle is not a known control, so disabling it leaves the flags unchanged.
    call("setControlEnabling", "shuffle", false)
    assertEquals(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE, state.actions)
    call("setControlEnabling", "pause", false)
    assertEquals(PlaybackState.ACTION_PLAY, state.actions)
  }

  @Test
  fun `a position state without a position keeps the last position and its time, and a new state goes on from the time played`() {
    call("setPositionState", mapOf("position" to 30))
    val before = state
    // The sleep would make a fresh update time differ, so equal times show the old one was kept.
    Thread.sleep(20)
    call("setPositionState", mapOf("playbackRate" to 2.0))
    val after = state
    assertEquals(before.position to before.lastPositionUpdateTime, after.position to after.lastPositionUpdateTime)
    assertEquals(2.0f, after.playbackSpeed)

    call("setPlaybackState", "playing")
    // Four seconds at rate 2 from position 30 give 30 + 4 × 2 = 38 s, which is 38000 ms once
    // paused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    call("setPlaybackState", "paused")
    assertEquals(38000L, state.position)
  }

  @Test
  fun `null metadata and the activity's end stop the session, and a new one carries the last state`() {
    val art = folder.newFile("art.png").apply { writeBytes(png()) }
    // Artwork may be a plain file path instead of a URL.
    call("setMetadata", mapOf("title" to "Blue Train", "artwork" to listOf(mapOf("src" to art.path))))
    call("setPlaybackState", "paused")
    host.waitFor(5000) { host.notifications.singleOrNull()?.getLargeIcon() != null }
    val first = MediaSessionModule.mediaSession
    call("setMetadata", null)
    assertNull(MediaSessionModule.mediaSession)
    assertFalse(host.isRunning(MediaSessionService::class.java))
    assertTrue(host.notifications.isEmpty())

    // New metadata after the end makes a new session, which starts from the paused state set
    // before.
    call("setMetadata", mapOf("title" to "Moment's Notice"))
    assertNotSame(first, MediaSessionModule.mediaSession)
    assertEquals(PlaybackState.STATE_PAUSED, state.state)
    assertNotNull(host.notifications.single().extras.getCharSequence(Notification.EXTRA_TITLE))
    host.destroyActivity()
    // Runs whatever the module sent to the service when the activity ended, before the checks.
    host.runServices()
    assertNull(MediaSessionModule.mediaSession)
    assertTrue(host.notifications.isEmpty())
  }
}
