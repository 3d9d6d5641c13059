/*
 * Collects a debug snapshot of microphone state and short test recordings on a background thread,
 * then delivers it as a JSON event on the main thread. run checks two settings and a 15-second
 * rate limit, then starts one worker that calls probe. probe records environment facts, active
 * recordings and inputs, then calls one for each device, source and format combination it tries.
 * The volatile stop flag links cancel and the worker: one checks it inside its read loop and probe
 * checks it before each attempt, so a cancelled run ends with a partial tries array marked cut.
 */
package ai.zendanex.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.concurrent.thread

/**
 * Отладочная проба микрофона: окружение, активные записи, входы и короткие пробные
 * записи с разными источниками. Результат уходит в DevMode как событие "mic_probe".
 */
object MicProbe {
    // Не чаще одной пробы за этот интервал.
    private const val EVERY_MS = 15_000L

    /**
     * The probe thread; while it is alive, new runs are skipped, and cancel joins it. It is never
     * set back to null, so only isAlive matters.
     */
    @Volatile
    private var worker: Thread? = null

    /**
     * elapsedRealtime of the last started run; 0 means no run yet or the last run was cut, and
     * either way the rate limit is lifted.
     */
    @Volatile
    private var lastAt = 0L

    // Просьба прервать пробу, проверяется между и внутри попыток.
    @Volatile
    private var stop = false

    // Одна пробная запись — четыреста миллисекунд.
    private const val LISTEN_MS = 400L

    // Основные источники: пробуются на каждом входе и без устройства.
    private val SOURCES = listOf("voice" to MediaRecorder.AudioSource.VOICE_RECOGNITION, "mic" to MediaRecorder.AudioSource.MIC)

    // Дополнительные источники: пробуются только без назначенного устройства.
    private val MORE = listOf("cam" to MediaRecorder.AudioSource.CAMCORDER, "comm" to MediaRecorder.AudioSource.VOICE_COMMUNICATION, "raw" to MediaRecorder.AudioSource.UNPROCESSED)

    fun run(ctx: Context, act: Act?) {
        val app = ctx.applicationContext
        if (!Tv.on(app) || !Prefs(app).helpDev) return
        val now = SystemClock.elapsedRealtime()
        // Skips when a probe is still running or one started less than 15 s ago; e.g. lastAt
        // 100000 and now 110000 gives 10000 < 15000, so nothing happens.
        if (worker?.isAlive == true || (lastAt != 0L && now - lastAt < EVERY_MS)) return
        lastAt = now
        // Cleared before the thread starts, so an earlier cancel does not cut the new run.
        stop = false
        worker = thread(name = "mic-probe") {
            // Сбой пробы отправляем как данные, а не роняем поток.
            val result = runCatching { probe(app) }.getOrElse {
                org.json.JSONObject().put("fail", it.javaClass.simpleName)
            }
            // DevMode.event is posted to the main looper, so it runs on the main thread after the
            // worker has built its result.
            Handler(Looper.getMainLooper()).post {
                DevMode.event(app, act, "mic_probe", result)
            }
        }
    }

    fun cancel() {
        val t = worker ?: return
        stop = true
        // Waits at most 300 ms, and runCatching absorbs an interrupt of the calling thread. The
        // worker may still be running afterwards; it notices stop between attempts or inside the
        // 400 ms read loop.
        runCatching { t.join(300) }
    }

    @SuppressLint("MissingPermission")
    private fun probe(ctx: Context): org.json.JSONObject {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val o = org.json.JSONObject()
        val pm = ctx.packageManager

        // Окружение: наличие микрофона, мьют, режим и кодировщик AAC.
        o.put("mic_feature", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
        o.put("mic_mute", am.isMicrophoneMute)
        o.put("mode", am.mode)
        // Looks for an AAC encoder for 16 kHz mono; a lookup that throws is reported as "?".
        o.put("aac_enc", runCatching {
            android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(
                    android.media.MediaFormat.createAudioFormat(
                        android.media.MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1
                    )
                ) ?: ""
        }.getOrElse { "?" })

        // Описание беспроводных микрофонов не пишем.
        o.put(
            "mics", org.json.JSONArray(
                runCatching {
                    // If reading microphones throws, runCatching turns that into an empty array so
                    // the probe continues.
                    am.microphones.map {
                        "${if (it.type in Tv.WIRELESS) "" else it.description}|${it.type}|${it.location}"
                    }
                }.getOrElse { emptyList() }
            )
        )
        // Кто сейчас записывает и с какими параметрами.
        o.put(
            "recording", org.json.JSONArray(
                runCatching {
                    // Each active recording configuration becomes one string built by shape; any
                    // exception leaves the array empty.
                    am.activeRecordingConfigurations.map {
                        shape(it)
                    }
                }.getOrElse { emptyList() }
            )
        )

        val inputs = Tv.mics(ctx)
        o.put("inputs", org.json.JSONArray(inputs.map {
            "${Tv.label(it)}|ch ${it.channelCounts.joinToString(",")}|enc ${it.encodings.joinToString(",")}"
        }))

        val tries = org.json.JSONArray()
        for (d in inputs) {
            // Each input gets three attempts: both SOURCES in mono at the device's own rate, then
            // VOICE_RECOGNITION in stereo. With N inputs and no cancel, tries holds 3N + 6
            // entries.
            for ((name, src) in SOURCES) if (!stop) tries.put(one(d, name, src, Tv.rate(d), false))
            if (!stop) tries.put(one(d, "voice", MediaRecorder.AudioSource.VOICE_RECOGNITION, Tv.rate(d), true))
        }
        // Без назначенного устройства: система выбирает вход сама.
        for ((name, src) in SOURCES + MORE) if (!stop) tries.put(one(null, name, src, 16000, false))
        // One extra unrouted attempt at 48000 Hz, alongside the five 16000 Hz ones above.
        if (!stop) tries.put(one(null, "voice", MediaRecorder.AudioSource.VOICE_RECOGNITION, 48000, false))
        o.put("tries", tries)
        // stop is read again here, so a cancel that arrived during the last attempt still marks
        // the result.
        if (stop) {
            o.put("cut", true)
            lastAt = 0L   // проба прервана: следующая может начаться сразу
        }
        return o
    }

    /** Строка об активной записи; устройство без данных показывается как "?". */
    private fun shape(a: AudioRecordingConfiguration): String {
        val f = a.format
        // isClientSilenced exists only from Android Q, so older devices never get the silenced
        // mark.
        val mute = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && a.isClientSilenced) " silenced" else ""
        return "src ${a.clientAudioSource}|${a.audioDevice?.let { Tv.label(it) } ?: "?"}|${f.sampleRate} Hz|ch ${f.channelCount}$mute"
    }

