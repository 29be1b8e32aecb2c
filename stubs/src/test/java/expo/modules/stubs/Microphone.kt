// Stand-in for the device's microphone (test and example scope). Each AudioRecord under
// Robolectric reads a tone from here at the real rate: a read of N bytes takes N / byte-rate
// seconds. A stopped (paused) recorder gets nothing. Every period of audio read fires the
// recorder's position notification, as the platform does; Robolectric can't read back the period
// that the module sets, so the period is a setting here.
package expo.modules.stubs

import android.media.AudioFormat
import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

object Microphone : ShadowAudioRecord.AudioRecordSourceProvider {
    @Volatile var frequency = 440.0

    /** The tone's peak in dBFS; null is silence. */
    @Volatile var level: Double? = -6.0

    @Volatile var notificationPeriodMillis = 500

    /** Every byte delivered since [connect], in order. */
    val delivered = ByteArrayOutputStream()

    fun connect() {
        frequency = 440.0
        level = -6.0
        delivered.reset()
        ShadowAudioRecord.setSourceProvider(this)
    }

    override fun get(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        private var frames = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Thread.sleep(10)
                return 0
            }
            val bytesPerSample = if (record.audioFormat == AudioFormat.ENCODING_PCM_8BIT) 1 else 2
            val frameSize = bytesPerSample * record.channelCount
            val count = sizeInBytes / frameSize
            val amplitude = level?.let { 10.0.pow(it / 20) } ?: 0.0
            var i = offsetInBytes
            for (frame in frames until frames + count) {
                val sample = amplitude * sin(2 * PI * frequency * frame / record.sampleRate)
                repeat(record.channelCount) {
                    if (bytesPerSample == 1) {
                        audioData[i++] = ((sample * 127).roundToInt() + 128).toByte()
                    } else {
                        val value = (sample * 32767).roundToInt()
                        audioData[i++] = value.toByte()
                        audioData[i++] = (value shr 8).toByte()
                    }
                }
            }
            delivered.write(audioData, offsetInBytes, count * frameSize)
            Thread.sleep(count * 1000L / record.sampleRate)
            val period = record.sampleRate * notificationPeriodMillis / 1000L
            val periodsBefore = frames / period
            frames += count
            repeat((frames / period - periodsBefore).toInt()) { postPeriodicNotification(record) }
            return count * frameSize
        }
    }

    private fun postPeriodicNotification(record: AudioRecord) {
        AudioRecord::class.java
            .getDeclaredMethod("postEventFromNative", Any::class.java, Int::class.java, Int::class.java, Int::class.java, Any::class.java)
            .apply { isAccessible = true }
            .invoke(null, WeakReference(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null)
    }
}
