package ai.zendanex.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

/**
 * Plays an incoming MP3 stream as it arrives. Incoming bytes are split into whole MP3 frames,
 * decoded with MediaCodec and written to an AudioTrack on a background thread. The duration of
 * the received frames is counted separately so callers can compare it with what was played.
 */
class StreamPlayer(private val onStart: () -> Unit = {}, private val onEnd: (Throwable?) -> Unit = {}) {

    private val lock = Object()
    private val frames = Mp3Frames()       // decode side
    // A second parser fed the same bytes, so received duration is counted at feed time whatever
    // the decoder has consumed.
    private val clock = Mp3Frames()        // counts received duration
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var finished = false
    @Volatile private var stopped = false
    @Volatile private var receivedUs = 0L  // total received MP3 audio, whole frames only
    @Volatile private var track: AudioTrack? = null
    @Volatile private var trackRate = 0

    /** Queue one chunk of MP3 bytes. */
    fun feed(b: ByteArray, off: Int = 0, len: Int = b.size - off) {
        if (len <= 0) return
        synchronized(lock) {
            if (finished || stopped) return
            frames.add(b, off, len)
            clock.add(b, off, len)
            drainClock(false)
            lock.notifyAll()
        }
    }

    /** Call once the server signalled a clean end: the player drains buffered audio, then ends. */
    fun finish() {
        synchronized(lock) {
            // Counted before finished is set; feed rejects bytes afterwards, so this count is
            // final.
            drainClock(true)
            finished = true
            lock.notifyAll()
        }
    }

    // Sums duration of whole frames only.
    private fun drainClock(eof: Boolean) {
        while (true) {
            val f = clock.next(eof) ?: return
            // Per-frame integer division, e.g. 1152 samples at 44100 Hz adds 26122 µs.
            receivedUs += f.samples * 1_000_000L / f.rate
        }
    }

    /** Total received MP3 audio, counting whole frames only. */
    fun receivedMs(): Long = receivedUs / 1000

    /** Whether the stream was finished. */
    val complete: Boolean get() = finished

    /** Position of the hardware output, valid only while the current message plays. */
    fun playedMs(): Long {
        val t = track ?: return 0
        val rate = trackRate
        if (rate <= 0) return 0
        // The play thread may release the track concurrently; any failure reads as 0. E.g. head
        // 22050 at 44100 Hz is 500 ms.
        return runCatching { t.playbackHeadPosition.toLong() * 1000 / rate }.getOrDefault(0)
    }

    /** Barge-in: stops playback and interrupts a blocked write. */
    fun stop() {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
        // Done outside the lock because the play thread may be inside a blocking write; pausing
        // and flushing lets that write return.
        track?.let { runCatching { it.pause(); it.flush() } }
    }

    private fun nextFrame(): Mp3Frames.Frame? {
        synchronized(lock) {
            while (true) {
                if (stopped) return null
                frames.next(finished)?.let { return it }
                if (finished) return null
                // Woken by notifyAll in feed, finish or stop.
                lock.wait()
            }
        }
    }

    private fun makeTrack(rate: IntArray, channels: IntArray, encoding: IntArray,
                          frameBytes: IntArray, written: LongArray, format: MediaFormat): AudioTrack {
        val enc = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
            format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
        val sr = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val ch = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // A track of the same format is kept along with its written count; otherwise it is replaced.
        track?.let {
            if (sr == rate[0] && ch == channels[0] && enc == encoding[0]) return it
            runCatching { it.stop() }
            it.release()
            track = null
            // The new track's playback head starts at 0, so the written count restarts to stay
            // comparable with it.
            written[0] = 0
        }
        rate[0] = sr
        trackRate = sr
        channels[0] = ch
        // Any encoding other than float is played as 16-bit.
        encoding[0] = if (enc == AudioFormat.ENCODING_PCM_FLOAT) enc else AudioFormat.ENCODING_PCM_16BIT
        // Bytes per PCM frame: stereo 16-bit is 4, mono float is 4.
        frameBytes[0] = channels[0] * (if (encoding[0] == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2)
        val cfg = if (channels[0] == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // at least a fifth of a second of audio, or the minimum buffer if that is larger
        val buf = maxOf(AudioTrack.getMinBufferSize(rate[0], cfg, encoding[0]), rate[0] / 5 * frameBytes[0])
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(encoding[0])
                .setSampleRate(rate[0]).setChannelMask(cfg).build())
            .setBufferSizeInBytes(buf)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Starts playback once a twentieth of a second of audio is buffered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // E.g. 48000 Hz gives 2400 frames, capped at the track's buffer size.
            runCatching { t.setStartThresholdInFrames(minOf(t.bufferSizeInFrames, rate[0] / 20)) }
        }
        t.play()
        track = t
        // stop() can run before the track's field was set, it couldn't flush it then
        if (stopped) runCatching { t.pause(); t.flush() }
        return t
    }

