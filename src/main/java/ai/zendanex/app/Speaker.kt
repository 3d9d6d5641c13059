package ai.zendanex.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject

/** Озвучивает текст по частям, сохраняя готовые части на диске как кеш текущего блока. */
class Speaker(
    private val prefs: Prefs,
    private val dir: File,
    private val onState: (State) -> Unit,
    private val onError: (String) -> Unit,
) {
    private inner class Job(val act: Act?) {
        val cancel = SttClient.Cancel()
        val t0 = SystemClock.elapsedRealtime()
        /**
         * The tag keeps file names of two jobs apart when both write the same part index.
         */
        val tag = System.nanoTime()
        // Первая часть взята из кеша — для отчёта о задержке старта.
        @Volatile var cached = false
        @Volatile var error: Throwable? = null
        @Volatile var stopped = false
        val player = StreamPlayer({ started(this) }, { e -> ended(this, e) })
    }

    // Уникальный префикс экземпляра: файлы прошлых запусков не принимаются за кеш.
    private val prefix = "speak_${System.nanoTime()}"
    // Кеш частей текущего блока на диске: номер части → файл.
    // Файлы удаляются вместе с блоком (clear).
    private val done = HashMap<Int, File>()
    private var total = 0
    private var named = ""   // язык, которым плеер произносит части; для "auto" он ещё не определён
    private var key = ""
    private var job: Job? = null
    private val main = Handler(Looper.getMainLooper())

    enum class State { IDLE, LOADING, PLAYING }
    var state: State = State.IDLE
        private set

    // lang — язык для произношения; "auto" = автоопределение.
    fun start(text: String, lang: String, act: Act? = null) {
        stop()
        if (text.isBlank()) return
        // Пол голоса: для известного языка — его собственный, иначе общий.
        val gender = if (lang in Prefs.LANGUAGES) prefs.genderFor(lang) else prefs.genderFor("")
        // Битрейт и адаптивность входят в ключ кеша только в dev-режиме.
        val style = if (DevMode.active(prefs)) "${prefs.ttsKbps}" + (if (prefs.ttsAdaptive) "a" else "") else ""
        // Zero separators keep fields from merging, so language "en" with text "x" differs from
        // language "e" with text "nx".
        val k = "$lang\u0000$gender\u0000$style\u0000$text"
        if (k != key) {
            clear(); key = k; total = 0; named = ""
        }
        val j = Job(act)
        job = j
        set(State.LOADING)

        // The worker reads only these main-thread snapshots; results come back through main.post,
        // so done, total and named are touched only on the main thread.
        val ready = HashMap(done)
        val count = total
        // A language detected on an earlier run is reused, so cached and new parts share one
        // voice.
        val name = named.ifEmpty { lang }
        val want = key
        thread(name = "speak") {
            var parts = count
            var detected = name
            try {
                var i = 0
                // Zero parts means the count is still unknown; the first stream reports it.
                while (!j.stopped && (parts == 0 || i < parts)) {
                    val hit = ready[i]
                    if (hit != null) {
                        if (i == 0) j.cached = true  // старта ждать не надо: первые байты уже есть
                        j.player.feed(hit.readBytes())
                        i++
                        continue
                    }
                    // Часть пишем во временный файл и переименовываем только целой:
                    // оборванный стрим не оставит в кеше полуфайл.
                    val part = File(dir, "${prefix}_${i}_${j.tag}.part")
                    var ok = false
                    try {
                        FileOutputStream(part).use { out ->
                            SttClient.speakStream(prefs, text, detected, gender, i, false, act, j.cancel,
                                { p ->
                                    parts = p.parts
                                    // Дальнейшие части просим уже определённым языком.
                                    if (detected == "auto") detected = p.language
                                },
                                { b -> out.write(b); j.player.feed(b) },
                            )
                        }
                        ok = true
                    } finally {
                        if (!ok) part.delete()
                    }
                    val target = File(dir, "${prefix}_${i}_${j.tag}.mp3")
                    val kept = ok && part.renameTo(target)
                    if (!kept) part.delete()
                    val n = parts; val det = detected; val idx = i
                    main.post {
                        // A part is dropped if the text changed meanwhile or another job already
                        // stored this index; deleting it keeps orphan files off the disk.
                        if (kept) if (key != want || idx in done) target.delete()
                            else { done[idx] = target; total = n; named = det }
                    }
                    i++
                }
            } catch (_: SttClient.Cancelled) {
                // Cancellation comes from stop(), which already stopped the player, so finish is
                // skipped.
                return@thread
            } catch (t: Throwable) {
                j.error = t
            }
            // Also reached after an error, so ended() runs and reports j.error.
            j.player.finish()
        }
    }

    fun stop() {
        job?.let { it.stopped = true; it.cancel.cancel(); it.player.stop() }
        job = null
        set(State.IDLE)
    }

    // Останавливает и удаляет накопленные части.
    fun release() { stop(); clear() }

    private fun clear() {
        done.values.forEach { it.delete() }
        done.clear(); key = ""
    }

    private fun started(j: Job) {
        // Callbacks from a replaced job are ignored.
        if (job !== j) return
        val ms = SystemClock.elapsedRealtime() - j.t0
        Log.i("Zendanex", "«Слушать»: звук пошёл через $ms мс")
        DevMode.event(prefs.context, j.act, "sound",
            JSONObject().put("first_ms", ms).put("kind", "speak").put("cached", j.cached))
        set(State.PLAYING)
    }

    private fun ended(j: Job, e: Throwable?) {
        if (job !== j) return
        // A playback failure also aborts the download.
        if (e != null) j.cancel.cancel()
        job = null
        set(State.IDLE)
        (j.error ?: e)?.let { onError((it as? SttClient.Broken)?.cause?.message ?: it.message ?: it.javaClass.simpleName) }
    }

    private fun set(s: State) {
        if (state == s) return
        state = s
        onState(s)
    }
}
