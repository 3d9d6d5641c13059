/*
 * Accumulates incoming bytes and returns MPEG audio frames one at a time. add appends to a
 * growable buffer whose unread bytes lie between start and end. next consumes from start, skipping
 * ID3v2 tags and bytes that do not parse as a frame header, and returns a copy of each complete
 * frame. Until a frame has been accepted, a header counts only when another header follows it
 * directly; once locked, frames are taken by their computed lengths until a bad header drops the
 * lock.
 */
package ai.zendanex.app

/**
 * Режет поток mp3 на фреймы по их заголовкам, пропуская ID3-теги и мусор между фреймами.
 */
class Mp3Frames {
    /**
     * Unread data is buf[start until end]; bytes before start are already consumed.
     */
    private var buf = ByteArray(32768)
    private var start = 0
    private var end = 0

    // Синхронизация поймана: дальше идём по длинам фреймов, ID3 ищем только без неё.
    private var locked = false

    fun add(b: ByteArray, off: Int, len: Int) {
        // compact + grow в одном проходе
        if (end + len > buf.size) {
            // When the tail has no room, unread bytes move to index 0, into a new array only if
            // they still would not fit. E.g. size 32768, start 30000, end 32000, len 4000: live
            // 2000 fits, so the same array is compacted and end reaches 6000 after the copy.
            val live = end - start
            val grown =
                if (live + len > buf.size) {
                    ByteArray(maxOf(buf.size * 2, live + len))
                } else {
                    buf
                }
            System.arraycopy(buf, start, grown, 0, live)
            buf = grown
            start = 0
            end = live
        }
        System.arraycopy(b, off, buf, end, len)
        end += len
    }

    /** Следующий готовый фрейм или null. При [eof] неполный хвост отбрасывается. */
    fun next(eof: Boolean): Frame? {
        while (true) {
            if (end - start < 4) return null
            if (!locked && end - start >= 10 &&
                buf[start].toInt() == 'I'.code &&
                buf[start + 1].toInt() == 'D'.code &&
                buf[start + 2].toInt() == '3'.code
            ) {
                // ID3v2 size uses 7 bits per byte: bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so
                // with the 10-byte header 267 bytes are skipped.
                val size = ((buf[start + 6].toInt() and 0x7f) shl 21) or
                    ((buf[start + 7].toInt() and 0x7f) shl 14) or
                    ((buf[start + 8].toInt() and 0x7f) shl 7) or
                    (buf[start + 9].toInt() and 0x7f)
                val tag = 10 + size
                // At eof an incomplete tag can never finish, so all remaining bytes are dropped.
                if (end - start < tag) {
                    if (eof) start = end
                    return null
                }
                start += tag
                continue
            }
            val head = head(start)
            if (head == null) {
                // Advances one byte at a time until a valid header appears; losing sync also
                // re-enables ID3 detection.
                start += 1
                locked = false
                continue
            }
            // An incomplete frame waits for more data, or at eof the remaining bytes are dropped.
            if (end - start < head.len) {
                if (eof) start = end
                return null
            }
            if (!locked && !eof) {
                // без синхронизации фрейм принимаем, только если сразу за ним стоит ещё один заголовок
                if (end - start < head.len + 4) return null
                // A false match is skipped by one byte. At eof this check is not made, so a last
                // frame is accepted alone.
                if (head(start + head.len) == null) {
                    start += 1
                    continue
                }
            }
            break
        }
        // The header at start was validated in the loop, so the non-null assertion holds.
        val h = head(start)!!
        val frame = Frame(buf.copyOfRange(start, start + h.len), h.rate, h.channels, h.samples)
        start += h.len
        locked = true
        return frame
    }

    private class Head(
        val len: Int,
        val rate: Int,
        val channels: Int,
        val samples: Int,
    )

    class Frame(
        val data: ByteArray,
        val rate: Int,
        val channels: Int,
        val samples: Int,
    )

    /**
     * Reads four bytes at i, which callers keep below end. Fields follow the MPEG audio header: 11
     * sync bits, version (3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5, 1 rejected), layer (3 = I, 2 = II, 1 =
     * III), bitrate index 1..14 and sample-rate index 0..2.
     */
    private fun head(i: Int): Head? {
        val b0 = buf[i].toInt() and 0xff
        val b1 = buf[i + 1].toInt() and 0xff
        val b2 = buf[i + 2].toInt() and 0xff
        val b3 = buf[i + 3].toInt() and 0xff
        if (b0 != 0xff || b1 and 0xe0 != 0xe0) return null
        val ver = (b1 shr 3) and 3
        if (ver == 1) return null
        val layer = (b1 shr 1) and 3
        if (layer == 0) return null
        val bri = (b2 shr 4) and 15
        if (bri == 0 || bri == 15) return null
        val sri = (b2 shr 2) and 3
        if (sri == 3) return null
        /**
         * The rate halves for version 2 and quarters for version 0, e.g. index 0 gives 44100,
         * 22050 or 11025.
         */
        val rate = intArrayOf(44100, 48000, 32000)[sri] shr when (ver) {
            2 -> 1
            0 -> 2
            else -> 0
        }
        val bitrate =
            when {
                ver == 3 && layer == 3 -> V1L1
                ver == 3 && layer == 2 -> V1L2
                ver == 3 -> V1L3
                layer == 3 -> V2L1
                else -> V2L23
            }[bri] * 1000
        val pad = (b2 shr 1) and 1
        val len =
            when (layer) {
                3 -> (bitrate * 12 / rate + pad) * 4
                2 -> bitrate * 144 / rate + pad
                else -> (if (ver == 3) 144 else 72) * bitrate / rate + pad
            }
        val samples = when (layer) { 3 -> 384; 2 -> 1152; else -> if (ver == 3) 1152 else 576 }
        /**
         * Channel mode 3 is mono; every other mode counts as two channels.
         */
        return Head(len, rate, if ((b3 shr 6) == 3) 1 else 2, samples)
    }

    companion object {
        private val V1L1 = intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448)
        private val V1L2 = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384)
        private val V1L3 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val V2L1 = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256)
        private val V2L23 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
