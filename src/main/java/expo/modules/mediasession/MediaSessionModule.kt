/*
 * Mirrors a web-style media session onto an Android MediaSession and turns system transport
 * buttons into "action" events for JavaScript. Setting non-null metadata, the position or the
 * playback state lazily creates the session and asks MediaSessionService to start with the chosen
 * notification id and channel. Later changes are sent to the service as update intents, but only
 * while it reports itself started. The session, metadata and playback state sit in the companion
 * object, and the module instance's lock guards session creation, teardown and publishing of
 * artwork loaded on a background thread.
 */
package expo.modules.mediasession

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import androidx.core.os.bundleOf
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL

class MediaSessionModule : Module() {
    /**
     * Only read when a session is created, so a value set by setNotificationChannel takes effect
     * at the next session start, not on a running one.
     */
    private var notificationId = 1
    private var notificationChannelId = "default"

    /**
     * A var so that setMetadata(null) can swap in a fresh builder, which drops every key at once,
     * including the duration put by setPositionState.
     */
    private var mediaMetadataBuilder = MediaMetadata.Builder()
    /**
     * Reused for every build, so the actions from setControlEnabling and the last setState values
     * carry over into each later PlaybackState.
     */
    private val playbackStateBuilder = PlaybackState.Builder()

    /**
     * Interruption serves as a cancel flag: the worker checks it after its download finishes, not
     * during it.
     */
    private var artworkThread: Thread? = null

    /**
     * Held in the companion, so these values are shared by every instance of the module in the
     * process, and playbackState outlives a stopped session.
     */
    companion object {
        var mediaSession: MediaSession? = null
        var mediaMetadata: MediaMetadata? = null
        var playbackState: PlaybackState? = null
    }

    /**
     * Bitmask of PlaybackState.ACTION_* flags, set and cleared one flag at a time by
     * setControlEnabling.
     */
    private var controls: Long = 0 // Track enabled controls

    /**
     * The action names sent here are the same strings setControlEnabling accepts, so JavaScript
     * uses one vocabulary both ways.
     */
    private val mediaSessionCallback = object : MediaSession.Callback() {
        override fun onSeekTo(pos: Long) {
            // pos is in milliseconds and is divided as a Long, so the fraction is cut off: 12750
            // ms is sent as 12.
            sendEvent("action", bundleOf("action" to "seekto", "seekTime" to (pos / 1000)))
        }
        override fun onPlay() {
            sendEvent("action", bundleOf("action" to "play"))
        }
        override fun onPause() {
            sendEvent("action", bundleOf("action" to "pause"))
        }
        override fun onStop() {
            sendEvent("action", bundleOf("action" to "stop"))
        }
        override fun onSkipToNext() {
            sendEvent("action", bundleOf("action" to "nexttrack"))
        }
        override fun onSkipToPrevious() {
            sendEvent("action", bundleOf("action" to "previoustrack"))
        }
        override fun onFastForward() {
            sendEvent("action", bundleOf("action" to "seekforward"))
        }
        override fun onRewind() {
            sendEvent("action", bundleOf("action" to "seekbackward"))
        }
    }

    /**
     * Throws ReactContextLost instead of returning null, which the try blocks in each function
     * catch and print.
     */
    private fun getContext() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * src may be an http(s) URL or a local file path; see loadImageFromUrl.
     */
    class MediaImageInit: Record {
        @Field
        val src: String = ""
    }

    class MediaMetadataInit: Record {
        @Field
        var album: String? = null

        @Field
        var artist: String? = null

        @Field
        var artwork: List<MediaImageInit>? = null

        @Field
        var title: String? = null
    }

    /**
     * All three values are in seconds and are turned into milliseconds where they are used.
     */
    class MediaPositionStateInit: Record {
        @Field
        var duration: Double? = null

        @Field
        var playbackRate: Double? = null

        @Field
        var position: Double? = null
    }

