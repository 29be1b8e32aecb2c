/*
 * Each line of the script is handled in a fixed order: the server URL is filled in, blank and #
 * lines are skipped, the line is echoed and passed to step, then pending services run and new
 * notifications are printed. A line that throws is printed as a host error and the script goes on.
 * All printing goes through one lock, so event callbacks on other threads never split a line.
 */
package expo.modules.example

import android.app.Notification
import expo.modules.ModuleHost
import expo.modules.stubs.MeetingServer
import expo.modules.stubs.Microphone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.IdentityHashMap

/**
 * The example host: runs the calls file named by the system property "calls" line by line against
 * the modules, as JavaScript and the device would, and prints every answer, event and notification.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val host = ModuleHost()
  /**
   * Notifications printed so far, keyed by instance identity rather than equals.
   */
  private val shown = IdentityHashMap<Notification, Unit>()
  private var server: MeetingServer? = null

  private fun print(line: String) = synchronized(this) { println(line) }

  @Test
  fun run() {
    host.onEvent = { print("  event ${it.module}.${it.name} ${it.body}") }
    host.appContext.modules.values.forEach { (_, d) -> print("module ${d.name}: events ${d.events}, constants ${d.constants}") }
    for (raw in File(System.getProperty("calls")).readLines()) {
      // A script can name the server started by an earlier "server" line; before one exists the
      // placeholder is replaced by nothing.
      val line = raw.trim().replace("\${server}", server?.url ?: "")
      if (line.isEmpty() || line.startsWith("#")) continue
      print("> $line")
      try {
        step(line, line.split(" "))
      } catch (e: Exception) {
        print("  host error: $e")
      }
      // Services started by the line run now, so their notifications are present for
      // showNotifications.
      host.runServices()
      showNotifications()
    }
    server?.stop()
  }

  private fun step(line: String, words: List<String>) {
    val activity = host.activityController.get()
    when (words[0]) {
      "grant" -> shadowOf(host.application).grantPermissions("android.permission.${words[1]}")
      "mic" -> if (words[1] == "silence") Microphone.level = null else {
        Microphone.frequency = words[1].toDouble()
        Microphone.level = words[2].toDouble()
      }
      "wait" -> host.waitFor(words[1].toLong())
      "share" -> activity.intent = intent(words)
      "newintent" -> host.appContext.onNewIntent(intent(words))
      "taskroot" -> shadowOf(activity).setIsTaskRoot(words[1].toBoolean())
      "press" -> host.press(words[1], words.getOrNull(2)?.toLong() ?: 0)
      "destroy" -> host.destroyActivity()
      "server" -> server = MeetingServer(words[1], File(words[2]).apply { mkdirs() }).begin().also { print("  server at ${it.url}") }
      "size" -> words.drop(1).forEach { print("  $it: ${File(it).length()} bytes") }
      "delete" -> words.drop(1).forEach { File(it).delete() }
      else -> {
        // Any other line is `Module.function` followed by comma-separated JSON values, wrapped in
        // brackets and parsed as one array. `AudioRecord.getStatus` has no space, so it gives "[]"
        // and no arguments.
        val (module, function) = words[0].split(".")
        val args = JSONArray("[" + line.substringAfter(" ", "") + "]")
        // Each value goes through plain, so the module receives maps and lists rather than
        // org.json types.
        val answer = host.call(module, function, *Array(args.length()) { plain(args.get(it)) })
        print(
          when {
            !answer.settled -> "  no answer"
            answer.error != null -> "  rejected ${answer.error!!.code}: ${answer.error!!.message}"
            else -> "  resolved ${answer.value}"
          }
        )
      }
    }
  }

  /** `text WORDS…`, or `file PATH TYPE` offered by another app's content provider. */
  private fun intent(words: List<String>) =
    if (words[1] == "text") host.textShare(words.drop(2).joinToString(" ")) else host.fileShare(File(words[2]), words[3])

  /**
   * Recursively turns org.json values into Kotlin ones: JSONObject.NULL into null, objects into
   * maps and arrays into lists; other values pass as parsed.
   */
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    else -> value
  }

  private fun showNotifications() {
    val now = host.notifications
    now.filter { it !in shown }.forEach {
      val extras = it.extras
      print(
        "  notification [${it.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
          "${extras.getCharSequence(Notification.EXTRA_TEXT)} / ${extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}" +
          (if (it.getLargeIcon() != null) " (large icon)" else "")
      )
    }
    // Removals are checked only when fewer notifications are posted than were printed; the printed
    // set is then replaced by the current one.
    if (now.size < shown.size) shown.keys.filter { it !in now }.forEach { print("  notification removed: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}") }
    shown.clear()
    now.forEach { shown[it] = Unit }
  }
}
