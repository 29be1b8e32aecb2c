/*
 * Shares one RandomAccessFile between a writing subclass and a streaming reader. Writers append
 * and grow fileSize, while read copies the bytes after readOffset and puts the writer's position
 * back. close ends both sides and leaves read returning null. recording and reading together tell
 * whether anyone still uses the buffer.
 */
package expo.modules.audiorecord

import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The file a recording is written to, and read back from while it is streamed. Writers hold [lock]
 * while they change the file or [fileSize]; [read] holds it while it reads.
 */
abstract class AudioFileBuffer(filePath: String, val samplingRate: Int) {
    protected var raf: RandomAccessFile? = RandomAccessFile(filePath, "rw")
    var fileSize: Long = raf?.length() ?: 0L

    /** Bytes before the audio data. A subclass sets it after this class's init has run. */
    protected open val headerSize: Long = 0L

    /** Where streaming reads next; never inside the header. */
    var readOffset: Long = 0L
        get() = maxOf(field, headerSize)

    val lock = ReentrantLock()
    var recording = true
    var reading = false

    /**
     * A single daemon thread, so subclass file work runs in submission order and does not keep the
     * process alive.
     */
    protected val fileOperationExecutor: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "AudioFileBuffer").apply { isDaemon = true }
    }

    abstract fun writeData(data: ByteArray)

    abstract fun endRecord()

    abstract fun shouldEncodeAudioInMediaStorage(): Boolean

    open fun endRead() {
        reading = false
    }

    open fun close() {
        lock.withLock {
            recording = false
            reading = false
            raf?.close()
            raf = null
        }
    }

    fun isIdle() = !recording && !reading

    /**
     * Up to [maxBytes] bytes from [readOffset] on: empty while nothing new has been written, null
     * once recording has ended and everything is read. The writer's file position is kept.
     */
    fun read(maxBytes: Int): ByteArray? = lock.withLock {
        val file = raf
        // Example: fileSize 1044, readOffset 44 and maxBytes 16384 give 1000 bytes.
        val count = minOf(maxBytes.toLong(), fileSize - readOffset).toInt()
        // An empty array while recording tells the reader to poll again; null comes once recording
        // has stopped or the file is closed.
        if (file == null || count <= 0) return if (recording) ByteArray(0) else null
        val position = file.filePointer
        val data = ByteArray(count)
        file.seek(readOffset)
        file.readFully(data)
        // Restoring the pointer keeps the writer's next write where it would have gone.
        file.seek(position)
        readOffset += count
        data
    }
}
