/*
 * Keeps a foreground media-playback notification in step with MediaSessionModule's static session,
 * metadata and playback state. START promotes the service and sets started, UPDATE reposts under
 * the same id, and STOP removes the notification and stops the service. The id and channel given
 * at START stay in fields, so later UPDATEs reuse them. Each notification is rebuilt from whatever
 * the module holds when the intent arrives.
 */
package expo.modules.mediasession

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.IBinder

/**
 * Shows the media notification for MediaSessionModule's session, built from its metadata and
 * playback state, and keeps the app in the foreground while the session lives.
 */
class MediaSessionService : Service() {
    companion object {
        /**
         * True from a successful START until onDestroy; ModuleHost sets it back to false for each
         * new host.
         */
        var started = false
    }

    private var notificationId = 1
    private var notificationChannelId = "default"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NotificationManager::class.java)
        when (intent?.action) {
            "MEDIA_SESSION_START" -> {
                notificationId = intent.getIntExtra("notificationId", notificationId)
                notificationChannelId = intent.getStringExtra("notificationChannelId") ?: notificationChannelId
                // Created only when missing, so a channel that already exists keeps its own name
                // and settings.
                if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(notificationChannelId, "Media Session", NotificationManager.IMPORTANCE_LOW)
                    )
                }
                startForeground(notificationId, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                started = true
            }
            "MEDIA_SESSION_UPDATE" -> notificationManager.notify(notificationId, buildNotification())
            "MEDIA_SESSION_STOP" -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        started = false
    }

    private fun buildNotification(): Notification {
        val metadata = MediaSessionModule.mediaMetadata
        // A missing playback state counts as not playing.
        val playing = MediaSessionModule.playbackState?.state == PlaybackState.STATE_PLAYING
        // Every metadata field is optional: with no metadata, the title, text, subtext and large
        // icon are all null.
        return Notification.Builder(this, notificationChannelId)
            .setStyle(Notification.MediaStyle().setMediaSession(MediaSessionModule.mediaSession?.sessionToken))
            .setContentTitle(metadata?.getString(MediaMetadata.METADATA_KEY_TITLE))
            .setContentText(metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST))
            .setSubText(metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM))
            .setLargeIcon(metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))
            .setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .build()
    }
}
