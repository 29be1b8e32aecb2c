/*
 * Maintains a PCM WAV file: a 44-byte header at the start, raw sample bytes appended after it, and
 * a header rewrite that records the real data size when recording ends. The constructor can
 * restore a read position from previousReadOffset and writes a zero-size header into an empty
 * file. writeData queues appends on fileOperationExecutor under the shared lock. endRecord waits
 * for queued work and then patches the header on the calling thread. endRead closes the file once
 * recording is false.
 */
package expo.modules.audiorecord

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.withLock

class WavFileBuffer(
    filePath: String,
    samplingRate: Int,
    private val channels: Int,
    private val bitsPerSample: Int,
    private val previousReadOffset: Long? = null
) : AudioFileBuffer(filePath, samplingRate) {
    
    /**
     * This size sets the lowest restorable read offset, the initial fileSize and the subtraction
     * in endRecord.
     */
    protected override val headerSize: Long = 44L
    
    // 在初始化时处理文件设置
    init {
        // 对于读取，尝试从上次读取位置恢复，但确保它大于文件头
        previousReadOffset?.let { offset ->
            if (offset > headerSize) {
                // Offsets at or below 44 are ignored, so reading keeps the base class's starting
                // position.
                readOffset = offset
            }
        }
        
        // 如果文件是新建的，写入WAV文件头
        if (fileSize == 0L) {
            writeWavHeader(0)
            // fileSize starts at the header length so that fileSize - headerSize later equals the
            // sample bytes written.
            fileSize = headerSize
        }
    }
    
    override fun writeData(data: ByteArray) {
        fileOperationExecutor.execute {
            lock.withLock {
                raf?.let { file ->
                    if (recording) {
                        try {
                            // Seeking to the end on every write is needed because writeWavHeader
                            // leaves the file pointer just after the header.
                            file.seek(file.length())
                            file.write(data)
                            fileSize += data.size.toLong()
                            file.fd.sync()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread, once the writes queued before it have run. The header uses
     * fileSize as it is then.
     */
    override fun endRecord() {
        fileOperationExecutor.submit {}.get()
        lock.withLock {
            recording = false
            
            // For example, fileSize 88244 gives 88200 data bytes.
            val actualDataSize = (fileSize - headerSize).toInt()
            // 更新WAV头部，填入正确的数据大小
            writeWavHeader(actualDataSize)
            
            // 确保所有数据都已写入文件
            raf?.fd?.sync()
        }
    }
    
    override fun endRead() {
        super.endRead()
        lock.withLock {
            if (!recording) {
                // endRecord has already cleared recording by the time it returns, so an endRead
                // after it closes the file.
                close()
            }
        }
    }
    
    /**
     * Overwrites bytes 0 to 43 in place. An IOException is printed and not rethrown.
     */
    private fun writeWavHeader(pcmDataSize: Int) {
        val header = createWavHeader(pcmDataSize)
        
        // 写入头部到文件开始位置
        raf?.let { file ->
            try {
                file.seek(0)
                file.write(header)
                file.fd.sync()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun createWavHeader(pcmDataSize: Int): ByteArray {
        // For 16000 Hz, 1 channel and 16 bits, byteRate is 32000 and blockAlign is 2.
        val byteRate = samplingRate * channels * (bitsPerSample / 8)
        val blockAlign = channels * (bitsPerSample / 8)
        
        val header = ByteBuffer.allocate(headerSize.toInt()).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            
            // RIFF头部
            put("RIFF".toByteArray())
            // The RIFF size excludes the 8 bytes of "RIFF" and this field: 36 + 88200 gives 88236
            // for an 88244-byte file.
            putInt(36 + pcmDataSize) // 文件大小 - 8
            put("WAVE".toByteArray())
            
            // fmt子块
            put("fmt ".toByteArray())
            putInt(16) // 子块1大小 (固定为16表示PCM格式)
            putShort(1) // 音频格式 (1 = PCM)
            putShort(channels.toShort()) // 通道数
            putInt(samplingRate) // 采样率
            putInt(byteRate) // 字节率
            putShort(blockAlign.toShort()) // 块对齐
            putShort(bitsPerSample.toShort()) // 每个样本位数
            
            // data子块
            put("data".toByteArray())
            putInt(pcmDataSize) // data的实际大小
        }
        
        return header.array()
    }
    
    override fun shouldEncodeAudioInMediaStorage(): Boolean {
        return true
    }
}
