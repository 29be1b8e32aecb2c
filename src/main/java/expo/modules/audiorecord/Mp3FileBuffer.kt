/*
 * Encodes incoming 16-bit little-endian PCM chunks to MP3 with LAME and writes the result into the
 * file the base AudioFileBuffer opens, which is emptied when the object is built. writeData and
 * endRecord each queue their work on fileOperationExecutor and run it under the shared lock, and
 * only while recording is true. Encoded bytes pass through a buffered wrapper that writes through
 * raf and keeps fileSize in step. endRecord drains the encoder and closes that stream. close, or
 * endRead once recording is false, releases raf.
 */
package expo.modules.audiorecord

import com.naman14.androidlame.AndroidLame
import com.naman14.androidlame.LameBuilder
import java.io.IOException
import java.io.OutputStream
import kotlin.concurrent.withLock

/**
 * MP3文件缓冲区管理类
 * 负责实时将PCM数据编码为MP3格式，包括编码、输出流管理和资源清理
 */
class Mp3FileBuffer(
    filePath: String,
    samplingRate: Int,
    private val channels: Int,
    private val bitRate: Int
) : AudioFileBuffer(filePath, samplingRate) {
    
    private var outputStream: OutputStream? = null
    private val mp3Encoder: AndroidLame
    
    /**
     * Anything already in the file is discarded, so the MP3 stream starts at byte 0 and fileSize
     * counts only encoded bytes.
     */
    init {
        // 清空文件内容
        raf?.setLength(0)
        fileSize = 0
        raf?.seek(0)
        
        // 创建输出流
        outputStream = object : OutputStream() {
            override fun write(b: Int) {
                raf?.write(b)
                // Because of the buffered wrapper, fileSize grows only when buffered bytes
                // actually reach raf, not when callers write to outputStream.
                fileSize++
            }
            
            override fun write(b: ByteArray, off: Int, len: Int) {
                raf?.write(b, off, len)
                fileSize += len
            }
            
            override fun flush() {
                // A flush on the buffered wrapper first pushes its buffer through write(b, off,
                // len), and this sync then forces those bytes to disk.
                raf?.fd?.sync()
            }
        }.buffered()
        
        // 初始化MP3编码器
        mp3Encoder = LameBuilder()
            .setInSampleRate(samplingRate)
            .setOutChannels(channels)
            .setOutSampleRate(samplingRate)
            .setOutBitrate(bitRate / 1000) // AndroidLame期望kbps格式
            .setQuality(5)
            .build()
    }
    
    
    override fun writeData(data: ByteArray) {
        fileOperationExecutor.execute {
            lock.withLock {
                if (recording) {
                    outputStream?.let { stream ->
                        try {
                            // 将字节数组转换为16位PCM数据
                            val pcmSamples = ShortArray(data.size / 2)
                            for (i in pcmSamples.indices) {
                                // The low byte is masked so its sign does not spread, and the high
                                // byte keeps its sign: bytes 0x34, 0x12 give 0x1234. An odd
                                // trailing byte is dropped by the size / 2 above.
                                pcmSamples[i] = ((data[i * 2].toInt() and 0xFF) or (data[i * 2 + 1].toInt() shl 8)).toShort()
                            }
                            
                            // The buffer is 7200 bytes plus two bytes per sample, so 1024 samples
                            // give 9248 bytes.
                            val mp3Data = ByteArray(7200 + pcmSamples.size * 2) // 估算输出缓冲区大小
                            
                            // The sample count passed to encode is per channel. For mono, the same
                            // array serves as both left and right input.
                            val bytesEncoded = if (channels == 1) {
                                // 单声道 - 左右声道使用同一数据
                                mp3Encoder.encode(pcmSamples, pcmSamples, pcmSamples.size, mp3Data)
                            } else {
                                // 立体声 - 拆分交错数据
                                val leftSamples = ShortArray(pcmSamples.size / 2)
                                // Interleaved input alternates L and R, so 1024 shorts give 512
                                // per side. An odd last short is dropped.
                                val rightSamples = ShortArray(pcmSamples.size / 2)
                                for (i in leftSamples.indices) {
                                    leftSamples[i] = pcmSamples[i * 2]
                                    rightSamples[i] = pcmSamples[i * 2 + 1]
                                }
                                mp3Encoder.encode(leftSamples, rightSamples, leftSamples.size, mp3Data)
                            }
                            
                            // The encoder can hold samples back and return 0 for a chunk, in which
                            // case nothing is written.
                            if (bytesEncoded > 0) {
                                stream.write(mp3Data, 0, bytesEncoded)
                                stream.flush()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This returns before the work runs. Only the first queued run while recording is true drains
     * the encoder, because it clears the flag.
     */
    override fun endRecord() {
        fileOperationExecutor.execute {
            lock.withLock {
                if (recording) {
                    recording = false
                    
                    // 刷新编码器并写入最终的MP3数据
                    outputStream?.let { stream ->
                        try {
                            val finalMp3Data = ByteArray(7200) // 刷新缓冲区
                            // Emits frames still held inside the encoder.
                            val bytesFlushed = mp3Encoder.flush(finalMp3Data)
                            if (bytesFlushed > 0) {
                                stream.write(finalMp3Data, 0, bytesFlushed)
                                stream.flush()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            try {
                                // Closing in finally shuts the wrapper even if the final write
                                // throws. raf itself stays open until close().
                                stream.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    
                    outputStream = null
                }
            }
        }
    }
    
    /**
     * If endRecord's queued task has not run yet, recording is still true and the file is left
     * open here.
     */
    override fun endRead() {
        super.endRead()
        lock.withLock {
            if (!recording) {
                close()
            }
        }
    }
    
    override fun close() {
        lock.withLock {
            recording = false
            reading = false
            
            try {
                // Closing the buffered wrapper first flushes pending bytes into raf, which is why
                // it happens before raf is closed.
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            outputStream = null
            
            raf?.close()
            raf = null
        }
    }
    
    override fun shouldEncodeAudioInMediaStorage(): Boolean {
        return false
    }
}
