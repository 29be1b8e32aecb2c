/*
 * Runs as a foreground microphone service. A START intent creates the channel and posts an ongoing
 * notification built from the intent's extras. A STOP intent removes that notification and stops
 * the service.
 */
package expo.modules.audiorecord

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the app in the foreground while it records, with the notification that
 * AudioRecordModule's notification options describe.
 */
class AudioRecordService : Service() {
    enum class Actions {
        AUDIO_RECORD_START,
        AUDIO_RECORD_STOP
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Actions.AUDIO_RECORD_START.toString() -> {
                val channelId = intent.getStringExtra("notificationChannelId") ?: "default"
                // The channel is made on every start; for an id that already exists, Android keeps
                // the channel and updates its name.
                getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        intent.getStringExtra("notificationChannelName"),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
                val notification = Notification.Builder(this, channelId)
                    .setContentTitle(intent.getStringExtra("notificationContentTitle"))
                    .setContentText(intent.getStringExtra("notificationContentText"))
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setOngoing(true)
                    .build()
                // The service is promoted with the microphone foreground type; the id is 1 when
                // the extra is missing.
                startForeground(
                    intent.getIntExtra("notificationId", 1),
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            }
            Actions.AUDIO_RECORD_STOP.toString() -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // A missing or unknown action does nothing, and the service is not restarted after being
        // killed.
        return START_NOT_STICKY
    }
}
