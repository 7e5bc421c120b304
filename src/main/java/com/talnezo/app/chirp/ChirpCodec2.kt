package com.talnezo.app.chirp

// Codec2 voice codec over JNI: 8 kHz PCM in frames of SAMPLES
// samples, BYTES bytes each.  Native support is currently off
// (available is always false).
class ChirpCodec2 private constructor(private var handle: Long) {

  /** Encodes 8 kHz PCM; null once closed. */
  @Synchronized
  fun encode(pcm8k: ShortArray): ByteArray? =
    if (handle == 0L) null else nativeEncode(handle, pcm8k)

  @Synchronized
  fun decode(bits: ByteArray): ShortArray? =
    if (handle == 0L) null else nativeDecode(handle, bits)

  @Synchronized
  fun close() {
    // Zeroing the handle under the lock makes close idempotent. Later encode and decode calls then
    // return null instead of using a freed handle.
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  companion object {
    const val RATE = 8000
    const val SAMPLES = 160  // 20 ms at 8 kHz
    /**
     * 6 bytes every 20 ms is 6 × 8 × 50 = 2400 bit/s.
     */
    const val BYTES = 6      // per frame

    /**
     * Always false, so open always returns null.
     */
    val available: Boolean by lazy { false }

    /** Null when the codec is unavailable or no native handle could be created. */
    fun open(): ChirpCodec2? {
      if (!available) return null
      val h = nativeCreate()
      return if (h == 0L) null else ChirpCodec2(h)
    }

    @JvmStatic external fun nativeCreate(): Long
    @JvmStatic external fun nativeDestroy(h: Long)
    @JvmStatic external fun nativeEncode(h: Long, pcm: ShortArray): ByteArray
    @JvmStatic external fun nativeDecode(h: Long, bits: ByteArray): ShortArray?
  }

  /** Streaming 2:1 decimator with a 7-tap lowpass FIR; keeps the
   *  last input samples between calls. */
  class Down2 {
    /**
     * The taps sum to 32 (-1+0+9+16+9+0-1), so dividing by 32 keeps a steady signal at its level.
     */
    private val taps = intArrayOf(-1, 0, 9, 16, 9, 0, -1)
    /**
     * This holds the last 6 (taps − 1) samples so the filter window spans call boundaries.
     */
    private val hist = IntArray(6)
    fun run(x: ShortArray): ShortArray {
      val buf = IntArray(hist.size + x.size)
      System.arraycopy(hist, 0, buf, 0, hist.size)
      for (i in x.indices) buf[hist.size + i] = x[i].toInt()
      // With an odd length the last sample yields no output, and the next call starts its 2:1
      // phase at its own first sample.
      val out = ShortArray(x.size / 2)
      for (i in out.indices) {
        var acc = 0
        for (t in taps.indices) acc += taps[t] * buf[2 * i + t]
        out[i] = (acc / 32).coerceIn(-32768, 32767).toShort()
      }
      // This keeps the last 6 samples of buf, which include older history when x is shorter than
      // 6.
      System.arraycopy(buf, buf.size - hist.size, hist, 0, hist.size)
      return out
    }
  }

  /** Streaming 1:2 upsampler, interpolating linearly between samples. */
  class Up2 {
    private var last = 0
    fun run(x: ShortArray): ShortArray {
      val out = ShortArray(x.size * 2)
      for (i in x.indices) {
        // The first output of a call is the midpoint to the previous call's last sample, or to 0
        // on the first call. For example, last = 100 and x[0] = 200 give 150, then 200.
        out[2 * i] = ((last + x[i]) / 2).toShort()
        out[2 * i + 1] = x[i]
        last = x[i].toInt()
      }
      return out
    }
  }
}
