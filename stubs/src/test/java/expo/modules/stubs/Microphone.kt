// Stand-in for the device's microphone (test and example scope). Each AudioRecord under
// Robolectric reads a tone from here at the real rate: a read of N bytes takes N / byte-rate
// seconds. A stopped (paused) recorder gets nothing, and a stop cuts a read short. Every period of audio read fires the
// recorder's position notification, as the platform does; Robolectric can't read back the period
// that the module sets, so the period is a setting here.
package expo.modules.stubs

import android.media.AudioFormat
import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.locks.LockSupport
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

    /** Frames delivered to each recorder, and periods notified: Robolectric asks for a source at every read. */
    private class Progress(var frames: Long = 0, var periods: Long = 0)

    private val progress = WeakHashMap<AudioRecord, Progress>()

    override fun get(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        // Delivers up to sizeInBytes in steps of 10 ms of audio; a stop cuts the read short. Each
        // period that the reads so far have passed is notified as the next read begins.
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val bytesPerSample = if (record.audioFormat == AudioFormat.ENCODING_PCM_8BIT) 1 else 2
            val frameSize = bytesPerSample * record.channelCount
            val period = record.sampleRate * notificationPeriodMillis / 1000L
            val step = record.sampleRate / 100
            val done = synchronized(progress) { progress.getOrPut(record) { Progress() } }
            while (done.frames / period > done.periods) {
                done.periods++
                postPeriodicNotification(record)
            }
            var i = offsetInBytes
            var count = 0
            // isBlocking is ignored: a non-blocking read here still waits the real time of its
            // audio, while the platform's read returns at once with what is buffered.
            while (count < sizeInBytes / frameSize && record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val start = done.frames
                val frames = minOf(step, sizeInBytes / frameSize - count)
                val amplitude = level?.let { 10.0.pow(it / 20) } ?: 0.0
                for (frame in start until start + frames) {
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
                delivered.write(audioData, i - frames * frameSize, frames * frameSize)
                pause(frames * 1_000_000_000L / record.sampleRate)
                done.frames += frames
                count += frames
            }
            if (count == 0) pause(10_000_000L)
            return count * frameSize
        }
    }

    // An interrupt ends the wait early; like the platform's read, it throws nothing.
    private fun pause(nanos: Long) {
        val end = System.nanoTime() + nanos
        while (System.nanoTime() < end && !Thread.currentThread().isInterrupted) LockSupport.parkNanos(end - System.nanoTime())
    }

    private fun postPeriodicNotification(record: AudioRecord) {
        AudioRecord::class.java
            .getDeclaredMethod("postEventFromNative", Any::class.java, Int::class.java, Int::class.java, Int::class.java, Any::class.java)
            .apply { isAccessible = true }
            .invoke(null, WeakReference(record), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null)
    }
}
