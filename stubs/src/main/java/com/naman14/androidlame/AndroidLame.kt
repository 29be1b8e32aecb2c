// Stand-in for com.naman14.androidlame (LAME for Android, not on Maven Central): the members
// Mp3FileBuffer uses, handing the encoding on to jump3r, a Java port of LAME.
package com.naman14.androidlame

import de.sciss.jump3r.lowlevel.LameEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat

class LameBuilder {
  internal var inSampleRate = 44100
  internal var outChannels = 2
  internal var outBitrate = 128
  internal var quality = LameEncoder.QUALITY_MIDDLE

  fun setInSampleRate(rate: Int) = apply { inSampleRate = rate }

  fun setOutChannels(channels: Int) = apply { outChannels = channels }

  // jump3r encodes at the input rate; the output rate asked for here is that same rate.
  fun setOutSampleRate(rate: Int) = apply { }

  fun setOutBitrate(kbps: Int) = apply { outBitrate = kbps }

  fun setQuality(quality: Int) = apply { this.quality = quality }

  fun build() = AndroidLame(this)
}

class AndroidLame(builder: LameBuilder) {
  private val channels = builder.outChannels
  private val encoder = LameEncoder(
    AudioFormat(builder.inSampleRate.toFloat(), 16, channels, true, false),
    builder.outBitrate,
    if (channels == 1) LameEncoder.CHANNEL_MODE_MONO else LameEncoder.CHANNEL_MODE_JOINT_STEREO,
    builder.quality,
    false
  )

  /** Encodes [samples] samples of each channel (mono: the left ones) into [mp3buf]; returns the bytes written. */
  fun encode(left: ShortArray, right: ShortArray, samples: Int, mp3buf: ByteArray): Int {
    val pcm = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) {
      pcm.putShort(left[i])
      if (channels == 2) pcm.putShort(right[i])
    }
    return encoder.encodeBuffer(pcm.array(), 0, pcm.capacity(), mp3buf)
  }

  fun flush(mp3buf: ByteArray): Int = encoder.encodeFinish(mp3buf)
}
