package expo.modules.sharetarget

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream

class ShareTargetModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ShareTarget")

    Events("onDataReceived")

    AsyncFunction("getInitialShare") { promise: Promise ->
      this@ShareTargetModule.getInitialShare(promise)
    }

    AsyncFunction("cleanup") { promise: Promise ->
      this@ShareTargetModule.cleanup(promise)
    }

    // Listen for new intents so that shares arriving while the app is already open
    // are delivered to JS as well.
    OnNewIntent {
      this@ShareTargetModule.onNewIntent(it)
    }
  }

  private fun maybeStartActivityIfNotTaskRoot(): Boolean {
    val currentActivity = appContext.currentActivity ?: return false
    Log.d(
      "ReactNative",
      "[ShareTarget] isTaskRoot = ${currentActivity.isTaskRoot}, getCallingActivity = ${currentActivity.callingActivity}"
    )
    if (!currentActivity.isTaskRoot) {
      // if we are not in task root, then means that the there
      // is already another Expo Activity started and we need
      // to start a new Activity here to restart react native
      currentActivity.startActivity(Intent(currentActivity.intent))
      currentActivity.finish()
      return true
    }
    return false
  }

  /**
   * Extracts useful information from the given intent.
   * This method can handle [Intent.ACTION_SEND] with [Intent.EXTRA_TEXT] and
   * [Intent.EXTRA_STREAM] which have a [Uri].
   */
  private fun extractIntent(intent: Intent): Bundle? {
    Log.d("ReactNative", "[ShareTarget] extractIntent called with action = ${intent.action}, type = ${intent.type}")

    val currentActivity = appContext.currentActivity ?: return null

    // Any other action, such as ACTION_SEND_MULTIPLE, or an intent with no MIME type, yields null.
    if (intent.action != Intent.ACTION_SEND || intent.type == null) {
      // Only handle ACTION_SEND intent with data
      return null
    }
    if (intent.type == "text/plain") {
      // Handle text type intent.
      val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
      return Bundle().apply {
        putString("text", text)
      }
    } else {
      // Handle stream type intent.
      val data = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
      if (data == null) {
        Log.e("ReactNative", "[ShareTarget] No returnUri in intent")
        return null
      }
      if (!isForeignContentUri(data, currentActivity)) {
        Log.e("ReactNative", "[ShareTarget] Unsupported stream uri in intent")
        return null
      }

      // Copy the file from data uri to a local path
      val iStream = currentActivity.contentResolver.openInputStream(data)
      val cacheDir = cacheDir.absolutePath
      val cacheDirFile = File(cacheDir)
      if (!cacheDirFile.exists()) {
        cacheDirFile.mkdirs()
      }
      val fileName = currentActivity.contentResolver.query(data, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
        } else {
          null
        }
      } ?: data.lastPathSegment

      // Keep only the last path component so the copy stays inside the cache dir
      val destFile = File(cacheDir, File(fileName).name)
      // A file with the same name in the cache dir is overwritten.
      FileOutputStream(destFile).use { output -> iStream?.copyTo(output) }
      iStream?.close()

      val cacheUri = Uri.fromFile(destFile)!!

      return bundleOf(
        "files" to listOf(
          bundleOf(
            "uri" to cacheUri.toString(),
            "name" to destFile.name,
            "size" to destFile.length(),
            "type" to (currentActivity.contentResolver.getType(cacheUri) ?: intent.type)
          )
        )
      )
    }
  }

  /**
   * Returns a bundle with extracted information from the initial intent for the host activity
   */
  private fun getInitialShare(promise: Promise) {
    Log.d("ReactNative", "[ShareTarget] getInitialShare called")

    // Once a new activity has been started, this instance is finishing and the relaunched one
    // reads the intent itself.
    if (maybeStartActivityIfNotTaskRoot()) {
      return
    }

    if (appContext.currentActivity == null) {
      promise.reject(CodedException("No currentActivity in appContext"))
      return
    }

    val intent = appContext.currentActivity?.intent

    if (intent == null) {
      promise.resolve(null)
      return
    }

    try {
      val result = extractIntent(intent)
      if (result != null) {
        // Removing the extras means a later call on the same intent makes extractIntent return
        // null, so the share is delivered once.
        appContext.currentActivity?.intent?.removeExtra(Intent.EXTRA_TEXT)
        appContext.currentActivity?.intent?.removeExtra(Intent.EXTRA_STREAM)
      }

      promise.resolve(result)
    } catch (e: Exception) {
      // The legacy expo.modules.core CodedException is converted with its code, message and cause,
      // so JS sees the same error code.
      promise.reject(
        when (e) {
          is CodedException -> e
          is expo.modules.core.errors.CodedException -> CodedException(
            e.code,
            e.message,
            e.cause
          )

          else -> UnexpectedException(e)
        }
      )
    }
  }

  // Delete all files that has been copied to cache dir.
  private fun cleanup(promise: Promise) {
    val cacheDir = cacheDir
    if (cacheDir.exists()) {
      // This removes every copy made so far, so file URIs already handed to JS no longer resolve.
      cacheDir.deleteRecursively()
    }

    promise.resolve(null)
  }

  /**
   * Handles new intent when the user shares something with the host activity.
   */
  private fun onNewIntent(intent: Intent) {
    Log.d("ReactNative", "[ShareTarget] onNewIntent called with action = ${intent.action}, type = ${intent.type}")

    if (maybeStartActivityIfNotTaskRoot()) {
      return
    }

    // A share that can't be read, such as a missing file, is logged and dropped.
    val result = try {
      extractIntent(intent)
    } catch (e: Exception) {
      Log.e("ReactNative", "[ShareTarget] Unreadable share in new intent", e)
      null
    }
    if (result != null) {
      sendEvent("onDataReceived", result)
    }
  }

  private fun isForeignContentUri(uri: Uri, context: Context): Boolean {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
    val authority = uri.authority ?: return false
    val provider = context.packageManager.resolveContentProvider(authority, 0)
    return provider?.packageName != context.packageName
  }

  private val cacheDir: File
    get() {
      // Reading this property throws when no activity is attached, so cleanup rejects in that
      // case.
      val currentActivity = appContext.currentActivity
        ?: throw CodedException("No currentActivity in appContext")
      return File("${currentActivity.cacheDir.absolutePath}/shared/")
    }
}
