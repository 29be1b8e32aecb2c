/*
 * Stands in for the Expo runtime and Android in Robolectric tests. Each instance builds a started
 * activity and an AppContext, records every event the modules send, and after each call runs the
 * services they started until none is pending, with one controller per class. The constructor
 * resets the media session's static state, so each host starts clean. waitFor and press idle the
 * main looper, so posted callbacks run before a test inspects results.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.OpenableColumns
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.mediasession.MediaSessionModule
import expo.modules.mediasession.MediaSessionService
import expo.modules.stubs.Microphone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part, as the Expo runtime, JavaScript and Android play it: the modules on an
 * AppContext with the application (or [context]) and an activity, their events collected, the services they
 * start run as Android runs them, media buttons pressed and shares made by another app.
 */
class ModuleHost(context: Context = RuntimeEnvironment.getApplication()) {
  data class Event(val module: String, val name: String, val body: Bundle?)

  val application: Application = RuntimeEnvironment.getApplication()
  val activityController = Robolectric.buildActivity(Activity::class.java).setup()
  /**
   * The modules get context, which a test may wrap to change how Android answers; application
   * stays the real one.
   */
  val appContext = AppContext(context, activityController.get())
  /**
   * Copy-on-write, so events added from other threads never disturb a test iterating the list.
   */
  val events = CopyOnWriteArrayList<Event>()
  var onEvent: ((Event) -> Unit)? = null
  /**
   * Live service controllers by class; isRunning looks here.
   */
  private val services = mutableMapOf<Class<out Service>, ServiceController<out Service>>()

  init {
    // A new app process: no session from an earlier test.
    MediaSessionModule.mediaSession = null
    MediaSessionModule.playbackState = null
    MediaSessionModule.mediaMetadata = null
    MediaSessionService.started = false
    Microphone.connect()
    // Every event is kept in order and then passed to onEvent, if one is set.
    appContext.eventListener = { module, name, body -> Event(module, name, body).let { events += it; onEvent?.invoke(it) } }
  }

  fun call(module: String, function: String, vararg args: Any?): Promise =
    appContext.call(module, function, args.toList()).also { runServices() }

  fun events(name: String) = events.filter { it.name == name }.map { it.body!! }

  /** Runs each intent sent to a service, one instance a class, destroyed once it stops itself. */
  fun runServices() {
    while (true) {
      val intent = shadowOf(application).nextStartedService ?: return
      val serviceClass = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
      // A class that is already running reuses its controller, so its fields persist between
      // intents.
      val controller = services.getOrPut(serviceClass) { Robolectric.buildService(serviceClass, intent).create() }
      controller.withIntent(intent).startCommand(0, 1)
      // A service that called stopSelf is destroyed and forgotten, so isRunning reports it as
      // stopped.
      if (shadowOf(controller.get()).isStoppedBySelf) services.remove(serviceClass)!!.destroy()
    }
  }

  /** The activity's end, as the runtime tells the modules of it. */
  fun destroyActivity() {
    activityController.destroy()
    // currentActivity is cleared only after the modules were told, so it is still set while they
    // react.
    appContext.onActivityDestroys()
    appContext.currentActivity = null
  }

  fun isRunning(serviceClass: Class<out Service>) = serviceClass in services

  val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

  /** Waits up to [millis] ms, or until [until] holds, with the main looper and the services running. */
  fun waitFor(millis: Long, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    // The do-while runs at least once, so waitFor(0) still idles once. Without until, it always
    // waits the full time.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      if (until()) return
      Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
  }

  /** A media button press, delivered as the system delivers it to the session. */
  fun press(button: String, seekMillis: Long = 0) {
    val stub = MediaSessionModule.mediaSession!!.let { session ->
      session.javaClass.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session) as android.media.session.ISessionCallback
    }
    // Sent as if from system UI, with this process's pid and uid.
    val (pkg, pid, uid) = Triple("com.android.systemui", Process.myPid(), Process.myUid())
    when (button) {
      "play" -> stub.onPlay(pkg, pid, uid)
      "pause" -> stub.onPause(pkg, pid, uid)
      "stop" -> stub.onStop(pkg, pid, uid)
      "next" -> stub.onNext(pkg, pid, uid)
      "previous" -> stub.onPrevious(pkg, pid, uid)
      "fastforward" -> stub.onFastForward(pkg, pid, uid)
      "rewind" -> stub.onRewind(pkg, pid, uid)
      "seekto" -> stub.onSeekTo(pkg, pid, uid, seekMillis)
      else -> throw IllegalArgumentException("unknown button $button")
    }
    // Idling runs the session callbacks posted to the main looper before press returns.
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun textShare(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

  /** A share of [file] as another app's content provider offers it. */
  fun fileShare(file: File, type: String): Intent {
    // Registers the provider under OTHER_AUTHORITY each time, as if another app owned it.
    Robolectric.buildContentProvider(OtherAppProvider::class.java).create(
      ProviderInfo().apply { authority = OTHER_AUTHORITY; packageName = "com.example.otherapp" }
    )
    val uri = Uri.parse("content://$OTHER_AUTHORITY${file.absolutePath}")
    return Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
  }

  /** Another app's provider: serves the file named by the URI's path, under the name in its query if one is given. */
  class OtherAppProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
        // One row: the name query parameter or else the file's own name, and the file's length in
        // bytes.
        File(uri.path!!).let { addRow(arrayOf(uri.getQueryParameter("name") ?: it.name, it.length())) }
      }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  companion object {
    const val OTHER_AUTHORITY = "com.example.otherapp.files"
  }
}
