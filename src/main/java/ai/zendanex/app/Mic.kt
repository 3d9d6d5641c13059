package ai.zendanex.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Запуск записи с микрофона. На ТВ перебирает способы записи по очереди,
 * пока один из них не запустится.
 */
object Mic {
    /** Вариант записи: источник, частота и, если задано, конкретное устройство. */
    private class Way(val name: String, val source: Int, val rate: Int, val input: AudioDeviceInfo? = null)

    // Вариант, который последним запустился; его пробуют первым.
    private var good: String? = null
    private var seen = "" // список устройств, на котором good и mute считались
    private val mute = LinkedHashSet<String>() // варианты, на которых запись шла молча
    private var used: String? = null // вариант текущей записи

    // Что пробовали и что получилось, одной строкой.
    @Volatile var report = ""
        private set

    private val PHONE = Way("voice16", MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000)
    private val TV =
        listOf(
            PHONE,
            Way("mic16", MediaRecorder.AudioSource.MIC, 16000),
            Way("voice48", MediaRecorder.AudioSource.VOICE_RECOGNITION, 48000),
            Way("mic48", MediaRecorder.AudioSource.MIC, 48000),
            Way("cam48", MediaRecorder.AudioSource.CAMCORDER, 48000),
            Way("comm16", MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000),
            Way("raw48", MediaRecorder.AudioSource.UNPROCESSED, 48000),
        )

    private fun tvWays(ctx: Context): List<Way> {
        // Список устройств мог смениться. Тогда good и mute относятся
        // к прежним устройствам и сбрасываются.
        // In id order, so devices that share a label keep their numbers below when the system
        // lists them in another order.
        val devices = Tv.mics(ctx).sortedBy { it.id }
        // Sorted so that a different device enumeration order alone does not reset good and mute.
        val now = devices.map { "${Tv.label(it)}:${it.sampleRates.joinToString(",")}" }.sorted().joinToString("|")
        if (now != seen) {
            seen = now
            good = null
            mute.clear()
        }
        // Каждое устройство пробуем отдельно. При одинаковых метках к имени
        // добавляется номер, чтобы имена вариантов не совпадали.
        val seenLbl = mutableMapOf<String, Int>()
        val byDevice =
            devices.flatMap { info ->
                val hz = Tv.rate(info)
                val lbl = Tv.label(info)
                val k = (seenLbl[lbl] ?: 0) + 1
                seenLbl[lbl] = k
                // For example, a second 48000 Hz device labelled "usb" gives "48@usb#2", so its
                // ways are "voice48@usb#2" and "mic48@usb#2".
                val tag = "${hz / 1000}@$lbl${if (k > 1) "#$k" else ""}"
                listOf(
                    Way("voice$tag", MediaRecorder.AudioSource.VOICE_RECOGNITION, hz, info),
                    Way("mic$tag", MediaRecorder.AudioSource.MIC, hz, info),
                )
            }
        val all = TV + byDevice
        // Order is: the last working way, then untried or unflagged ways, then the silent ones.
        // Silent ways stay on the list as a last resort. When good is null, the first group is
        // empty.
        return all.filter { it.name == good } +
            all.filter { it.name != good && it.name !in mute } +
            all.filter { it.name != good && it.name in mute }
    }

    /** Текущая запись шла молча: вариант запоминаем, дальше его пробуют последним. */
    fun silent() {
        val w = used ?: return
        mute.add(w)
        // A silent way loses its first place in the order.
        if (good == w) good = null
    }

    private const val BUDGET_MS = 3000L

    /** Возвращает уже запущенный MediaRecorder; остановить и освободить его должен вызывающий. */
    fun start(
        ctx: Context,
        file: File,
        adts: Boolean,
        maxMs: Int,
        bitRate: Int = 0,
        onMax: () -> Unit,
    ): MediaRecorder {
        val on = Tv.on(ctx)
        // На ТВ фоновую пробу микрофона отменяем.
        if (on) {
            MicProbe.cancel()
        }
        val ways = if (on) tvWays(ctx) else listOf(PHONE)
        val tried = mutableListOf<String>()
        val t0 = SystemClock.elapsedRealtime()
        var first: Exception? = null
        for (w in ways) {
            // Time budget is checked only after a failure, so the first way always gets a full
            // try. Once something has failed and more than 3000 ms have passed since the start,
            // the remaining ways are skipped.
            if (first != null && SystemClock.elapsedRealtime() - t0 > BUDGET_MS) {
                tried.add("дальше не пробовали: ${SystemClock.elapsedRealtime() - t0} мс")
                break
            }
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            try {
                r.setAudioSource(w.source)
                r.setOutputFormat(if (adts) MediaRecorder.OutputFormat.AAC_ADTS else MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setAudioChannels(1)
                r.setAudioSamplingRate(w.rate)
                // Default bitrate is 64000 above 16000 Hz and 32000 otherwise. So 48000 gives
                // 64000 and 16000 gives 32000.
                r.setAudioEncodingBitRate(if (bitRate > 0) bitRate else if (w.rate > 16000) 64000 else 32000)
                r.setMaxDuration(maxMs) // по достижении лимита вызывается onMax
                r.setOutputFile(file.absolutePath)
                r.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onMax() }
                // A refused device counts as a failure, so the next way is tried.
                if (w.input != null && !r.setPreferredDevice(w.input)) {
                    throw IllegalStateException("setPreferredDevice")
                }
                r.prepare()
                r.start()
                // Первый опрос амплитуды; значение не используется.
                runCatching { r.maxAmplitude }
                var s = "${w.name}: ok"
                if (on) {
                    good = w.name
                    used = w.name
                    runCatching { r.routedDevice }.getOrNull()?.let { s += " ${Tv.label(it)}" }
                }
                tried.add(s)
                report = tried.joinToString("; ")
                return r
            } catch (e: Exception) {
                // Each failed attempt frees its recorder and removes any partial file before the
                // next way starts.
                r.release()
                file.delete()
                if (first == null) first = e
                tried.add("${w.name}: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        report = tried.joinToString("; ")
        // The first error is reported, not the last.
        throw first ?: IllegalStateException("нет способа записи")
    }
}