    override fun definition() = ModuleDefinition {
        Name("MediaSession")

        Events("action")

        Function("setMetadata") { metadata: MediaMetadataInit? ->
            try {
                // Taken under the same lock the worker holds while publishing, so a worker that
                // already passed its interrupt check finishes first, and any later worker sees the
                // flag and publishes nothing.
                synchronized(this@MediaSessionModule) { artworkThread?.interrupt() }

                // Null means "no media": the reset builder forgets title, artist, album, art and
                // duration before the session is torn down.
                if (metadata == null) {
                    mediaMetadataBuilder = MediaMetadata.Builder()
                    stopMediaSession()
                } else {
                    // Must come first, or the mediaSession?. calls below would do nothing on the
                    // first call.
                    initMediaSessionIfNeeded()

                    mediaMetadataBuilder
                        .putText(MediaMetadata.METADATA_KEY_TITLE, metadata.title)
                        .putText(MediaMetadata.METADATA_KEY_ARTIST, metadata.artist)
                        .putText(MediaMetadata.METADATA_KEY_ALBUM, metadata.album)

                    if (metadata.artwork.isNullOrEmpty()) {
                        // No artwork: clear the album art
                        mediaMetadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null)
                    } else {
                        // Load album art from metadata?.artwork[0].src if available
                        val image = metadata.artwork!![0]
                        // Artwork is loaded off the calling thread, so metadata is published
                        // twice: once right away below, then again when the bitmap arrives. Until
                        // then, the published metadata keeps whatever album art the builder
                        // already held. Art that arrives after newer metadata interrupted its
                        // thread is dropped.
                        artworkThread = Thread {
                            // Runs outside the lock so a slow download does not block other calls;
                            // a failed load yields null, which clears the album art.
                            val bitmap = loadImageFromUrl(image.src)
                            synchronized(this@MediaSessionModule) {
                                if (Thread.currentThread().isInterrupted) return@Thread
                                mediaMetadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap)
                                mediaMetadata = mediaMetadataBuilder.build()
                                mediaSession?.setMetadata(mediaMetadata)
                                updateNotification()
                            }
                        }
                        artworkThread?.start()
                    }
                    // Apply the metadata and notify the MediaSession
                    mediaMetadata = mediaMetadataBuilder.build()
                    mediaSession?.setMetadata(mediaMetadata)
                    // Set on every non-null update, so a session is active whenever it carries
                    // metadata.
                    mediaSession?.isActive = true
                    updateNotification()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Function("setPositionState") { positionStateInit: MediaPositionStateInit ->
            try {
                // The !! at the setMetadata call below relies on this call having created the
                // session.
                initMediaSessionIfNeeded()

                // Duration 212.5 s becomes 212500 ms; the builder keeps it, so later setMetadata
                // calls publish it too.
                if (positionStateInit.duration != null) {
                    mediaMetadataBuilder.putLong(
                        MediaMetadata.METADATA_KEY_DURATION,
                        (positionStateInit.duration!! * 1000).toLong()
                    )
                    mediaSession!!.setMetadata(mediaMetadataBuilder.build())
                }

                if (positionStateInit.playbackRate != null || positionStateInit.position != null) {
                    // Only position and speed change here; the state stays as it was, or
                    // STATE_NONE when nothing was set yet.
                    val state = playbackState?.state ?: PlaybackState.STATE_NONE
                    val position: Long
                    val updateTime: Long
                    // A new position gets the current time as its update time, so 30.2 s becomes
                    // 30200 ms as of now. Otherwise the old position and its old update time are
                    // kept, so a playing position keeps running from where it was.
                    if (positionStateInit.position != null) {
                        position = (positionStateInit.position!! * 1000).toLong()
                        updateTime = SystemClock.elapsedRealtime()
                    } else {
                        position = playbackState?.position ?: 0
                        updateTime = playbackState?.lastPositionUpdateTime ?: SystemClock.elapsedRealtime()
                    }
                    // Rate comes from the call first, then from the previous state, then falls
                    // back to 1.0.
                    val speed = positionStateInit.playbackRate?.toFloat() ?: playbackState?.playbackSpeed ?: 1.0f

                    val playbackState = playbackStateBuilder
                        .setState(
                            state,
                            position,
                            speed,
                            updateTime
                        )
                        .build()

                    MediaSessionModule.playbackState = playbackState
                    mediaSession?.setPlaybackState(playbackState)
                }

                updateNotification()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Only "playing" and "paused" are recognised; any other string sets STATE_NONE.
        Function("setPlaybackState") { playbackStateInit: String ->
            try {
                initMediaSessionIfNeeded()

                val state = when (playbackStateInit) {
                    "playing" -> PlaybackState.STATE_PLAYING
                    "paused" -> PlaybackState.STATE_PAUSED
                    else -> PlaybackState.STATE_NONE
                }

                // The three-argument setState stamps the update time with
                // SystemClock.elapsedRealtime(), so a playing position first goes on by the time
                // played since its own update.
                val playbackState = playbackStateBuilder
                    .setState(
                        state,
                        playbackState?.let {
                            // Example: the last position was 10000 ms, updated 4000 ms ago, at
                            // speed 1.5 while playing, so the new position is 10000 + 4000 × 1.5 =
                            // 16000 ms. A paused or stopped position is kept as is.
                            if (it.state != PlaybackState.STATE_PLAYING) it.position
                            else it.position + ((SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) * it.playbackSpeed).toLong()
                        } ?: 0,
                        playbackState?.playbackSpeed ?: 1.0f
                    )
                        .build()

                MediaSessionModule.playbackState = playbackState
                mediaSession?.setPlaybackState(playbackState)

                updateNotification()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        Function("setControlEnabling") { action: String, isEnabled: Boolean ->
            try {
                val action = when (action) {
                    "play" -> PlaybackState.ACTION_PLAY
                    "pause" -> PlaybackState.ACTION_PAUSE
                    "stop" -> PlaybackState.ACTION_STOP
                    "previoustrack" -> PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    "nexttrack" -> PlaybackState.ACTION_SKIP_TO_NEXT
                    "seekforward" -> PlaybackState.ACTION_FAST_FORWARD
                    "seekbackward" -> PlaybackState.ACTION_REWIND
                    "seekto" -> PlaybackState.ACTION_SEEK_TO
                    else -> -1L
                }
                // Unknown action names are ignored and leave the bitmask unchanged.
                if (action == -1L) return@Function
                // OR sets the action's bit and AND with its inverse clears it, so enabling and
                // then disabling one action returns controls to its earlier value.
                controls = if (isEnabled) controls or action else controls and action.inv()
                playbackStateBuilder.setActions(controls)
                // Reuses the state, position and speed the builder last received. It does not
                // create a session, so without one the actions only take effect when a session is
                // later created.
                playbackState = playbackStateBuilder.build()
                mediaSession?.setPlaybackState(playbackState)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Releases the session and stops the service when the host activity is destroyed.
        OnActivityDestroys {
            stopMediaSession()
        }

        Function("setNotificationChannel") { notificationChannelId: String, notificationId: Int ->
            try {
                // Low importance lets the media notification show without sound.
                val channel = NotificationChannel(
                    notificationChannelId,
                    "Media Session",
                    NotificationManager.IMPORTANCE_LOW
                )
                val notificationManager = getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)

                this@MediaSessionModule.notificationChannelId = notificationChannelId
                this@MediaSessionModule.notificationId = notificationId
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing until the service has set its started flag; before that, the start intent from
     * initMediaSessionIfNeeded carries the setup.
     */
    private fun updateNotification() {
        synchronized(this) {
            if (!MediaSessionService.started) {
                return
            }

            val intent = Intent(getContext(), MediaSessionService::class.java).apply {
                action = "MEDIA_SESSION_UPDATE"
            }
            getContext().startForegroundService(intent)
        }
    }

    /**
     * Runs at most once per session: the null check under the lock keeps concurrent callers from
     * creating two sessions or sending two start intents.
     */
    private fun initMediaSessionIfNeeded() {
        synchronized(this) {
            if (mediaSession == null) {
                val context = getContext()
                mediaSession = MediaSession(context, "ExpoMediaSession").apply {
                    setCallback(mediaSessionCallback)
                    // Restores the playback state kept in the companion from an earlier session,
                    // including enabled actions and position.
                    if (playbackState != null) {
                        setPlaybackState(playbackState)
                    }
                }

                val intent = Intent(getContext(), MediaSessionService::class.java).apply {
                    putExtra("notificationId", notificationId)
                    putExtra("notificationChannelId", notificationChannelId)
                    action = "MEDIA_SESSION_START"
                }
                getContext().startForegroundService(intent)
            }
        }
    }

    /**
     * A no-op without a session. Otherwise it stops the service if running, then releases the
     * session and clears the field, so the next init builds a fresh one.
     */
    private fun stopMediaSession() {
        synchronized(this) {
            if (mediaSession == null) {
                return
            }

            // Stop the service if it is running
            if (MediaSessionService.started) {
                // Sent through startForegroundService like the other commands, with the action
                // telling the service to stop.
                val intent = Intent(getContext(), MediaSessionService::class.java).apply {
                    action = "MEDIA_SESSION_STOP"
                }
                getContext().startForegroundService(intent)
            }

            mediaSession?.release()
            mediaSession = null
        }
    }

    private fun loadImageFromUrl(url: String): Bitmap? {
        try {
            val inputStream = if (url.startsWith("http://") || url.startsWith("https://")) {
                URL(url).openStream()
            } else {
                // Handle local file path
                return BitmapFactory.decodeFile(url)
            }

            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
