package ai.zendanex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.concurrent.thread

/**
 * Сводка диалога — один процесс на приложение (синглтон). Обработка — на сервере, телефон лишь шлёт диалог и
 * забирает сводку. Текущий прогон обрывается, только если (а) [start] позван с другим диалогом/языком/ситуацией
 * (ключ ловит хэш), (б) явная отмена ([cancel]) или (в) полный сброс сессии ([forget]). Общее состояние (`DONE`
 * со сводкой, `FAILED` с текстом ошибки) читаем тут (`phase`/`text`/`error`).
 */
object Summary {
    /** Минимальная длина диалога, с которой сводку имеет смысл считать. */
    const val MIN_CHARS = 1500

    enum class Phase { IDLE, WORKING, DONE, FAILED }

    /** Единый ключ кэша: длина + хэш диалога, язык и ситуация — смена любого в любую сторону сводку инвалидирует. */
    private fun keyOf(source: String, lang: String, about: String): String =
        "$lang:${source.length}:${source.hashCode()}:${about.hashCode()}"

    @Volatile var phase: Phase = Phase.IDLE; private set
    /** Готовая сводка, если уже посчитана для [key]. */
    @Volatile var text: String = ""; private set
    /** Язык, на котором она написана. */
    @Volatile var lang: String = ""; private set
    /** Текст ошибки, если [phase] = [Phase.FAILED]. */
    @Volatile var error: String = ""; private set
    /** Когда начали считать (elapsedRealtime) — по нему экран показывает, сколько прошло. */
    @Volatile var startedAt: Long = 0L; private set
    /** Над каким куском работаем и из скольких. */
    @Volatile var part: Int = 1; private set
    @Volatile var parts: Int = 1; private set

    /** Дёргается, когда part/phase сдвинулись — экрану пора перерисовать. */
    var onChange: (() -> Unit)? = null

    /** Поколение сессии: всё, что в полёте на старт/отмену, узнаёт что его обогнали, по нему и смотрит. */
    @Volatile private var gen = 0
    /**
     * Progress and results are posted here, so those fields and onChange change on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private var key = ""
    /** id серверной сессии текущего прогона — чтобы при отмене сказать серверу отменить то же самое. */
    @Volatile private var job = ""

    /**
     * Считаем [source] на [lang] (код ИИ-языка) — на сервере, телефон только шлёт диалог и ждёт ответ.
     *
     * Если сочетание диалог + язык + ситуация прежнее и прошлый прогон уже DONE/WORKING — тихо ничего не делаем,
     * иначе старый обрываем. Пока идёт, [phase] = WORKING. В конце пишет DONE + текст или FAILED + ошибку —
     * в [error] локализованную строку для показа. Сам ничего на экране не рисует — зовёт [onChange], а экран
     * читает поля.
     */
    fun start(ctx: Context, source: String, lang: String) {
        // The threads hold the application context, not the caller's.
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        // Ситуация — часть ключа.
        val newKey = keyOf(source, lang, prefs.situationNow())
        // A FAILED or IDLE run with the same key is restarted.
        if (newKey == key && (phase == Phase.DONE || phase == Phase.WORKING)) return
        // cancel bumps gen only while WORKING, so the extra increment gives this run its own
        // generation in every case.
        cancel(ctx) /* и чужое убиваем */ ; val g = ++gen
        key = newKey; this.lang = lang; text = ""; error = ""; job = ""
        part = 1; parts = 1; startedAt = SystemClock.elapsedRealtime(); phase = Phase.WORKING
        onChange?.invoke()
        thread(name = "summary") {
            // Kept from progress callbacks so a stale run's server job can still be cancelled
            // after it returns.
            var serverJob = ""
            val result = runCatching {
                SttClient.summary(prefs, source, lang, Act(),
                    { g == gen },
                    { j, p, n, started ->
                        serverJob = j
                        // Показ сдвигаем, только пока этот прогон всё ещё текущий.
                        main.post {
                            if (g == gen) {
                                job = j; part = p; parts = n
                                // The start only moves earlier, never later: with startedAt 100000
                                // ms, now 105000 and started 8000, it becomes 97000, so the timer shows
                                // 8 s.
                                if (started > 0) startedAt = minOf(startedAt, SystemClock.elapsedRealtime() - started)
                                onChange?.invoke()
                            }
                        }
                    },
                )
            }
            main.post {
                // Ушли за это время — результат ничей, но серверную сессию надо гасить, иначе она жжёт ресурс молча.
                if (g != gen) {
                    // When this run was superseded, its server job is cancelled, except while a
                    // newer run for the same key is still WORKING.
                    if (serverJob.isNotEmpty() && (phase != Phase.WORKING || key != newKey))
                        thread(name = "summary-cancel") { SttClient.summaryCancel(prefs, serverJob) }
                    return@post
                }
                val s = result.getOrNull()
                if (s != null) { text = s; phase = Phase.DONE }
                else {
                    val e = result.exceptionOrNull()
                    val loc = Lang.wrap(app)
                    val noNet = loc.getString(R.string.err_no_internet)
                    // Only a TooLong message or the exact localized no-internet text is shown; any
                    // other exception message becomes the generic failure string.
                    error = (e as? SttClient.TooLong)?.message
                        ?: (e?.message?.takeIf { it == noNet }) ?: loc.getString(R.string.sum_failed)
                    // Clearing the key lets the same dialog be retried instead of hitting the
                    // early return.
                    key = ""
                    phase = Phase.FAILED
                }
                onChange?.invoke()
            }
        }
    }

    /** Поколение выставленной сессии — чтобы дёрнувший [cancel] не снёс уже ДРУГУЮ. */
    val work: Int get() = gen

    /** Отменяет, только если [of] всё ещё текущее поколение — иначе ничего не трогает. */
    fun cancel(ctx: Context, of: Int) {
        if (of == gen) cancel(ctx)
    }

    /** Отменяет текущую сессию (если идёт). */
    fun cancel(ctx: Context) {
        // A finished run is left as is, so a DONE summary survives cancel.
        if (phase != Phase.WORKING) return
        gen++ /* результат прогона, что ещё в полёте, теперь будет проигнорирован */
        val j = job; job = ""; key = ""; phase = Phase.IDLE
        // Серверный прогон иначе крутится до конца — гасим и серверную сессию.
        if (j.isNotEmpty()) {
            val prefs = Prefs(ctx.applicationContext)
            thread(name = "summary-cancel") { SttClient.summaryCancel(prefs, j) }
        }
        onChange?.invoke()
    }

    /** Полный сброс (новое собеседование): считать старое теперь некому и незачем. */
    fun forget(ctx: Context) {
        cancel(ctx)
        // Unlike cancel, this also drops a finished summary or error.
        gen++; key = ""; text = ""; error = ""; phase = Phase.IDLE
        onChange?.invoke()
    }

    /** Ставит заданное состояние без сервера — для демо экрана сводки: фаза, сводка/ошибка и число частей — отсюда. */
    fun fake(to: Phase, shown: String = "", failed: String = "", of: Int = 1) {
        gen++; key = ""; text = shown; error = failed; lang = "ru"; job = ""
        // The demo timer starts at 47 seconds elapsed.
        part = 1; parts = of; startedAt = SystemClock.elapsedRealtime() - 47_000; phase = to
        main.post { onChange?.invoke() }
    }
}