    private fun play() {
        val rate = IntArray(1); val channels = IntArray(1).apply { this[0] = 1 }
        val encoding = IntArray(1).apply { this[0] = AudioFormat.ENCODING_PCM_16BIT }
        val frameBytes = IntArray(1).apply { this[0] = 2 }
        var codec: MediaCodec? = null
        val written = LongArray(1)   // total frames written, same counts as playbackHeadPosition
        var started = false          // onStart fired for the current message
        var pts = 0L                 // presentation time of the next input frame, in microseconds
        var failure: Throwable? = null

        // Fires onStart once the track's playback head has moved.
        fun markStart(t: AudioTrack) {
            if (!started && t.playbackHeadPosition > 0) {
                started = true
                // stopped is checked again on the main thread, since stop may run after the post.
                main.post { if (!stopped) onStart() }
            }
        }

        fun writeAll(t: AudioTrack, buf: ByteBuffer, size: Int) {
            var rem = size
            while (rem > 0 && !stopped) {
                val n = t.write(buf, rem, AudioTrack.WRITE_BLOCKING)
                // A zero or negative result ends the write and the remaining bytes are dropped.
                if (n <= 0) break
                rem -= n
                written[0] += n / frameBytes[0]
                markStart(t)
            }
        }

        // Pulls decoded audio out of the codec and hands it to the track. Returns true at EOS.
        fun drain(info: MediaCodec.BufferInfo, c: MediaCodec, timeoutUs: Long): Boolean {
            val out = c.dequeueOutputBuffer(info, timeoutUs)
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                makeTrack(rate, channels, encoding, frameBytes, written, c.outputFormat); return false
            }
            if (out < 0) return false
            if (info.size > 0 && !stopped) {
                // Output can arrive before a format change was reported, so the track is made here
                // from the current output format.
                val t = track ?: makeTrack(rate, channels, encoding, frameBytes, written, c.outputFormat)
                val ob = c.getOutputBuffer(out)!!
                ob.position(info.offset); ob.limit(info.offset + info.size)
                writeAll(t, ob, info.size)
            }
            c.releaseOutputBuffer(out, false)
            return info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }

        // Waits for a free input buffer, draining output meanwhile. Returns -1 once stopped.
        fun input(info: MediaCodec.BufferInfo, c: MediaCodec): Int {
            while (!stopped) {
                val ix = c.dequeueInputBuffer(10_000)
                if (ix >= 0) return ix
                // Freeing output lets the decoder free input buffers.
                drain(info, c, 0)   // zero timeout: don't wait for output
            }
            return -1
        }

        try {
            val info = MediaCodec.BufferInfo()
            while (!stopped) {
                val f = nextFrame() ?: break
                if (codec == null) {
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG).apply {
                        configure(MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_MPEG, f.rate, f.channels), null, null, 0)
                        start()
                    }
                }
                val ix = input(info, codec!!)
                if (ix < 0) break
                codec!!.getInputBuffer(ix)!!.run { clear(); put(f.data) }
                codec!!.queueInputBuffer(ix, 0, f.data.size, pts, 0)
                // Same per-frame duration as the clock, e.g. 1152 samples at 44100 Hz adds 26122
                // µs.
                pts += f.samples * 1_000_000L / f.rate
                drain(info, codec!!, 0)
            }
            // end of stream: flush the decoder and let the track play out
            if (!stopped) codec?.let { c ->
                val ix = input(info, c)
                if (ix >= 0) {
                    // An empty input buffer carrying only the end-of-stream flag.
                    c.queueInputBuffer(ix, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    // bounded in case the decoder never signals end of stream
                    val deadline = android.os.SystemClock.elapsedRealtime() + 2000
                    while (!stopped && !drain(info, c, 10_000) &&
                        android.os.SystemClock.elapsedRealtime() < deadline) { }
                }
                val t = track
                if (t != null && !stopped) {
                    // wait until the written audio has been heard
                    val end = written[0]
                    // allocateDirect memory is zero-filled, and zero bytes are silence in both
                    // 16-bit and float PCM, so a full buffer of it pushes the real tail past the
                    // start threshold and out of the track.
                    val buf = ByteBuffer.allocateDirect(t.bufferSizeInFrames * frameBytes[0])
                    // a buffer's worth of silence pushes the tail of the audio through the track
                    writeAll(t, buf, buf.capacity())
                    // bounded by the audio's duration plus two seconds
                    val deadline = android.os.SystemClock.elapsedRealtime() +
                        1000L * end / maxOf(rate[0], 1) + 2000
                    // written mismatches the head if another thread flushed the track mid-linger
                    while (!stopped && t.playbackHeadPosition < end &&
                            android.os.SystemClock.elapsedRealtime() < deadline) {
                        markStart(t)  // short clips may only start playing here
                        Thread.sleep(20)
                    }
                }
            }
        } catch (e: Exception) {
            failure = e
        } finally {
            // release the decoder and the track
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            track?.let { runCatching { it.pause(); it.flush() }; it.release() }
            track = null
        }
        val err = failure
        // After stop, neither onEnd nor a pending onStart reaches the caller.
        main.post { if (!stopped) onEnd(err) }
    }

    init {
        // The play thread starts with the player and runs once, so each instance plays a single
        // stream.
        Thread(::play, "voice-play").start()
    }
}