    /** Одна проба = один AudioRecord: длительность прочитанного, пик и число ненулевых отсчётов. */
    @SuppressLint("MissingPermission")
    private fun one(
        d: AudioDeviceInfo?, name: String, source: Int, rate: Int, stereo: Boolean,
    ): org.json.JSONObject {
        val o = org.json.JSONObject().put("in", d?.let { Tv.label(it) } ?: "auto").put("src", name).put("rate", rate)
        val cfg = if (stereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        if (stereo) o.put("ch", 2)
        // A non-positive minimum buffer size is an AudioRecord error code for an unsupported rate
        // and channel combination; the attempt is reported without building a recorder.
        val buf = AudioRecord.getMinBufferSize(rate, cfg, AudioFormat.ENCODING_PCM_16BIT)
        if (buf <= 0) return o.put("fail", "buffer $buf")
        var rec: AudioRecord? = null
        // Runs in finally on every exit path. stop is wrapped because it throws when recording
        // never started, while release still runs.
        fun cleanup() {
            runCatching { rec?.stop() }
            rec?.release()
        }
        try {
            // The buffer is the larger of the system minimum and 200 ms of 16-bit audio: at 16000
            // Hz mono that is 16000 / 5 * 2 = 6400 bytes, doubled for stereo.
            rec = AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(rate).setChannelMask(cfg)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
                )
                .setBufferSizeInBytes(maxOf(buf, rate / 5 * 2 * (if (stereo) 2 else 1)))
                .build()
            val a = rec
            // Returning here still passes through finally, so the recorder is released.
            if (a.state != AudioRecord.STATE_INITIALIZED) return o.put("fail", "init")
            // Stores whether the routing request was accepted; it is made before startRecording,
            // and the route actually used is reported later as routed.
            if (d != null) o.put("prefer", a.setPreferredDevice(d))
            a.startRecording()
            if (a.recordingState != AudioRecord.RECORDSTATE_RECORDING) return o.put("fail", "start")

            // Читаем кусками по 20 мс.
            val chunk = ShortArray(rate / 50 * (if (stereo) 2 else 1))
            // The window starts after startRecording. chunk holds rate / 50 samples per channel,
            // e.g. 320 shorts at 16000 Hz mono and 640 in stereo.
            var budget = SystemClock.elapsedRealtime() + LISTEN_MS
            var total = 0
            var peak = 0
            var nonzero = 0
            var err = 0
            while (!stop && SystemClock.elapsedRealtime() < budget) {
                // Non-blocking reads keep the loop responsive to stop and the deadline. A negative
                // result is an AudioRecord error code that ends the attempt; zero means no data
                // yet, so the loop sleeps 10 ms.
                val n = a.read(chunk, 0, chunk.size, AudioRecord.READ_NON_BLOCKING)
                if (n < 0) {
                    err = n; break
                }
                if (n == 0) {
                    Thread.sleep(10); continue
                }
                for (i in 0 until n) {
                    // The absolute value is taken after widening to Int, so -32768 becomes 32768
                    // without overflow, and peak ranges from 0 to 32768.
                    val s = chunk[i].toInt().let { if (it < 0) -it else it }
                    if (s > peak) peak = s
                    if (s != 0) nonzero++
                }
                total += n
            }
            // total counts shorts across all channels, so duration is total * 1000 / rate /
            // channels: 6400 shorts at 16000 Hz mono gives 400 ms.
            o.put("ms", total * 1000L / rate / (if (stereo) 2 else 1)).put("peak", peak).put("nonzero", nonzero)
            if (err != 0) o.put("read_err", err)
            a.routedDevice?.let { o.put("routed", Tv.label(it)) }
        } catch (e: Exception) {
            // Any exception while building or recording becomes a fail string, with the message
            // cut to 80 characters.
            o.put("fail", "${e.javaClass.simpleName}: ${e.message.orEmpty().take(80)}")
        } finally {
            cleanup()
        }
        return o
    }
}
