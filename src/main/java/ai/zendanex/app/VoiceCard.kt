/*
 * Builds a voice-input card view and runs a record-then-recognize cycle as a small state machine.
 * start() checks the microphone permission and starts a Recorder on a per-card cache file, and
 * go() routes the main button by state. stopAndSend() lets recording run for TAIL_MS before
 * stopping, then send() uploads the file on a background thread and posts the result back to the
 * main looper. A session counter is bumped at each new phase, so stale delayed callbacks and late
 * answers are ignored. paint() is the one place that sets state and updates the status line and
 * main button, while the language row temporarily replaces the buttons and parks the status text
 * in hint.
 */
package ai.zendanex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Карточка голосового ввода: запись, распознавание и выбор языка.
 */
class VoiceCard(
    private val ctx: Context,
    private val host: Host,
    names: Names,
) {
    /** Обратные вызовы владельца карточки. */
    interface Host {
        val lang: String
        val fmt: Boolean
        /**
         * Called on each successful start; the result is kept and passed unchanged to
         * SttClient.transcribe for that recording.
         */
        fun act(lang: String): Act?
        fun keepScreen(on: Boolean)
        /**
         * again is true when the card was already in MIC, meaning the permission was missing on
         * the previous attempt too.
         */
        fun askMic(again: Boolean)
        fun cancel()
        /**
         * Receives trimmed, cleaned, non-empty text; the recording file has already been deleted.
         */
        fun done(text: String)
        /** Чистка распознанного текста; по умолчанию без изменений. */
        fun clean(text: String): String = text
        fun langChosen(code: String) {}
    }
    class Names(val go: String, val cancel: String, val lang: String,
                val status: String, val card: String, val langs: String)
    /**
     * REC is recording, HEARING covers both the tail delay and waiting for the server, RETRY keeps
     * the file after a retryable error, AGAIN is idle, and MIC means permission is missing.
     */
    enum class State { MIC, REC, HEARING, RETRY, AGAIN }
    /**
     * Every assignment re-evaluates the screen flag because HEARING is one of its conditions.
     */
    var state = State.AGAIN
        private set(value) { field = value; keepScreen() }
    /**
     * Non-null only between a successful rec.start() and stopRecorder(); assignments also
     * re-evaluate the screen flag.
     */
    private var recorder: Recorder? = null
        set(value) { field = value; keepScreen() }
    private var act: Act? = null
    /**
     * Captured by every delayed or background callback, which does nothing if the value has
     * changed since.
     */
    private var session = 0
    private val langsName = names.langs
    var lang = host.lang
        private set
    val langsOpen get() = langRow.visibility == View.VISIBLE
    /**
     * Set only by destroy(); it blocks keeping the screen on and makes late answers delete the
     * file.
     */
    private var gone = false
    /**
     * Last value passed to the host, so host.keepScreen is called only on changes.
     */
    private var screenKept = false
    /** Текст статуса, скрытый на время выбора языка. */
    private var hint: CharSequence = ""
    private var startedAt = 0L
    private var recordMs = 0L
    /**
     * True when a recording longer than 1.5 s was reported silent; an empty answer then shows
     * mic_busy instead of tr_not_heard.
     */
    private var recZero = false
    private val main = Handler(Looper.getMainLooper())
    private val prefs = Prefs(ctx)
    private val music = MusicFocus(ctx)
    /**
     * The name is unique per card through the timestamp and hashCode; the cleanup in apply runs
     * once, when the card is constructed.
     */
    private val recFile = File(ctx.cacheDir,
        "recognize-${System.currentTimeMillis()}-${hashCode()}.aac")
        .apply {
            // Удаляем старые записи, кроме тех, что сейчас пишут другие карточки.
            ctx.cacheDir.listFiles { f -> f.name.startsWith("recognize-") && f.name !in live }
                ?.forEach { it.delete() }
        }

    // Экран не гаснет, пока идёт запись или ждём распознавания.
    private fun keepScreen() {
        // For example, HEARING with no recorder still wants the screen on, while after destroy()
        // it is always off.
        val want = !gone && (recorder != null || state == State.HEARING)
        if (want == screenKept) return
        screenKept = want
        host.keepScreen(want)
    }

    val recording get() = recorder != null

    private val langBtn = Button(ctx).apply {
        tap(this, names.lang)
        textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD; background = rounded("#FF2A2F38")
        stateListAnimator = null; minWidth = 0; minimumWidth = 0
        setPadding(0, 0, 0, 0)
        setOnClickListener { Haptics.tap(ctx); showLangRow(true) }
    }

    /**
     * Must come after langBtn, because initializers run in declaration order and showLang() writes
     * to langBtn.
     */
    init {
        showLang()
    }

    private val status = area(TextView(ctx).apply {
        textSize = 20f; setTextColor(Color.WHITE)
        setPadding(dp(4), dp(8), dp(4), dp(12)); minLines = 2
    }, names.status)

    private val cancelBtn = Button(ctx).apply {
        tap(this, names.cancel)
        textSize = 18f; isAllCaps = false; setTextColor(Color.WHITE)
        background = rounded("#FF2A2F38"); stateListAnimator = null
        setOnClickListener { Haptics.tap(ctx); host.cancel() }
        setPadding(dp(4), dp(4), dp(4), dp(4))
        Icons.set(this, R.drawable.ic_close, ctx.getString(R.string.kb_cancel))
        Fit.words(this, 13f)
    }

    private val goBtn = Button(ctx).apply {
        tap(this, names.go)
        textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
        stateListAnimator = null
        setOnClickListener { Haptics.tap(ctx); go() }
        setPadding(dp(4), dp(4), dp(4), dp(4))
    }
    /**
     * Shown over goBtn only during HEARING, as set in paint().
     */
    private val goLogo = LogoLoader(ctx).apply {
        visibility = View.GONE
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * Carries the button's colored background, because paint() clears goBtn's own background.
     */
    private val goBox = FrameLayout(ctx).apply {
        addView(goBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        addView(goLogo, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))
    }

    /**
     * Weights split the width left after the 56 dp language button and margins; with 260 dp left,
     * cancel gets 100 and go gets 160.
     */
    private val buttons = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        isBaselineAligned = false
        addView(cancelBtn, LinearLayout.LayoutParams(0, dp(72), 1f))
        addView(langBtn, LinearLayout.LayoutParams(dp(56), dp(72)).apply {
            marginStart = dp(8)
        })
        addView(goBox,
            LinearLayout.LayoutParams(0, dp(72), 1.6f).apply { marginStart = dp(8) })
    }

    /**
     * Its buttons are rebuilt on each opening in showLangRow.
     */
    private val langRow = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        isBaselineAligned = false; visibility = View.GONE
    }

    val view = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            val r = dp(20).toFloat()
            // Only the top two corners are rounded, since each corner takes an x/y pair in
            // top-left, top-right, bottom-right, bottom-left order.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            setColor(BG)
        }
        setPadding(dp(16), dp(16), dp(16), dp(16))
        // Тапы по карточке не проходят под неё.
        isClickable = true
        area(this, names.card)
        addView(texts(status))
        addView(buttons)
        // Same 72 dp height as the button row, so swapping them keeps the card height.
        addView(langRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)))
    }

    fun start() {
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            val again = state == State.MIC
            paint(State.MIC, ctx.getString(R.string.rec_need_mic))
            host.askMic(again)
            return
        }
        // Clears any earlier recording, including one kept for RETRY.
        recFile.delete()
        // Whatever the Recorder reports here is handled on the main thread, and only while a
        // recorder is still active, as a stop-and-send.
        val rec = Recorder(ctx, recFile, true) { main.post { if (recorder != null) stopAndSend() } }
        // Music focus is taken before starting and given back if start throws, so a failure leaves
        // recorder null and focus released.
        music.take(prefs.music)
        try { rec.start() } catch (e: Exception) {
            music.release()
            paint(State.AGAIN, ctx.getString(R.string.mic_unavailable, e.message ?: "")); return
        }
        recorder = rec
        live += recFile.name
        act = host.act(lang)
        startedAt = SystemClock.elapsedRealtime()
        Haptics.start(ctx)
        paint(State.REC, ctx.getString(R.string.rec_speak))
    }

    /**
     * HEARING ignores taps so one recording is never sent twice.
     */
    fun go() = when (state) {
        State.REC -> stopAndSend()
        State.RETRY -> send()
        State.AGAIN, State.MIC -> start()
        State.HEARING -> Unit
    }

    fun focus() = goBtn.requestFocus()

    private fun stopAndSend() {
        // Guards against a second tap during the tail delay.
        if (recorder == null) return
        Haptics.stop(ctx)
        paint(State.HEARING, ctx.getString(R.string.sit_hearing))
        val cur = ++session
        main.postDelayed({
            if (cur != session) return@postDelayed
            recordMs = SystemClock.elapsedRealtime() - startedAt
            // silent() is read before stopRecorder() clears the field; recordMs includes the tail.
            recZero = recordMs > 1500 && recorder?.silent() == true
            // A false result from stopping means no usable recording, so the file is dropped.
            if (!stopRecorder()) {
                recFile.delete()
                paint(State.AGAIN, ctx.getString(R.string.kb_too_short))
                return@postDelayed
            }
            send()
        }, TAIL_MS)
    }

    // Ответа ждём тем дольше, чем длиннее запись.
    private fun send() {
        // Covers RETRY after the file has been deleted elsewhere.
        if (!recFile.exists()) { paint(State.AGAIN, ctx.getString(R.string.tr_not_heard)); return }
        val cur = ++session
        paint(State.HEARING, ctx.getString(R.string.sit_hearing))
        main.postDelayed({ if (cur != session) return@postDelayed; session++
            paint(State.RETRY, ctx.getString(R.string.kb_no_answer)) },
            45_000L + recordMs / 4 + recFile.length() / 8)
        // Read on the main thread before the worker starts, so a language change mid-request does
        // not affect it.
        val reqAct = act; val lg = lang; val fmt = host.fmt
        thread(name = "recognize") {
            val result = runCatching {
                SttClient.transcribe(prefs, recFile, ".aac", reqAct, lg, fmt)
            }
            main.post {
                // Карточку уже закрыли — запись больше не нужна.
                if (gone) { recFile.delete(); return@post }
                if (cur != session) return@post
                // Cancels the pending timeout, along with anything else queued on this handler.
                main.removeCallbacksAndMessages(null)
                val text = result.getOrNull()?.let { host.clean(it.trim()) } ?: ""
                val err = result.exceptionOrNull()
                if (text.isNotEmpty()) { recFile.delete(); host.done(text) }
                else when {
                    err == null -> { recFile.delete(); paint(State.AGAIN,
                        ctx.getString(if (recZero) R.string.mic_busy else R.string.tr_not_heard)) }
                    worthRetry(err) -> paint(State.RETRY,
                        ctx.getString(R.string.kb_retry_ask, err.message ?: err.javaClass.simpleName))
                    else -> { recFile.delete(); paint(State.AGAIN,
                        ctx.getString(R.string.err_generic, err.message ?: err.javaClass.simpleName)) }
                }
            }
        }
    }

    /** Повторять стоит при 5xx, 429, 408 и сетевых ошибках. */
    private fun worthRetry(e: Throwable): Boolean = when (e) {
        is SttClient.HttpError -> e.code >= 500 || e.code == 429 || e.code == 408
        is IOException -> true
        else -> false
    }

    /**
     * Bumping session makes any in-flight answer or timeout a no-op; the file name stays in live.
     */
    fun drop() { session++; main.removeCallbacksAndMessages(null); stopRecorder()
        recFile.delete(); paint(State.AGAIN, "") }

    /** Запись, ушедшую на распознавание, удалит пришедший ответ. */
    fun destroy() {
        // keepScreen() runs after gone is set, so the screen flag is released; removing the name
        // from live lets other cards clean it up.
        gone = true; main.removeCallbacksAndMessages(null); stopRecorder()
        keepScreen(); live -= recFile.name
        if (state != State.HEARING) recFile.delete()
    }

    /**
     * Clears the field and releases music before stopping; the result is it.stop()'s value, or
     * false when no recorder was active.
     */
    private fun stopRecorder(): Boolean = recorder?.let { recorder = null; music.release(); it.stop() } == true

    private fun paint(s: State, line: String) {
        state = s
        // While the row is open the line is stored in hint instead; HEARING closes the row, which
        // then shows the stored line.
        if (langsOpen) {
            hint = line
            if (s == State.HEARING) showLangRow(false)
        } else status.text = line
        val (icon, label, color) = when (s) {
            // Recording and waiting use red; the other states share blue.
            State.REC, State.HEARING -> Triple(R.drawable.ic_check, R.string.k_act_done, "#FFB71C1C")
            State.RETRY -> Triple(R.drawable.ic_refresh, R.string.kb_retry, "#FF2E5C8A")
            State.AGAIN -> Triple(R.drawable.ic_mic, R.string.rec_again, "#FF2E5C8A")
            State.MIC -> Triple(R.drawable.ic_mic, R.string.rec_allow, "#FF2E5C8A")
        }
        Icons.set(goBtn, icon, ctx.getString(label))
        Fit.words(goBtn, 14f)
        // Пока ждём ответа, вместо кнопки крутится логотип.
        val busy = s == State.HEARING
        goBtn.visibility = if (busy) View.INVISIBLE else View.VISIBLE
        goLogo.visibility = if (busy) View.VISIBLE else View.GONE
        goBox.background = rounded(if (busy) "#FF2A2F38" else color)
        goBtn.background = null
        // Disabled while busy, matching showLangRow's refusal to open during HEARING.
        langBtn.isEnabled = !busy; langBtn.alpha = if (busy) .4f else 1f
    }

    private fun showLang() {
        langBtn.text = lang.uppercase()
        langBtn.contentDescription = ctx.getString(R.string.rec_lang_desc,
            TranslatorActivity.NAMES[lang] ?: lang)
    }
    /**
     * Returns whether the call consumed the close, so a caller can fall back to other handling.
     */
    fun closeLangs(): Boolean {
        if (!langsOpen) return false
        showLangRow(false)
        return true
    }

    // Ряд языков заменяет кнопки; текст статуса возвращается при закрытии.
    private fun showLangRow(show: Boolean) {
        if (show && state == State.HEARING) return
        val wasOpen = langsOpen
        buttons.visibility = if (show) View.GONE else View.VISIBLE
        langRow.visibility = if (show) View.VISIBLE else View.GONE
        when {
            // hint is restored only if the row was actually open, so closing twice does not
            // overwrite the status.
            !show -> if (wasOpen) { status.text = hint; a11yFocus(langBtn) }
            else -> {
                // Saved only on the first open, so reopening does not store the pick-language
                // prompt as the hint.
                if (!wasOpen) hint = status.text
                status.text = ctx.getString(R.string.rec_pick_lang)
                langRow.removeAllViews()
                // Языки из настроек вместе с текущим, иначе полный список.
                val list = prefs.kbLangs.let { if (it.size > 1) (it + lang).distinct() else Prefs.LANGUAGES }
                list.forEachIndexed { i, l ->
                    langRow.addView(
                        Button(ctx).apply {
                    tap(this, "$langsName.$l")
                    text = l.uppercase()
                    // More than four buttons get a fixed 18 dp size.
                    if (list.size > 4) {
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    } else {
                        textSize = 22f
                    }
                    isAllCaps = false
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.parseColor(if (l == lang) "#FFFFD54F" else "#FFFFFFFF"))
                    background = rounded("#FF2A2F38")
                    stateListAnimator = null; minWidth = 0; minimumWidth = 0
                    setPadding(0, 0, 0, 0)
                    contentDescription = TranslatorActivity.NAMES[l] ?: l
                    isSelected = l == lang
                    setOnClickListener { Haptics.tap(ctx); choose(l) }
                    if (list.size <= 4) Fit.words(this, 11f)
                    },
                            LinearLayout.LayoutParams(0, dp(72), 1f).apply {
                                if (i > 0) marginStart = dp(8)
                            },
                    )
                }
                // Moves accessibility focus to the current language's button when it is listed.
                list.indexOf(lang).takeIf { it >= 0 }?.let { a11yFocus(langRow.getChildAt(it)) }
            }
        }
    }

    /** Переводит фокус специальных возможностей на вид после его разметки. */
    private fun a11yFocus(v: View) {
        v.post { v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
    }
    /**
     * The host hears only real changes; the row closes either way.
     */
    private fun choose(l: String) { if (l != lang) { lang = l; showLang(); host.langChosen(l) }; showLangRow(false) }

    private fun rounded(color: String) = GradientDrawable().apply {
        cornerRadius = dp(14).toFloat(); setColor(Color.parseColor(color))
    }

    private fun texts(vararg views: View) = object : ScrollView(ctx) {
        override fun onMeasure(w: Int, h: Int) {
            // Height is capped at the parent's space minus 76 dp, never below 48 dp; 300 dp
            // available gives at most 224 dp.
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(h) - dp(72) - dp(4)).coerceAtLeast(dp(48)),
                MeasureSpec.AT_MOST))
        }
    }.apply {
        isFillViewport = false
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
            views.forEach(::addView) })
    }

    /**
     * Truncates toward zero, so 3 at density 2.75 gives 8.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    companion object {
        /** Запись идёт ещё немного после нажатия, чтобы не обрезать конец речи. */
        private const val TAIL_MS = 400L
        // Shared by all cards and synchronized, holding names from start() until destroy().
        private val live = Collections.synchronizedSet(mutableSetOf<String>())
        private val BG = Color.parseColor("#FF1E2128")
    }
}
