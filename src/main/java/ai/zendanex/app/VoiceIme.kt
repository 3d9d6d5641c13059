/*
 * Implements a voice-dictation keyboard. Pressing the voice key starts a MediaRecorder take, and a
 * Dictation object is ticked every two seconds while it records. On release the take is stopped
 * and recognized on a worker thread, and the result is posted back to the main thread, where it is
 * committed at the cursor or copied to the clipboard. Touch handlers, Handler runnables and that
 * posted callback all share the mutable fields, and a session counter makes results of cancelled
 * or timed-out work drop themselves. Besides dictation it runs edit tasks (a spoken instruction
 * applied to selected or whole field text), keeps a one-step undo, and shows an offline/locked
 * state, a language rail, inline autofill chips and TV remote keys. onCreate must run before
 * onCreateInputView, which creates every view the other methods use.
 */
package ai.zendanex.app

import android.Manifest
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The keyboard: a dictation button, a status line and a key panel.
 */
class VoiceIme : InputMethodService() {

    /**
     * Timing and size constants shared by the touch, autofill and translate paths, plus static
     * hooks other code can read without holding an instance.
     */
    companion object {
        /**
         * After the last suggestion goes away, showFill makes the strip invisible and collapseFill
         * removes it this many milliseconds later.
         */
        private const val FILL_HOLD_MS = 600L
        /**
         * fillShown counts a screen as short when its height in dp is at least 1 and below this;
         * there the open edit panel hides the autofill strip.
         */
        private const val FILL_LOW_DP = 500
        /**
         * Runs through tailSend, which sendAfterTail posts; stopRecorder removes tailSend, so a
         * stop from another path in the meantime does not send twice.
         */
        private const val TAIL_MS = 400L              // delay after release before the recording is stopped and sent
        /**
         * Compared with uptimeMillis against panelClosedAt and offlineAt, both in the touch
         * handlers and in the remote's pressed handler.
         */
        private const val GUARD_MS = 500L             // a press this soon after closing a panel or going offline is ignored
        /**
         * In translateText, clipboard HTML longer than this many characters is dropped, and only
         * the plain text is handed on.
         */
        private const val HTML_INTENT_MAX = 150_000
        /**
         * pressDown posts holdToTalk with this delay, but only when the press itself started the
         * recording.
         */
        private const val HOLD_TO_TALK_MS = 1000L     // held this long — push-to-talk

        /** Optional sink for audit lines. */
        @Volatile var audit: ((String) -> Unit)? = null

        /** The active instance, so [working] can inspect it. */
        @Volatile private var live: VoiceIme? = null

        /** Is a live instance recording or busy right now? */
        fun working(): Boolean { val i = live; return i != null && (i.recorder != null || i.busy) }
    }

    private lateinit var ui: Context      // context the UI strings are taken from
    private var uiLang = ""               // language code [ui] was built for
    private lateinit var status: TextView // the one line: what the keyboard is doing right now
    private lateinit var mainRow: View    // the mic row
    /**
     * Row that showFill fills with the inline suggestion views.
     */
    private lateinit var fillRow: LinearLayout
    private lateinit var fill: View       // wrapper of [fillRow], hidden when it is empty
    /**
     * The views from the last showFill call, kept even before the row exists, so onCreateInputView
     * can place them once it has built the view.
     */
    private var fillViews: List<View> = emptyList()
    /**
     * Generation counter. Each inline response and each onFinishInput bump it, and an inflate
     * callback or chip animation whose captured value no longer matches gives up.
     */
    private var fillGen = 0
    private lateinit var btnVoice: Button
    /**
     * Only created by tvKeys on TV, so it is null off TV and every use goes through a null check.
     */
    private var btnEnter: Button? = null
    /**
     * Same as btnEnter: a TV-only delete key, null elsewhere.
     */
    private var btnDel: Button? = null
    private lateinit var btnUndo: Button
    private lateinit var btnKbd: Button
    private lateinit var btnLang: Button
    private lateinit var btnCancel: Button
    private lateinit var editPanel: LinearLayout
    private lateinit var langRow: LinearLayout
    private lateinit var panel: KeyPanel
    private var undo: Undo? = null        // the last insertion, for the undo button
    /**
     * Set by finishTask: the status text shown while the undo is offered, and the text dropUndo
     * puts back if the first one is still on the status line.
     */
    private var undoHint: Pair<String, String>? = null
    private var digitsDeclined = false    // the user closed the key panel

    /** An insertion that can be undone: the text at [start] before and after it. */
    private class Undo(
        val start: Int, val before: String, val after: String,
        val select: Boolean = true,
        val gap: Int = 0)
    /**
     * Selection bounds from onStartInputView or onUpdateSelection, -1 when unknown. Either end may
     * be the larger one, so readers take minOf and maxOf.
     */
    private var selStart = -1
    private var selEnd = -1
    /**
     * Evaluated once, on first use, and then fixed for the life of the service.
     */
    private val tv: Boolean by lazy { Tv.on(this) }
    /**
     * Set by keepForRetry when a send timed out or failed in a way worth retrying; cleared on
     * success, cancel, a final failure or a switch away during a task.
     */
    private var retryFile: File? = null   // audio waiting to be sent again
    /**
     * Non-null exactly while a take is recording; the ticker, chunker and hold timers all stop
     * when they find it null. Setting it re-evaluates the keep-screen flag.
     */
    private var recorder: MediaRecorder? = null
        set(v) { field = v; keepScreen() }
    /**
     * True from recognize until its main-thread callback or a cancel/timeout. Setting it also
     * re-evaluates the keep-screen flag.
     */
    private var busy = false
        set(v) { field = v; keepScreen() }
    /** Whether the screen is currently kept on; it is kept while recording or busy. */
    private var screenKept = false
    /**
     * Applies the window flag only when the need changes. If the window does not exist yet,
     * screenKept stays as it was, so the next setter call tries again.
     */
    private fun keepScreen() {
        val need = recorder != null || busy
        if (need == screenKept) return
        val w = window?.window ?: return
        screenKept = need
        if (need) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    /**
     * The take's output file in the cache dir; it is deleted when a take is cancelled or found
     * silent on TV.
     */
    private var audioFile: File? = null
    private var recLang: String? = null   // language of the current recording
    private var fieldLang: String? = null // language requested for the field; null → setting
    /**
     * Key (package/fieldId) of the field where the user last picked a language; in that field
     * onStartInputView ignores the field's hint language.
     */
    private var langChosenIn: String? = null
    /**
     * Wall-clock start of the current take, used by the status timer, the one-second task check
     * and recordMs.
     */
    private var startedAt = 0L
    /**
     * Length of the last stopped take, reported with the done and mic_silent events.
     */
    private var recordMs = 0L
    /**
     * Largest amplitude seen during the take; it stays zero while the mic delivers nothing.
     */
    private var micPeak = 0
    private var writeFrom = 0L         // when the task's writing began (elapsedRealtime), 0 = not writing
    /**
     * The last elapsed time reported by the model; a smaller report than this means its clock
     * restarted, and writing() then resets writeFrom.
     */
    private var writeMs = 0L
    private var writeMax = 0L          // expected length shown in the status line
    private var writeChars = 0         // characters written so far
    /**
     * Non-null while an edit task runs; its recording is a spoken instruction, recognized as plain
     * text with no situation and no formatting.
     */
    private var task: Task? = null
    /**
     * Per-take object passed to the SttClient calls and to the DevMode events of that take.
     */
    private var act: Act? = null
    /**
     * Created by startRecording; stopAndSend takes it over and sets this to null before
     * recognizing, and cancel paths call cancel on it.
     */
    private var dictation: Dictation<String>? = null
    private var holding = false   // the mic was held (>1s) — push-to-talk
    /**
     * Keyguard state sampled in onStartInputView; it makes abc true and blocks tasks.
     */
    private var locked = false
    /**
     * Set off TV when a take over 1.5 s saw no amplitude; an empty result then reads as a busy mic
     * instead of "nothing heard".
     */
    private var recZero = false
    /**
     * Bumped on every cancel, timeout, switch-away during a task and destroy. Background work
     * compares the value it captured and drops its result when they differ.
     */
    @Volatile private var session = 0
    private var recognizing: File? = null  // the fragment being sent
    /**
     * Only set on TV, by tvKeys; onKeyDown and onKeyUp route keys through it.
     */
    private var remote: Remote? = null
    private var panelClosedAt = 0L        // a key panel was closed just now — don't turn the same tap into a dictation
    /**
     * Typing-session recorder, started in onWindowShown and ended in onWindowHidden; touches and
     * taps are marked on it except in secret fields.
     */
    private var taps: Taps.Session? = null
    private var flipped = false   // the hold switched the output format
    private var guarded = false   // the current press is ignored by the guard
    /**
     * True while a touch is held back: a press within GUARD_MS of a panel closing (replayed later
     * by lateDown) or an offline touch to ignore.
     */
    private var swallow = false
    /**
     * The button lateDown replays the held-back press on.
     */
    private var swallowedButton: View? = null
    /**
     * Set by a touch handler just before performClick, so the click listener skips its own action
     * once and resets the flag.
     */
    private var touched = false
    /**
     * Situation text just set elsewhere; setIdle shows it on the idle line until the next
     * recording starts or the input view finishes.
     */
    private var sitJustSet: String? = null
    /**
     * The timeout runnable of the recognition in progress; writing() re-posts it after each
     * progress chunk, and recognize clears it when the result arrives.
     */
    private var waitLimit: Runnable? = null
    private var voiceLogo: View? = null
    /**
     * Ring in the voice key's logo frame that shows a task's writing progress; ring(0, 0) clears
     * it.
     */
    private var loader: LogoLoader? = null
    /**
     * Taken with the music preference when a recording starts and released when the take stops or
     * fails to start.
     */
    private lateinit var music: MusicFocus
    /**
     * All UI work and timers run on this main-looper handler; the stt thread posts its results
     * back through it.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Language for dictation: the field's, or else the setting. */
    private val lang: String
        get() = fieldLang ?: prefs.language

    /** Offline, or locked: the panel shows the offline state. */
    private val abc: Boolean
        get() = Link.down || locked

    /** Repaint the idle panel when the shown link state is stale and nothing is in progress. */
    private val linkChanged: () -> Unit = {
        if (::btnVoice.isInitialized && abc != offlineShown && recorder == null && !busy && retryFile == null
            && mainRow.visibility == View.VISIBLE) {
            // Runs only when the voice key exists, the shown state differs from abc, nothing is
            // recording, busy or waiting for a retry, and the main row is visible.
            setIdle()
        }
    }

    private lateinit var prefs: Prefs
    /**
     * Update info delivered by Update.check; onFinishInputView shows it as a notice once nothing
     * is recording or busy, then clears it.
     */
    private var update: Update.Info? = null
    /**
     * While recording, calls tick on the dictation every two seconds; startRecording posts the
     * first run and stopRecorder removes it.
     */
    private val chunker = object : Runnable {
        override fun run() {
            if (recorder == null) return   // stopped — the timer dies with it
            dictation?.tick()
            main.postDelayed(this, 2000)
        }
    }
    /**
     * Refreshes the status line every half second while recording. The first matching branch wins,
     * so a silent TV mic after three seconds overrides every other text.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // Whole seconds since the start; 125 s gives mm 2 and ss 5.
            val dur = (System.currentTimeMillis() - startedAt) / 1000
            val mm = dur / 60; val ss = dur % 60
            status.text = when {
                tv && micSilent() && dur >= 3 -> s(R.string.tv_mic_silent)
                Link.down -> s(R.string.kb_recording_offline, mm, ss)
                task != null -> s(if (task?.hold == true) R.string.kb_task_hold else R.string.kb_task_rec, mm, ss)
                flipped -> s(if (prefs.formatText) R.string.kb_recording_plain else R.string.kb_recording_fmt, mm, ss)
                tv -> s(if (holding) R.string.tv_recording_hold else R.string.tv_recording, mm, ss)
                else -> s(if (holding) R.string.kb_recording_hold else R.string.kb_recording, mm, ss)
            }
            main.postDelayed(this, 500)
        }
    }
    /** Stops the recording and sends it, once the tail delay has passed. */
    private val tailSend = Runnable {
        // The take may already have been stopped by another path during the tail; then nothing is
        // sent.
        if (recorder != null) stopAndSend()
    }
    /** Push-to-talk started: the hold timer fired (held the mic >1s) — confirm by haptic. */
    private val holdToTalk = Runnable {
        // If the take stopped before the hold time, the timer is stale and does nothing.
        if (recorder == null) return@Runnable
        holding = true
        Haptics.tap(this@VoiceIme)
        // Shows one second, since the timer fires at HOLD_TO_TALK_MS.
        status.text = s(R.string.kb_recording_hold, 0, 1)
    }

    /** The hold timer for the format switch fired: flip the format and restart the status ticker. */
    private val holdFmt = Runnable {
        // Does nothing if the take already stopped. flipped then decides recFormat in stopAndSend
        // and the icon in sendIcon.
        if (recorder == null) return@Runnable
        flipped = true
        Haptics.tap(this@VoiceIme)
        sendIcon()
        // The ticker restarts at once so the status switches to the flipped-format wording without
        // waiting up to half a second.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    /**
     * Routes the TV remote's presses on the voice key into the same guard, offline and
     * press/release logic as touches. Other views return false to the remote.
     */
    private val remoteHost = object : Remote.Host {
        override fun pressed(v: View): Boolean {
            if (v !== btnVoice) return false
            val now = SystemClock.uptimeMillis()
            // A guarded press, shortly after a panel closed or the offline state appeared, is
            // consumed but otherwise ignored; released clears the flag.
            guarded = now - panelClosedAt < GUARD_MS
                || (offlineIdle() && now - offlineAt < GUARD_MS)
            if (guarded) return true
            noted(v, "t")
            // Offline, a press only marks offlinePressed; the keyboard switch happens on an
            // uncanceled release.
            if (offlineIdle()) {
                offlinePressed = true
                return true
            }
            pressDown(v)
            return true
        }

        // Exactly one branch runs per release, matching what pressed set up: guard, offline
        // switch, cancel, or a normal release.
        override fun released(v: View, canceled: Boolean) {
            if (guarded) {
                guarded = false
            } else if (offlinePressed) {
                offlinePressed = false
                if (!canceled) switchToOther()
            } else if (canceled) {
                voiceCancel(v)
            } else {
                voiceUp(v)
            }
        }

        override fun noted(v: View, kind: String) {
            val name = Taps.nameOf(v)
            // digit and symbol keys and secret fields are not recorded
            if (name != "kp.d.digit" && name != "kp.d.sym" && !secretField()) {
                taps?.mark(name, kind)
            }
        }

        // When focus moves with nothing in progress, the key's description, or a trimmed label
        // longer than one character, goes on the status line; otherwise the line stays as it is.
        override fun moved(v: View) {
            if (recorder != null || busy || retryFile != null) return
            val label: CharSequence = v.contentDescription
                ?: (v as? TextView)?.text?.toString()?.trim()?.takeIf { it.length > 1 }
                ?: return
            status.setTextColor(Color.parseColor("#FFB0B6C3"))
            status.text = label
        }
    }

    /** If this keyboard is still the default one, clear the recorded leave times. */
    private val stayed = Runnable {
        // Read two seconds after the window hides, through the secure settings key of the default
        // input method.
        val current = Settings.Secure.getString(contentResolver, "default_input_method")
        // A null setting is compared as an empty string, which fails to match, so the leave times
        // are kept.
        if (ComponentName.unflattenFromString(current ?: "") == ComponentName(this@VoiceIme, VoiceIme::class.java)) {
            prefs.leftAt = 0L
            prefs.offlineLeft = 0L
        }
    }

    /**
     * Posted by showFill after fading the strip out; skipped if new suggestions arrived in the
     * meantime.
     */
    private val collapseFill = Runnable {
        if (fillViews.isEmpty() && ::fill.isInitialized) {
            fillRow.removeAllViews()
            fill.visibility = View.GONE
        }
    }

    /**
     * Replays a press held back by the guard, unless it was released first or the offline state
     * took over meanwhile.
     */
    private val lateDown = Runnable {
        val button = swallowedButton ?: return@Runnable
        if (swallow && !offlineIdle()) {
            swallow = false
            pressDown(button)
        }
    }

    /** Shows the task's writing progress while it runs. */
    private val writeTicker = object : Runnable {
        // Re-posts itself every second only while a task is busy writing; stopWriting sets
        // writeFrom to 0, which ends the loop.
        override fun run() {
            if (busy && task != null && writeFrom != 0L) {
                // Elapsed and expected time as minutes and seconds: 75 s elapsed against a 180000
                // ms max shows 1:15 of 3:00.
                val sec = (SystemClock.elapsedRealtime() - writeFrom) / 1000
                val max = writeMax / 1000
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = if (writeChars > 0)
                    s(R.string.kb_task_writing_chars, sec / 60, sec % 60, max / 60, max % 60, writeChars)
                else
                    s(R.string.kb_task_writing, sec / 60, sec % 60, max / 60, max % 60)
                // The voice key's description follows the status, so accessibility reads the
                // progress.
                btnVoice.contentDescription = status.text
                main.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Actions of the key panel. Typing, deleting, Enter and paste first accept a pending answer,
     * so its undo and selection are dropped before the field changes.
     */
    private val keys = object : KeyPanel.Host {
        override fun type(text: String) {
            keepAnswer()
            currentInputConnection?.commitText(text, 1)
        }

        override fun backspace() {
            keepAnswer()
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        }

        override fun enter() {
            keepAnswer()
            this@VoiceIme.enter()
        }

        // Select-all drops the undo without moving the selection.
        override fun selectAll() {
            dropUndo()
            context(android.R.id.selectAll, R.string.k_select_done)
        }

        override fun taskStart(touch: Boolean): Boolean = this@VoiceIme.taskStart(touch)

        override fun taskUp(canceled: Boolean) {
            this@VoiceIme.taskUp(canceled)
        }

        // Copy needs a selection; without one it only prompts the user to select.
        override fun copy() {
            val selected = currentInputConnection?.getSelectedText(0)
            if (!selected.isNullOrEmpty()) {
                context(android.R.id.copy, R.string.copied)
            } else {
                status.text = s(R.string.k_select_first)
            }
        }

        override fun paste() {
            keepAnswer()
            context(android.R.id.paste, R.string.k_paste_done)
        }

        override fun translate() {
            translateText()
        }

        override fun letters() {
            switchToOther()
        }

        // Records the close time for the guard, and remembers the decline so onStartInputView does
        // not reopen the digits when the same input restarts.
        override fun close() {
            panelClosedAt = SystemClock.uptimeMillis()
            digitsDeclined = true
            showEditPanel(false)
        }

        override fun hint(text: String) {
            status.setTextColor(Color.parseColor("#FFB0B6C3"))
            status.text = text
        }
    }

    private var offlineShown = false       // what the panel is currently showing — to notice the transition (both ways)
    /**
     * True when the current press started the recording; its release then sends only after
     * push-to-talk, and a short tap leaves the take running.
     */
    private var startedByPress = false
    private var pressAt = 0L
    private var offlinePressed = false     // pressed while offline — on release we switch keyboards instead of recording
    /**
     * When the offline panel appeared; presses within GUARD_MS of it are ignored.
     */
    private var offlineAt = 0L
    /**
     * True between onStartInputView and onFinishInputView; results are written into the field only
     * then, otherwise they go to the clipboard.
     */
    private var inputShown = false

    /** Released: stop the status ticker, show busy, and send after the tail delay. */
    private fun sendAfterTail() {
        // The recorder keeps running through the tail; the ticker stops first so it does not
        // overwrite the busy status.
        main.removeCallbacks(ticker)
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        showBusy()
        main.postDelayed(tailSend, TAIL_MS)
    }

    /**
     * Every string comes from ui, the context wrapped for the chosen interface language.
     */
    private fun s(id: Int, vararg args: Any): String = ui.getString(id, *args)

    override fun onCreate() {
        super.onCreate()
        // The language chosen in the app for the keyboard's own texts.
        uiLang = Lang.chosen(this)
        // ui must exist before any view is inflated; onStartInputView rebuilds it and the views
        // when the chosen language changes.
        ui = Lang.wrap(this)
        prefs = Prefs(this)
        music = MusicFocus(this)
        // The recording service's stop runs the same stop path as the voice key.
        RecordingService.onStop = {
            if (recorder != null) {
                Haptics.stop(this)
                stopAndSend()
            }
        }
        // live lets the static working() inspect this instance; onDestroy clears it only if it
        // still points here.
        live = this
    }

    private fun auditState(what: String) {
        if (!::status.isInitialized) return
        when {
            // A running task, its ring started almost a full run ago.
            what == "writing" -> {
                btnVoice.text = ""
                busyLogo(true)
                showCancel(true)
                loader?.ring(SystemClock.elapsedRealtime() - 179_000L, 180_000L)
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = s(R.string.kb_task_writing_chars, 2, 59, 3, 0, 8888)
            }
            // A finished task with its Undo key.
            what == "undo" || what == "restyled" -> {
                undo = Undo(0, "", "", select = what == "undo")
                showUndo()
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = if (what == "restyled") s(R.string.kb_restyled)
                    else s(R.string.kb_task_done,
                        "переведи на немецкий и сделай вежливее")
            }
        }
    }

    /**
     * Builds the whole keyboard view. onStartInputView calls it again when the interface language
     * changes, so every listener is re-attached to the new views.
     */
    override fun onCreateInputView(): View {
        val v = LayoutInflater.from(ui).inflate(R.layout.keyboard, null)
        // Wrap the window callback once so its touches reach the typing session.
        window?.window?.let { win ->
            if (win.callback !is Taps.Watch) {
                win.callback = Taps.Watch(win.callback, { win.peekDecorView() }, {
                    // Checked at each touch, so no session gets touches from a secret field.
                    taps?.takeIf { !secretField() }
                })
            }
        }
        // status and fill must be set before showFill, which returns early only while fillRow is
        // not yet initialized.
        status = area(v.findViewById(R.id.status), "kb.status")
        fill = area(v.findViewById(R.id.autofill), "kb.autofill")
        fillRow = v.findViewById(R.id.autofill_row)
        // Places suggestions that arrived before this view existed.
        showFill(fillViews)
        btnVoice = tap(v.findViewById(R.id.btn_voice), "kb.voice")
        // The loader sits inside the logo frame; busyLogo shows and hides the frame, not the
        // loader.
        voiceLogo = (v.findViewById<View>(R.id.voice_logo) as FrameLayout).also { row ->
            LogoLoader(ui).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                loader = this
                row.addView(this)
            }
        }
        btnKbd = tap(v.findViewById(R.id.btn_kbd), "kb.kbd")
        btnLang = tap(v.findViewById(R.id.btn_lang), "kb.lang")
        btnCancel = tap(v.findViewById(R.id.btn_cancel), "kb.cancel")
        btnUndo = tap(v.findViewById(R.id.btn_undo), "kb.undo")
        Icons.set(btnUndo, R.drawable.ic_undo, s(R.string.kb_undo))
        Fit.words(btnUndo, 9f)
        btnUndo.setOnClickListener { Haptics.tap(this); undoTask() }
        // Shown according to a pending undo, which survives a view rebuild.
        showUndo()
        Icons.set(btnCancel, R.drawable.ic_close, s(R.string.kb_cancel))
        Fit.words(btnCancel, 11f)
        Icons.set(btnKbd, R.drawable.ic_keyboard, s(R.string.kb_keyboard))
        Fit.words(btnKbd, 9f)
        Fit.words(btnVoice, 11f)
        btnCancel.setOnClickListener { Haptics.tap(this); cancel() }
        mainRow = v.findViewById(R.id.main_row)
        langRow = v.findViewById(R.id.lang_row)
        editPanel = v.findViewById(R.id.edit_panel)
        // The panel is built for the screen height in dp and TV mode.
        panel = KeyPanel(ui, keys, resources.configuration.screenHeightDp, tv)
        editPanel.addView(panel.view)
        // Builds the language keys now. buildLangRow also writes the status line, which
        // restoreState later overwrites.
        buildLangRow()
        // A quick tap opens the language row, a long press the row of translator shortcuts.
        // Neither opens while recording or busy.
        btnLang.setOnLongClickListener {
            if (recorder != null || busy || offlineShown) return@setOnLongClickListener false
            Haptics.start(this)
            langRow.visibility = View.VISIBLE
            mainRow.visibility = View.GONE
            langRow.removeAllViews()
            // One shortcut: its glyph stacked over its label; a tap closes the row, then runs it.
            fun openLangItem(id: String, icon: Int, label: Int, action: () -> Unit) {
                langButton(id, s(label), "#FFFFFFFF") {
                    showLangRow(false)
                    action()
                }
                // langButton appends to langRow, so the last child is the key just added.
                val button = langRow.getChildAt(langRow.childCount - 1) as Button
                button.maxLines = 3
                Fit.words(button, 9f)
                Fit.text(button) { size -> Icons.stacked(ui, icon, s(label), -1, (size * 1.35f).toInt()) }
            }
            openLangItem("kb.open_dialog", R.drawable.ic_forum, R.string.kb_open_translator) {
                startActivity(Intent(this, TranslatorActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            openLangItem("kb.open_text", R.drawable.ic_edit_note, R.string.kb_open_text) {
                ShareActivity.open(this)
            }
            // The situation shortcut is left out on TV and inside the field that itself carries
            // the situation option.
            if (!tv && currentInputEditorInfo?.privateImeOptions != "ai.zendanex.app.situation")
                openLangItem("kb.open_situation", R.drawable.ic_location_on, R.string.kb_open_situation) {
                    SituationActivity.open(this)
                }
            langButton("kb.open_close", closeIcon(), "#FFB0B6C3") { showLangRow(false) }
            // Close is a narrow key of fixed width.
            (langRow.getChildAt(langRow.childCount - 1).layoutParams as LinearLayout.LayoutParams).apply {
                // 56 dp in pixels; weight 0 keeps the close key out of the row's shared spare
                // width.
                width = (56 * resources.displayMetrics.density).toInt(); weight = 0f
            }
            status.text = s(R.string.kb_translator_hint)
            true
        }
        btnLang.setOnClickListener {
            if (recorder == null && !busy && !offlineShown) {
                Haptics.tap(this); showLangRow(true)
            }
        }
        btnVoice.setOnTouchListener { b, e -> onVoiceTouch(b, e) }
        // A click that follows a touch already handled is swallowed.
        btnVoice.setOnClickListener {
            if (touched) touched = false
            else when {
                // The same priority as a touch: offline switches keyboards, a pending retry
                // resends, a running take stops and sends, and only an idle keyboard starts a new
                // one.
                offlineIdle() -> switchToOther()
                retryFile != null -> retry()
                recorder != null -> { Haptics.stop(this); stopAndSend() }
                !busy -> startRecording()
            }
        }
        btnKbd.setOnClickListener { Haptics.tap(this); showEditPanel(true) }
        btnKbd.setOnLongClickListener {
            Haptics.start(this)
            switchToOther()
            true
        }
        if (tv) tvKeys(v)
        return v
    }

    // On TV, backspace and enter join the main row and the remote moves the focus.
    private fun tvKeys(v: View) {
        // Side padding 48 dp and bottom padding 27 dp, in pixels; the top padding is kept.
        val density = resources.displayMetrics.density
        v.setPadding(tvKeysDp(density, 48), v.paddingTop, tvKeysDp(density, 48), tvKeysDp(density, 27))
        val del = tvKeysKey(this, "kb.del") { keys.backspace() }
        // Held, backspace repeats.
        del.setTag(R.id.tv_repeat, true)
        Icons.set(del, R.drawable.ic_backspace, s(R.string.k_backspace))
        val enterKey = tvKeysKey(this, "kb.enter") {
            // In this app's own text field, Enter translates; elsewhere it accepts any pending
            // answer and acts as Enter.
            if (ownTextField(currentInputEditorInfo)) {
                translateText()
            } else {
                keepAnswer()
                enter()
            }
        }
        val row = mainRow as LinearLayout
        // Delete and Enter go in at positions 1 and 2, right after the row's first child.
        row.addView(del, 1, tvKeysLp(density))
        row.addView(enterKey, 2, tvKeysLp(density))
        btnDel = del
        btnEnter = enterKey
        // The remote finds views through the root view v.
        remote = Remote({ v }, remoteHost)
        // Called after every layout pass, not only once.
        v.viewTreeObserver.addOnGlobalLayoutListener { remote?.keep(btnVoice) }
    }

    /**
     * Both the private option and the package must match, so another app sending the same option
     * string is not treated as this app's field.
     */
    private fun ownTextField(info: EditorInfo?): Boolean =
        info?.privateImeOptions == "ai.zendanex.app.text" && info.packageName == packageName

    /**
     * Does nothing off TV, where btnEnter is null.
     */
    private fun tvEnter(info: EditorInfo?) {
        val b = btnEnter ?: return
        val (icon, label) = tvEnterLook(info)
        Icons.set(b, icon, s(label))
    }

    // значок и подпись клавиши Enter: своё поле — перевод, иначе — по действию редактора
    private fun tvEnterLook(info: EditorInfo?): Pair<Int, Int> =
        if (ownTextField(info)) R.drawable.ic_translate to R.string.tx_translate
        else KeyPanel.enterLook(enterAction(info))

    // после вставки переводит фокус на Enter и подсказывает, что он сделает
    private fun tvAfterInsert() {
        val b = btnEnter ?: return
        val info = currentInputEditorInfo
        val action = enterAction(info)
        // When Enter would only send a plain key or newline, focus stays where it is and no hint
        // is shown.
        if (!ownTextField(info) && (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED)) return
        remote?.place(b)
        status.text = s(R.string.tv_inserted, s(tvEnterLook(info).second))
    }

    private fun micSilent(): Boolean {
        // MediaRecorder.getMaxAmplitude returns the peak since its last call, so peaks are
        // gathered in micPeak; a throw or no recorder counts as 0. The result is true only while
        // every read so far was zero.
        val amp = try { recorder?.maxAmplitude ?: 0 } catch (e: Throwable) { 0 }
        micPeak = maxOf(micPeak, amp)
        return micPeak == 0
    }

    // что сделает «назад» в текущем состоянии; null — отдать системе
    private fun backStep(): (() -> Unit)? = when {
        // While recording or busy, back runs VoiceImeBackStep; otherwise it closes the language
        // row, then the key panel; null leaves back to the system.
        recorder != null || busy -> VoiceImeBackStep(this)
        langRow.visibility == View.VISIBLE -> ({ showLangRow(false) })
        editPanel.visibility == View.VISIBLE -> ({ keys.close() })
        else -> null
    }

    /**
     * On TV the keyboard never goes fullscreen and its view is always shown.
     */
    override fun onEvaluateFullscreenMode() = if (tv) false else super.onEvaluateFullscreenMode()

    override fun onEvaluateInputViewShown() = if (tv) true else super.onEvaluateInputViewShown()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Off TV remote is null, so every key goes to the default handling.
        val r = remote ?: return super.onKeyDown(keyCode, event)
        // Back is claimed only when backStep has something to do; startTracking makes the matching
        // up event report isTracking.
        if (keyCode == KeyEvent.KEYCODE_BACK && isInputViewShown() && backStep() != null) {
            event.startTracking()   // дождаться up, а уж тогда съесть
            return true
        }
        // Other keys go to the remote first, then to default handling.
        return r.down(keyCode, event, isInputViewShown()) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val r = remote ?: return super.onKeyUp(keyCode, event)
        // The step is looked up again on release; if it has become null, the key falls through to
        // the remote and the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking && !event.isCanceled) {
            backStep()?.let { step ->
                if (!secretField()) taps?.back()
                step(); return true
            }
        }
        return r.up(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // On the lock screen leaveLocked may switch to another keyboard at once; then nothing else
        // is set up.
        locked = keyguardLocked()
        if (locked && leaveLocked()) return
        // Once unlocked the lock-leave mark is cleared, so a later lock can leave again;
        // leaveLocked refuses while the mark is set.
        if (!locked && prefs.lockLeft) prefs.lockLeft = false
        // Being shown again clears the offline-leave mark.
        if (prefs.offlineLeft != 0L) prefs.offlineLeft = 0L
        inputShown = true
        if (Lang.chosen(this) != uiLang) {                            // язык интерфейса сменился
            uiLang = Lang.chosen(this); ui = Lang.wrap(this)
            // setInputView replaces the views, and every lateinit view field now points at the new
            // ones.
            setInputView(onCreateInputView())
        }
        // The field's hint language applies unless the user chose a language in this same field:
        // chosen in "pkg/12" and back in "pkg/12", the setting is used.
        fieldLang = if (langChosenIn == fieldKey(info)) null else fieldLanguage(info)
        selStart = info?.initialSelStart ?: -1
        selEnd = info?.initialSelEnd ?: -1
        // A fresh start, not a restart, drops any pending undo.
        if (!restarting) dropUndo()
        // откат держится, только пока курсор стоит сразу за вставкой
        val u = undo
        // An unselected undo needs the cursor right after the insertion and its gap: start 10,
        // five characters and gap 1 need initialSelStart 16.
        if (u != null && !u.select && info?.initialSelStart != u.start + u.after.length + u.gap)
            dropUndo()
        btnLang.text = lang.uppercase()
        SttClient.warmup(prefs)
        Update.check(this) { update = it }
        panel.enterAction(enterAction(info)); tvEnter(info)
        if (!restarting) remote?.place(btnVoice)
        // On a restart with the key panel open, the panel is left as it is.
        if (restarting && editPanel.visibility == View.VISIBLE) return

        if (!restarting) digitsDeclined = false
        showEditPanel(false)
        showLangRow(false)
        restoreState()
        // числовое поле — сразу цифровая панель
        if (numeric(info) && !digitsDeclined
            && recorder == null && !busy && retryFile == null) {
            showEditPanel(true)
            panel.showDigits()
        }
    }

    /**
     * Two fields of one app differ by fieldId; without editor info the key is null.
     */
    private fun fieldKey(info: EditorInfo?) =
        info?.let { "${it.packageName}/${it.fieldId}" }

    // язык из подсказок поля, если он среди поддерживаемых
    private fun fieldLanguage(info: EditorInfo?) =
        info?.hintLocales?.takeIf { !it.isEmpty }?.get(0)?.language?.takeIf { it in Prefs.LANGUAGES }

    /**
     * Only the class bits are compared; a missing EditorInfo counts as class 0, which is not
     * numeric.
     */
    private fun numeric(info: EditorInfo?): Boolean =
        when ((info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_DATETIME -> true
            else -> false
        }

    /**
     * Shows the current phase after the views were (re)shown. While busy the task ring is
     * restarted from writeFrom, and writeTicker runs at once.
     */
    private fun restoreState() {
        if (recorder != null) showRecording()
        else if (busy) {
            showBusy(); val t = writeFrom
            if (t != 0L) { loader?.ring(t, writeMax); main.removeCallbacks(writeTicker); writeTicker.run() }
        }
        else if (retryFile != null) showRetry(s(R.string.kb_retry_hint))
        else setIdle()
    }

    private fun showRecording() {
        // The red background marks recording; the ticker is removed before posting so only one
        // instance runs.
        busyLogo(false); btnVoice.isEnabled = true; btnVoice.setBackgroundColor(Color.parseColor("#FFC62828"))
        sendIcon(); showCancel(true)
        main.removeCallbacks(ticker); main.post(ticker)
    }

    private fun sendIcon() {
        // The paragraph mark shows when this take will be formatted, the setting XOR the hold
        // flip, never for a task: formatText false and flipped true formats.
        val fmt = task == null && (prefs.formatText != flipped)
        Icons.set(btnVoice, R.drawable.ic_send, s(R.string.kb_send),
            af = if (fmt) R.drawable.ic_format_paragraph else 0)
        btnVoice.contentDescription = if (fmt) s(R.string.kb_send_fmt) else null
    }

    private fun showBusy() {
        // The key is disabled so presses are ignored while recognizing; its text is emptied so the
        // logo shows instead.
        btnVoice.isEnabled = false; btnVoice.setTag(R.id.fit_text, null); btnVoice.text = ""; busyLogo(true)
        showCancel(true)
        status.text = s(R.string.kb_recognizing)
    }

    private fun busyLogo(on: Boolean) {
        voiceLogo?.visibility = if (on) View.VISIBLE else View.GONE
        btnVoice.contentDescription = if (on) s(R.string.kb_recognizing) else null
    }

    private fun showRetry(hint: String) {
        // Amber background and a yellow hint mark a take waiting to be sent again.
        busyLogo(false); btnVoice.isEnabled = true; btnVoice.setBackgroundColor(Color.parseColor("#FFB26A00"))
        Icons.set(btnVoice, R.drawable.ic_refresh, s(R.string.kb_retry))
        showCancel(true)
        status.text = hint
        status.setTextColor(Color.parseColor("#FFFFD54F"))
    }

    override fun onWindowShown() {
        super.onWindowShown()
        // Each showing starts a new typing session, ending any that was left open.
        taps?.end()
        taps = Taps.start(this, "keyboard")
        Audit.watch("keyboard", window?.window)
        // While the window is shown, link changes repaint the idle panel through linkChanged.
        Link.watch(this, linkChanged)
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        // полная высота клавиатуры в dp
        val h = if (::mainRow.isInitialized) (mainRow.rootView.height / resources.displayMetrics.density).toInt() else 0
        // The session ends with the keyboard's full height in dp, and a remote flag on TV.
        taps?.end(JSONObject().put("kb_dp", h).apply { if (tv) put("remote", true) })
        taps = null
        remote?.reset()
        Link.unwatch(linkChanged)
        main.removeCallbacks(stayed)
        // Two seconds later stayed checks whether this is still the default keyboard; a new hide
        // restarts that wait.
        main.postDelayed(stayed, 2000)
    }

    /**
     * Inline autofill is requested only off TV and when the input view would be shown.
     */
    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? =
        if (!tv && onEvaluateInputViewShown()) Autofill.request(this, uiExtras) else null

    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean {
        // Each response gets a new generation, so an earlier inflate still in progress drops its
        // views.
        val gen = ++fillGen
        Autofill.inflate(this, response) { views ->
            // пока плашки собирались, пришёл более свежий ответ
            if (gen != fillGen) return@inflate
            showFill(views)
            val v = views.firstOrNull() as? ViewGroup ?: return@inflate
            // The second child's background is expected to be a TransitionDrawable; any other
            // shape simply skips the animation.
            val b = (v.getChildAt(1) as? TextView)?.background?.mutate() ?: return@inflate
            val t = b as? TransitionDrawable ?: return@inflate
            // p starts at 1, so after the first run --p gives 0 and the transition is not
            // repeated.
            var p = 1f
            main.post(object : Runnable {
                override fun run() {
                    if (gen != fillGen) return
                    t.reverseTransition(750)
                    t.startTransition(750)
                    if (--p > 0f) main.postDelayed(this, 5000)
                }
            })
        }
        return true
    }

    private fun showFill(views: List<View>) {
        // Stored first, so onCreateInputView can show views that came before the row existed.
        fillViews = views
        if (!::fillRow.isInitialized) return
        main.removeCallbacks(collapseFill)
        if (views.isEmpty()) {
            // Already collapsed: only leftover children are removed, without the fade.
            if (fill.visibility == View.GONE) {
                fillRow.removeAllViews()
                return
            }
            // Fade out first, collapse a moment later.
            fill.visibility = View.INVISIBLE
            main.postDelayed(collapseFill, FILL_HOLD_MS)
            return
        }
        fillRow.removeAllViews()
        val density = resources.displayMetrics.density
        for (v in views) {
            (v.parent as? ViewGroup)?.removeView(v)
            // A positive width from the view's own params is kept, otherwise it wraps; the height
            // is fixed at 48 dp with 6 dp between chips.
            val width = v.layoutParams?.width?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            val params = LinearLayout.LayoutParams(width, (48 * density).toInt())
            params.marginEnd = (6 * density).toInt()
            fillRow.addView(v, params)
        }
        fillShown()
        fill.scrollTo(0, 0)
    }

    private fun fillShown() {
        if (!::fill.isInitialized || fillViews.isEmpty()) return
        val heightDp = resources.configuration.screenHeightDp
        // A height of 0, unknown, does not count as short.
        val short = heightDp in 1 until FILL_LOW_DP
        // On short screens the edit panel takes the strip's place.
        fill.visibility = if (short && editPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    override fun onFinishInput() {
        super.onFinishInput()
        // Invalidates inline suggestions still on their way.
        fillGen++
        if (fillViews.isNotEmpty()) showFill(emptyList())
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        inputShown = false
        sitJustSet = null
        // The panel exists only after onCreateInputView.
        if (::panel.isInitialized) panel.stop()
        // On TV, finishing the input view cancels any recording or recognition.
        if (tv && (recorder != null || busy)) cancel()
        // Notices wait until nothing is recording or recognizing.
        update?.let { u ->
            if (recorder == null && !busy) {
                update = null
                Update.notify(this, ui, u)
            }
        }
        if (recorder == null && !busy) News.notify(this, ui)
        if (recorder == null && !busy) ReturnHint.notify(this, ui)
    }

    override fun onDestroy() {
        // The session bump makes an stt result still on its way drop itself; every posted runnable
        // is removed before the recording is cancelled.
        audit = null
        if (live === this) live = null
        Link.unwatch(linkChanged)
        RecordingService.onStop = null
        session++
        dropTaskWork()
        main.removeCallbacksAndMessages(null)
        cancelRecording()
        recognizing?.delete()
        retryFile?.delete()
        super.onDestroy()
    }

    // Every action is consumed. A press within half a second of the panel closing
    // is held back and replayed by lateDown.
    private fun onVoiceTouch(b: View, e: MotionEvent): Boolean {
        // In the offline state touches only switch keyboards.
        if (offlineIdle()) return offlineTouch(b, e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The rest of the guard window: a panel closed 200 ms ago leaves 300 ms before
                // lateDown replays the press.
                val remaining = GUARD_MS - (android.os.SystemClock.uptimeMillis() - panelClosedAt)
                if (remaining > 0L) {
                    swallow = true; swallowedButton = b; main.postDelayed(lateDown, remaining)
                    return true
                }
                swallow = false
                pressDown(b)
            }
            // A held-back press that is released before the guard ends is dropped entirely.
            MotionEvent.ACTION_UP -> if (swallow) { swallow = false; main.removeCallbacks(lateDown) } else voiceUp(b)
            MotionEvent.ACTION_CANCEL -> { swallow = false; main.removeCallbacks(lateDown); voiceCancel(b) }
        }
        return true
    }

    private fun offlineTouch(b: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Ignore a touch landing right after the panel closed or the offline state appeared.
                val now = android.os.SystemClock.uptimeMillis()
                // Both guards share swallow; a swallowed touch is not shown pressed.
                swallow = now - panelClosedAt < GUARD_MS || now - offlineAt < GUARD_MS
                b.isPressed = !swallow
            }
            MotionEvent.ACTION_UP -> {
                b.isPressed = false
                if (!swallow) { Haptics.tap(this); switchToOther() }
                swallow = false
                // touched makes the following performClick a no-op in the click listener.
                touched = true
                b.performClick()
            }
            MotionEvent.ACTION_CANCEL -> { b.isPressed = false; swallow = false }
        }
        return true
    }

    /**
     * True only when the offline panel is shown and nothing is recording, busy or waiting for a
     * retry.
     */
    private fun offlineIdle() =
        offlineShown && recorder == null && !busy && retryFile == null

    private fun voiceUp(b: View) {
        b.isPressed = false
        main.removeCallbacks(holdToTalk)
        main.removeCallbacks(holdFmt)
        val wasHolding = holding; holding = false
        when {
            // The release of the press that started the take sends only after push-to-talk; a
            // short tap leaves it recording until the next press releases.
            startedByPress -> {
                if (wasHolding && recorder != null) { Haptics.stop(this); sendAfterTail() }
                Unit
            }
            retryFile != null -> { Haptics.tap(this); retry() }
            recorder != null -> { Haptics.stop(this); stopAndSend() }
            else -> Unit
        }
        // touched stops the click listener from acting on this same press.
        touched = true
        b.performClick()
    }

    private fun voiceCancel(b: View) {
        // Cancelling undoes only a pending hold or a format flip; a running recording goes on.
        b.isPressed = false
        main.removeCallbacks(holdToTalk)
        main.removeCallbacks(holdFmt)
        holding = false
        if (flipped) { flipped = false; sendIcon() }
    }

    private fun pressDown(b: View) {
        b.isPressed = true
        pressAt = System.currentTimeMillis()
        startedByPress = false
        // With something in progress the press does not start a take; during a plain recording, a
        // one-second hold flips its format.
        if (recorder != null || busy || retryFile != null) {
            // Holding during a recording flips its format.
            if (recorder != null && b.isEnabled && task == null) main.postDelayed(holdFmt, 1000L)
            return
        }
        startRecording()
        // startRecording may fail and leave recorder null; then no hold timer is posted.
        startedByPress = recorder != null
        if (startedByPress) main.postDelayed(holdToTalk, HOLD_TO_TALK_MS)
    }

    // ── Recording ───────────────────────────────────────

    private fun startRecording() {
        // Only one recognition runs at a time.
        if (busy) return // previous recognition still in flight — one at a time
        // Dictation accepts the pending answer; a task drops its undo, since it replaces the text
        // anyway.
        if (task == null) keepAnswer() else dropUndo()
        // Without the mic permission the settings screen opens and no take starts.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            status.text = s(R.string.kb_need_mic); openSettings(); return
        }
        sitJustSet = null
        music.take(prefs.music)
        val target = field()
        val act = Act(field = target)
        this.act = act
        val micLang = lang
        recLang = micLang
        // Every take uses the same cache file; the previous one is deleted first.
        val out = File(cacheDir, "rec.aac").apply { delete() }
        val micAt = android.os.SystemClock.elapsedRealtime()
        val rec = try {
            // The callback passed to Mic.start posts stopAndSend to the main thread.
            Mic.start(this, out, true, 300000) {
                main.post { stopAndSend() }
            }
        } catch (e: Exception) {
            // On failure the audio focus is given back, TV logs the tries and runs a probe, and an
            // error is shown.
            music.release()
            if (tv) {
                event("mic",
                    "tries" to Mic.report,
                    "ms" to android.os.SystemClock.elapsedRealtime() - micAt)
                MicProbe.run(this, act)
            }
            val msg = if (tv) R.string.tv_mic_none else R.string.mic_unavailable
            showError(s(msg, e.message ?: ""))
            return
        }
        if (tv) event("mic",
            "tries" to Mic.report,
            "ms" to android.os.SystemClock.elapsedRealtime() - micAt)
        // Setting recorder turns on keep-screen; flipped restarts at false for each take.
        recorder = rec; flipped = false; Link.hurry(true)
        audioFile = out
        startedAt = System.currentTimeMillis(); micPeak = 0
        RecordingService.start(this)
        // A task run takes no situation from the field.
        val t = task
        val situation = if (t == null) prefs.situationNow() else ""
        // The cursor position is sent only along with a situation, and only in a message-style
        // field.
        val pos = if (situation.isNotEmpty() && messageField()) fieldPos() else ""
        val plain = t != null
        // start and finish are called later by Dictation; finish reads recFormat when it runs, so
        // the value stopAndSend sets applies.
        val start = { SttClient.dictationStart(prefs, act, micLang, situation, pos, plain) }
        val finish: (String, Int, ByteArray) -> String = { id, total, tail ->
            SttClient.dictationFinish(prefs, id, total, tail, act, recFormat)
        }
        // fallback transcribes the whole file in one call with the same language, situation and
        // position.
        dictation = Dictation(prefs, out, start, finish, fallback = {
            SttClient.transcribe(prefs, out, ".aac", act, micLang, recFormat, situation, pos, plain)
        }, act = act).also { it.start() }
        // The first chunker tick comes two seconds after the start.
        main.postDelayed(chunker, 2000)
        Haptics.start(this); showRecording()
    }

    /**
     * Written on the main thread in stopAndSend and read on the stt thread, hence volatile.
     */
    @Volatile private var recFormat = false

    private fun stopRecorder(): Boolean {
        // Returns false when nothing was recording or stop failed; recorder is cleared first, so
        // the timers stop themselves and the keep-screen flag drops.
        val r = recorder ?: return false
        recorder = null; Link.hurry(false)
        holding = false
        music.release()
        RecordingService.stop(this)
        main.removeCallbacks(ticker)
        main.removeCallbacks(chunker)
        main.removeCallbacks(holdToTalk)
        main.removeCallbacks(holdFmt)
        main.removeCallbacks(tailSend)
        // The flip applies only to the take just stopped.
        flipped = false
        btnVoice.isEnabled = true
        val ok = try {
            r.stop()
            true
        } catch (e: RuntimeException) {
            // MediaRecorder.stop() throws when the take is too short / nothing
            // was actually written to the output file.
            false
        } finally {
            // The recorder is released whether or not stop succeeded.
            r.release()
        }
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        return ok
    }

    // Throwaway — drop the take.
    private fun cancelRecording() {
        if (recorder != null) {
            // Only on TV: a take longer than 1.5 s whose amplitude stayed at zero counts as a
            // silent mic.
            val dur = System.currentTimeMillis() - startedAt; val silent = tv && dur > 1500 && micSilent()
            stopRecorder(); setIdle()
            if (silent) {
                Mic.silent()
                event("mic_silent", "record_ms" to dur, "cancelled" to true)
                MicProbe.run(this, act)
            }
        }
        // This also runs with no recording, to clear the dictation, file and task.
        dictation?.cancel(); dictation = null
        audioFile?.delete()
        dropTask()
    }

    // The class of what is being typed, not the text.
    private fun field(): DevMode.Field? {
        // Returns null without an editor; only the class bits of the input type, the multi-line
        // flag and the field language are kept.
        val ei = currentInputEditorInfo ?: return null
        val cls = when (ei.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> "text"
            InputType.TYPE_CLASS_NUMBER -> "number"
            InputType.TYPE_CLASS_PHONE -> "phone"
            InputType.TYPE_CLASS_DATETIME -> "datetime"
            else -> "other"
        }
        return DevMode.Field(ei.packageName ?: "", cls, multiLine(), fieldLang.orEmpty())
    }

    private fun event(name: String, vararg fields: Pair<String, Any?>) {
        // The pairs become a JSON object logged with the current act.
        DevMode.event(this, act,
            name, JSONObject().apply { for ((k, v) in fields) put(k, v) })
    }

    private fun stopAndSend() {
        val t = task
        // Holding flips the format setting for this take; tasks never format.
        recFormat = if (t == null) prefs.formatText != flipped else false
        // recordMs covers the whole take, including any tail.
        recordMs = System.currentTimeMillis() - startedAt
        // Checked while recorder is still set, so the last amplitude read still counts.
        val zero = recordMs > 1500 && micSilent()
        val silent = tv && zero
        // Off TV a silent take is still recognized; recZero only changes the message if nothing
        // comes back.
        recZero = zero && !tv
        // A failed stop ends the take with the too-short error and drops any task.
        if (!stopRecorder()) {
            dictation?.cancel(); dictation = null
            dropTask()
            showError(s(R.string.kb_too_short))
            return
        }
        if (silent) {
            dictation?.cancel(); dictation = null
            audioFile?.delete()
            Mic.silent()
            event("mic_silent", "record_ms" to recordMs)
            MicProbe.run(this, act)
            dropTask()
            showError(s(R.string.tv_mic_silent))
            return
        }
        // startRecording sets both for every take.
        val file = audioFile ?: return
        val dict = dictation ?: return
        dictation = null
        // A task re-reads the selection at send time, with its position.
        if (t != null) taskSelection(t)
        val act = this.act
        val want = recLang ?: lang
        // mine lets taskWork stop when the session changes.
        val mine = session
        recognize(file) {
            val heard = dict.finish()
            if (t != null) taskWork(t, heard, want, act, mine) else heard
        }
    }

    private fun retry() {
        // Resends the kept file; a task that already heard its instruction skips transcription and
        // only repeats the edit.
        val f = retryFile ?: return
        val act = this.act
        event("retry")
        // The take's own language and format are reused, not the current setting.
        val lang = recLang ?: this.lang
        val fmt = recFormat
        val t = task
        if (t != null) taskSelection(t)
        val mine = session
        recognize(f) {
            if (t != null && t.heard.isNotEmpty()) {
                taskWork(t, t.heard, lang, act, mine)
            } else {
                // Without a streamed dictation, the whole file is transcribed, with the same
                // situation rules as startRecording.
                val text = SttClient.transcribe(prefs, f, ".aac", act, lang, fmt,
                    if (t == null) prefs.situationNow() else "",
                    if (t == null && messageField()) fieldPos() else "",
                    t != null)
                if (t != null) taskWork(t, text, lang, act, mine) else text
            }
        }
    }

    /** Recognizes [f] off the main thread; [work] produces the text. Results of a stale
     *  session (cancelled or timed out) are dropped. */
    private fun recognize(f: File, work: () -> String) {
        // busy's setter keeps the screen on.
        busy = true
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        showBusy()
        // Clears any ring and progress left from an earlier task.
        stopWriting()
        val mySession = session
        val t0 = SystemClock.elapsedRealtime()
        recognizing = f
        // When no answer comes in time, keep the file and offer a retry.
        val limit = Runnable {
            if (mySession != session || !busy) return@Runnable
            // Bumping the session makes the late result drop itself when it finally arrives.
            session++
            busy = false; btnVoice.isEnabled = true
            recognizing = null
            retryFile = keepForRetry(f)
            showRetry(s(R.string.kb_no_answer))
            event("retry_offered", "why" to "timeout", "wait_ms" to waited(t0),
                "bytes" to (retryFile?.length() ?: 0L))
        }
        waitLimit = limit
        // Tasks get thirty seconds more.
        val budget = waitMs(f) + if (task != null) 30_000L else 0L
        // writing() re-posts this limit for 30 s after each progress chunk of a task.
        main.postDelayed(limit, budget)
        thread(name = "stt") {
            // runCatching turns any exception from work into a failure handled on the main thread.
            val r = runCatching(work)
            main.post {
                main.removeCallbacks(limit)
                if (waitLimit === limit) waitLimit = null
                // A cancel, timeout or destroy since the start has bumped the session, so this
                // result is dropped; that path already dealt with the file.
                if (mySession != session) return@post
                recognizing = null
                busy = false; btnVoice.isEnabled = true
                r.onSuccess { text ->
                    val n = f.length()
                    // The length was read just before, for the event, since the file is deleted
                    // here.
                    f.delete(); retryFile = null
                    val t = task
                    if (t != null) {
                        val dest = finishTask(t, text)
                        event("done", "record_ms" to recordMs, "wait_ms" to waited(t0),
                            "bytes" to n, "to" to dest, "chars" to text.length,
                            "task_chars" to t.heard.length, "sel_chars" to t.text.length,
                            "zero" to recZero)
                    } else if (text.isBlank()) {
                        event("done", "record_ms" to recordMs, "wait_ms" to waited(t0),
                            "bytes" to n, "to" to "nothing", "zero" to recZero)
                        if (recZero) event("mic_silent", "record_ms" to recordMs)
                        showError(s(if (recZero) R.string.mic_busy else R.string.kb_nothing))
                    } else {
                        // act.said and restyleSkipped let deliver show a restyle notice and offer
                        // its undo.
                        val dest = deliver(text, act?.said ?: "", act?.restyleSkipped == true)
                        event("done", "record_ms" to recordMs, "wait_ms" to waited(t0),
                            "bytes" to n, "to" to dest, "chars" to text.length, "zero" to recZero)
                    }
                }
                r.onFailure { e ->
                    var msg = e.message ?: e.javaClass.simpleName
                    // Worth a retry: the file is kept for the retry key; otherwise it is deleted
                    // and the task dropped.
                    if (worthRetry(e)) {
                        retryFile = keepForRetry(f)
                        showRetry(s(R.string.kb_retry_ask, msg))
                        event("retry_offered",
                            "why" to when (e) { is SttClient.HttpError -> "http_${e.code}"; else -> "network" },
                            "text" to msg, "wait_ms" to waited(t0))
                    } else {
                        f.delete(); retryFile = null
                        dropTask()
                        // TooLong messages are shown as they are; others get the generic wrapper.
                        if (e !is SttClient.TooLong) msg = s(R.string.err_generic, msg)
                        showError(msg)
                    }
                }
            }
        }
    }

    private fun waited(t0: Long) = SystemClock.elapsedRealtime() - t0

    /** Moves [f] to the fixed cache file kept for a retry. */
    private fun keepForRetry(f: File): File {
        // The file is renamed over any older retry.aac; a retry of retry.aac itself stays in
        // place.
        val keep = File(cacheDir, "retry.aac")
        if (f != keep) {
            keep.delete()
            f.renameTo(keep)
        }
        return keep
    }

    /**
     * A 160000-byte file waits 45000 + 10000 + 20000 = 75000 ms, before the 30 s a task adds.
     */
    private fun waitMs(f: File): Long =
        // A fixed floor plus time proportional to the file size.
        45_000L + f.length() / 16 + f.length() / 8

    private fun worthRetry(e: Throwable) = when (e) {
        // Server errors, throttling and timeouts are worth another try.
        is SttClient.HttpError -> e.code >= 500 || e.code == 429 || e.code == 408
        is IOException -> true
        else -> false
    }

    private fun deliver(text: String, said: String = "", skipped: Boolean = false): String {
        val ic = currentInputConnection
        // Writes into the field only while the input view is shown and a connection exists;
        // otherwise the text goes to the clipboard with a toast. The return value names the
        // destination for the done event.
        if (inputShown && ic != null) {

            val ins = insert(text, said)
            setIdle()
            tvAfterInsert()
            // Restyled when the server returned something other than what was said, and the fitted
            // forms still differ.
            val restyled = said.isNotEmpty() && said != text &&
                (ins == null || ins.said != ins.text)
            // start below 0 means the selection was unknown, so no undo can be placed.
            if (restyled && ins != null && ins.start >= 0) {
                // The undo puts back the text as it was said.
                undo = Undo(ins.start, ins.said, ins.text, select = false, gap = ins.gap)
                showUndo()
                status.setTextColor(0xFFB0B6C3.toInt()); status.text = s(R.string.kb_restyled)
            }
            else if (restyled) status.text = s(R.string.kb_restyled)
            else if (skipped) status.text = s(R.string.kb_restyle_long)
            return "field"
        }
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(s(R.string.app_name), text))
        Toast.makeText(applicationContext, s(R.string.kb_to_clipboard), Toast.LENGTH_LONG).show()
        setIdle()
        status.text = s(R.string.kb_to_clipboard)
        return "clipboard"
    }

    /** Commits [text] at the cursor, fitted and padded to the text around it. [said] is fitted
     *  the same way, for the undo. */
    private fun insert(text: String, said: String = ""): Inserted? {
        val ic = currentInputConnection ?: return null
        // Search and Go fields get single-line fitting, like fields without the multi-line flag.
        val action = enterAction(currentInputEditorInfo)
        val search = action == EditorInfo.IME_ACTION_SEARCH ||
            action == EditorInfo.IME_ACTION_GO
        // Up to 200 characters on each side feed the fitting and the padding.
        val before = ic.getTextBeforeCursor(200, 0)
        val after = ic.getTextAfterCursor(200, 0)
        val committed = fitField(text, search, before, after)
        // Padding that joins the text to its neighbours.
        val (head, tail) = RecognizeActivity.gaps(committed, before, after)
        // The insertion starts at the smaller selection end, shifted by head: selection 10 and
        // head " " give start 11; an unknown selection gives -1.
        val st = minOf(selStart, selEnd)
        ic.commitText(head + committed + tail, 1)
        return Inserted(if (st >= 0) st + head.length else -1, committed,
            if (said.isEmpty()) "" else fitField(said, search, before, after), tail.length)
    }

    private fun fitField(text: String, search: Boolean,
                         before: CharSequence?, after: CharSequence?) =
        RecognizeActivity.fitDictation(text, !multiLine() || search, before, after)

    private fun multiLine(): Boolean {
        val info = currentInputEditorInfo ?: return false
        // False without editor info.
        return (info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
    }

    /** A plain text field that is not for search or go: there the cursor position is sent
     *  along with the recording. */
    private fun messageField(): Boolean {
        val info = currentInputEditorInfo ?: return false
        if (secretField() || numeric(info) || ownTextField(info)) return false
        if (info.privateImeOptions == "ai.zendanex.app.situation") return false
        if (info.inputType and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return false
        // Web address, e-mail, name, postal address and filter variations are excluded.
        if (info.inputType and InputType.TYPE_MASK_VARIATION in intArrayOf(
                InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_FILTER,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) return false
        val enter = enterAction(info)
        if (enter == EditorInfo.IME_ACTION_SEARCH || enter == EditorInfo.IME_ACTION_GO) return false
        return true
    }

    /** Where the cursor sits: at the start, after a newline or in the middle, and whether
     *  text follows it. */
    private fun fieldPos(): String {
        // Results are start, newline or middle, with ",right" when text follows: the cursor after
        // "Hi" with " there" after it gives "middle,right".
        val ic = currentInputConnection ?: return "unknown"
        // null when the field cannot tell.
        val before = ic.getTextBeforeCursor(1, 0) ?: return "unknown"
        val after = ic.getTextAfterCursor(1, 0) ?: return "unknown"
        val loc = when {
            before.isEmpty() -> "start"
            before.last() == '\n' -> "newline"
            else -> "middle"
        }
        return if (after.isNotEmpty()) "$loc,right" else loc
    }

    /** A password field, text or numeric. */
    private fun secretField(): Boolean {
        val info = currentInputEditorInfo ?: return false
        // Text and number classes have their own password variations.
        val v = info.inputType and InputType.TYPE_MASK_VARIATION
        return when (info.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> v == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> v == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /** Drop everything in flight and return to idle, with no error shown. */
    fun cancel() {
        // The phase is read before anything is cleared.
        event("cancel", "phase" to when {
            recorder != null -> "recording"
            busy -> "recognizing"
            else -> "retry"
        })
        if (recorder != null) cancelRecording()
        if (busy) {
            // The session bump makes the running recognition's result drop itself; its file is
            // deleted here.
            session++
            busy = false; btnVoice.isEnabled = true
            recognizing?.delete(); recognizing = null
        }
        // Nothing waits for a retry after a cancel.
        retryFile?.delete(); retryFile = null
        dropTaskWork(); dropTask()
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        setIdle()
        status.text = s(R.string.kb_cancelled)
    }

    private fun showCancel(show: Boolean) {
        // Cancel replaces the language and keyboard keys; on TV, delete and enter follow the
        // keyboard key.
        btnCancel.visibility = if (show) View.VISIBLE else View.GONE
        btnLang.visibility = if (show) View.GONE else View.VISIBLE
        btnKbd.visibility = if (show) View.GONE else View.VISIBLE
        btnDel?.visibility = btnKbd.visibility
        btnEnter?.visibility = btnKbd.visibility
    }

    private fun setIdle() {
        busyLogo(false); showCancel(false); btnVoice.setBackgroundResource(R.drawable.btn_bg)
        // offlineAt is stamped only on the change into the offline state.
        if (abc && !offlineShown) offlineAt = SystemClock.uptimeMillis()
        offlineShown = abc
        btnLang.alpha = if (offlineShown) 0.4f else 1f; btnLang.isEnabled = !offlineShown
        // The offline look replaces the mic entirely; the rest is skipped.
        if (offlineShown) return showOffline()
        tap(btnVoice, "kb.voice")
        val sit = prefs.situationNow().isNotEmpty()
        Icons.set(btnVoice, R.drawable.ic_mic, s(R.string.kb_voice), false, if (sit) R.drawable.ic_location_on else 0)
        btnVoice.contentDescription = if (sit) "${s(R.string.kb_voice)}. ${s(R.string.sit_on)}" else null
        // Off TV, the idle line names the keyboard to go back to, or a generic word when none is
        // set.
        status.text = if (tv) s(R.string.tv_idle) else s(R.string.kb_idle, otherImeLabel() ?: s(R.string.kb_other))
        status.setTextColor(Color.parseColor("#FFB0B6C3"))
        // While the keyboard is shown, a situation just set in SituationActivity is announced.
        if (inputShown) SituationActivity.takeJustSet()?.let { sitJustSet = it }
        sitJustSet?.let { status.text = s(R.string.sit_status_tr, it.trimEnd('.', ' ')) }
        // A pending restyle undo keeps its notice on the idle line.
        if (undo?.select == false) status.text = s(R.string.kb_restyled)
    }

    private fun showOffline() {
        // Locked wins over offline for icon and text.
        val icon = if (locked) R.drawable.ic_lock else R.drawable.ic_cloud_off
        val fg = if (locked) s(R.string.kb_locked_btn) else s(R.string.kb_offline_btn)
        val long = if (locked) s(R.string.kb_locked, s(R.string.k_abc)) else s(R.string.kb_offline, s(R.string.k_abc))
        val color = Color.parseColor("#FFFFD54F")
        tap(btnVoice, if (locked) "kb.voice_locked" else "kb.voice_offline")
        // The name on top; the icon and the short reason below it, smaller and in the warning colour.
        Fit.text(btnVoice) { w ->
            SpannableStringBuilder(s(R.string.k_abc)).append("\n").append(
                SpannableStringBuilder(Icons.label(ui, icon, fg, color, (w * 0.9f).toInt()))
                    .apply { setSpan(RelativeSizeSpan(0.7f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(color), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            )
        }
        btnVoice.contentDescription = "${s(R.string.k_abc)}. $long"
        status.text = long
        status.setTextColor(color)
    }

    private fun showError(msg: String) {
        event("error", "text" to msg)
        // The error replaces the idle text in red.
        setIdle()
        status.text = msg
        status.setTextColor(Color.parseColor("#FFFF8A80"))
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Keeps the selection current for insert, undo and taskSelection.
        selStart = newSelStart
        selEnd = newSelEnd
    }

    /**
     * Starts an edit task: checks the field, takes the selection or the whole text, selects it,
     * and records the instruction. It returns false, with a warning where there is a reason, when
     * it cannot start.
     */
    private fun taskStart(fromTouch: Boolean): Boolean {
        fun warn(why: String) = false.also {
            status.setTextColor(Color.parseColor("#FFFFD54F"))
            status.text = why
        }
        if (recorder != null || busy || retryFile != null) return false
        val ic = currentInputConnection ?: return false
        if (secretField() || locked) return warn(s(R.string.kb_task_secret))
        if (Link.down) return warn(s(R.string.kb_task_offline))
        // The selection, else the whole field text around the cursor, as one string.
        val selected = ic.getSelectedText(0)?.toString()
        // 3001 characters are read on each side so a text over 3000 is detected: 2000 before and
        // 1001 after gives 3001 and is refused.
        val text = if (!selected.isNullOrEmpty()) selected
                   else "${ic.getTextBeforeCursor(3001, 0) ?: ""}${ic.getTextAfterCursor(3001, 0) ?: ""}"
        if (text.isEmpty()) return warn(s(R.string.kb_task_empty))
        if (text.length > 3000) return warn(s(R.string.kb_task_long, 3000))
        // Without a selection the whole field is selected, so the result replaces it.
        if (selected.isNullOrEmpty() && !ic.performContextMenuAction(android.R.id.selectAll))
            return warn(s(R.string.k_not_here))            // field opened but cannot select
        task = Task(fromTouch).also { it.text = text }
        // A failed mic start also abandons the task.
        startRecording(); if (recorder == null) { task = null; return false }
        // A start that is not from a touch ends the hold at once, so the instruction records until
        // the voice key is pressed again.
        panel.recording(fromTouch); if (!fromTouch) taskUp(true)
        return true
    }

    // A release after at least a second of recording sends; anything else is left to the ticker.
    private fun taskUp(cancelled: Boolean) {
        val tk = task ?: return
        if (recorder == null) return
        tk.hold = false; panel.recording(false); showEditPanel(false)
        // The one-second minimum is measured from startedAt; a shorter or cancelled release keeps
        // recording and refreshes the status.
        if (!cancelled && System.currentTimeMillis() - startedAt >= 1000) {
            Haptics.stop(this)
            sendAfterTail()
        } else {
            main.removeCallbacks(ticker)
            main.post(ticker)
        }
    }

    // Takes the current selection as the task text and finds where it sits in the field.
    private fun taskSelection(tk: Task) {
        // Outside a shown input there is no selection to take, and start becomes -1.
        val now = if (inputShown) currentInputConnection?.getSelectedText(0)?.toString() else null
        if (now.isNullOrEmpty()) { tk.start = -1; return }
        tk.text = now
        val at = minOf(selStart, selEnd)
        // start is kept only when the known selection spans exactly the text's length: selection
        // 5..12 with 7 characters gives 5, else -1.
        tk.start = if (at >= 0 && maxOf(selStart, selEnd) - at == now.length) at else -1
    }

    private fun taskWork(tk: Task, heard: String, lang: String, act: Act?, mine: Int): String {
        tk.lang = lang; tk.heard = heard.trim()
        // An empty instruction or a stale session returns empty, which finishTask reports as
        // "nothing" or "unclear".
        if (tk.heard.isEmpty() || mine != session) return ""
        // Show what was heard while the model works on the edit.
        main.post { if (mine == session && busy) { status.setTextColor(Color.parseColor("#FFB0B6C3")); status.text = s(R.string.kb_task_doing, tk.heard) } }
        // The progress callback posts writing() and returns whether this session is still current;
        // if the task was cancelled meanwhile, the server is told, and a null reply becomes empty.
        return SttClient.editText(prefs, tk.text, tk.heard, lang, act) { chars, ms, max ->
            main.post { if (mine == session && busy) writing(chars, ms, max) }
            mine == session
        }.also { if (tk.cancelled) SttClient.editCancel(prefs, tk.text, tk.heard, lang, act) } ?: ""
    }

    // Progress of the model's reply: moves the loader ring and restarts the wait limit on each chunk.
    private fun writing(chars: Int, ms: Long, max: Long) {
        val off = SystemClock.elapsedRealtime() - ms
        // The offset resets when ms goes backwards, otherwise the smallest is kept. With
        // elapsedRealtime 10000 and ms 400 the offset is 9600; a chunk at 10150 with ms 500
        // gives 9650, and writeFrom stays 9600.
        writeFrom = if (writeFrom == 0L || ms < writeMs) off else minOf(writeFrom, off)
        writeMs = ms; writeMax = max; writeChars = chars
        loader?.ring(writeFrom, max)
        // Each chunk gives the wait another 30 s.
        waitLimit?.let { main.removeCallbacks(it); main.postDelayed(it, 30_000) }
        main.removeCallbacks(writeTicker); writeTicker.run()
    }

    /**
     * Zeroing writeFrom also stops writeTicker, and ring(0, 0) clears the ring.
     */
    private fun stopWriting() { writeFrom = 0; writeMs = 0; writeChars = 0; main.removeCallbacks(writeTicker); loader?.ring(0, 0) }

    // Puts the result into the field or on the clipboard and returns the outcome name.
    private fun finishTask(tk: Task, out: String): String {
        // The task ends here whatever the outcome.
        dropTask()
        if (out.isEmpty()) {
            if (inputShown) showEditPanel(true) else setIdle()
            // An empty result after hearing something shows the instruction as unclear; with
            // nothing heard, a busy mic or nothing.
            status.text = if (tk.heard.isNotEmpty()) s(R.string.kb_task_unclear, tk.heard) else s(if (recZero) R.string.mic_busy else R.string.kb_nothing)
            status.setTextColor(Color.parseColor("#FFFF8A80"))
            return if (tk.heard.isEmpty()) "nothing" else "unclear"
        }
        val ic = currentInputConnection
        // Write back only while the task's text is still the selection.
        if (inputShown && ic != null && ic.getSelectedText(0)?.toString() == tk.text) {
            val search = enterAction(currentInputEditorInfo).let { it == EditorInfo.IME_ACTION_SEARCH || it == EditorInfo.IME_ACTION_GO }
            val reply = RecognizeActivity.fitTask(out, tk.text, !multiLine() || search,
                ic.getTextBeforeCursor(200, 0), ic.getTextAfterCursor(200, 0))
            // The batch edit groups the commit and the selection.
            ic.beginBatchEdit(); ic.commitText(reply, 1)
            // Keep the result selected when its position is known.
            if (tk.start >= 0) ic.setSelection(tk.start, tk.start + reply.length)
            ic.endBatchEdit(); showEditPanel(true)
            // Without a known start no undo is offered, and the status uses the plain wording.
            undo = if (tk.start >= 0) Undo(tk.start, tk.text, reply) else null; showUndo()
            status.setTextColor(Color.parseColor("#FFB0B6C3"))
            status.text = s(if (undo != null) R.string.kb_task_done else R.string.kb_task_done_plain, tk.heard)
            // dropUndo later swaps the undo wording for the plain one if it still shows.
            undoHint = s(R.string.kb_task_done, tk.heard) to s(R.string.kb_task_done_plain, tk.heard)
            return "task"
        }
        // Otherwise the result goes to the clipboard.
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(s(R.string.app_name), out))
        Toast.makeText(applicationContext, s(R.string.kb_task_clip), Toast.LENGTH_LONG).show()
        setIdle(); status.text = s(R.string.kb_task_clip)
        return "clipboard"
    }

    /** Put back the text the last answer replaced, if the answer is still where it was written. */
    private fun undoTask() {
        val undo = this.undo ?: return
        // The undo is one-shot; it is dropped before the check.
        dropUndo()
        val ic = currentInputConnection ?: return
        val sel = selStart to selEnd
        // Selects where the answer should be; if the text there differs, the old selection is
        // restored and nothing changes.
        ic.setSelection(undo.start, undo.start + undo.after.length)
        if (ic.getSelectedText(0)?.toString() != undo.after) {
            if (sel.first >= 0) ic.setSelection(sel.first, sel.second)
            status.text = s(R.string.kb_undo_gone)
            return
        }
        ic.beginBatchEdit()
        ic.commitText(undo.before, 1)
        // A task undo selects the restored text; a restyle undo leaves the cursor after it.
        if (undo.select) ic.setSelection(undo.start, undo.start + undo.before.length)
        ic.endBatchEdit()
        status.setTextColor(Color.parseColor("#FFB0B6C3"))
        status.text = s(R.string.kb_undo_done)
    }

    /** Accept the last answer: forget the undo and drop its selection, if it is still selected. */
    private fun keepAnswer() {
        val undo = this.undo ?: return
        dropUndo()
        val end = undo.start + undo.after.length
        // Only when the answer is still exactly selected: start 4 with 6 characters needs
        // selection 4..10, and the cursor moves to 10.
        if (undo.select && minOf(selStart, selEnd) == undo.start && maxOf(selStart, selEnd) == end) {
            currentInputConnection?.setSelection(end, end)
        }
    }

    /** Cancel a running edit task that has already heard something, telling the server too. */
    private fun dropTaskWork() {
        val task = this.task?.takeIf { it.heard.isNotEmpty() } ?: return
        task.cancelled = true
        val act = this.act
        // The cancel call runs on its own thread; the task's cancelled flag also stops taskWork's
        // own path.
        thread(name = "edit-cancel") {
            SttClient.editCancel(prefs, task.text, task.heard, task.lang, act)
        }
    }

    private fun dropTask() {
        task = null
        stopWriting()
        // The panel exists only after onCreateInputView.
        if (::panel.isInitialized) panel.recording(false)
    }

    private fun dropUndo() {
        if (undo == null) return
        undo = null
        showUndo()
        // Put back the status line the undo hint replaced, if the hint still shows.
        undoHint?.let { (shown, restore) ->
            if (::status.isInitialized && status.text.toString() == shown) status.text = restore
        }
        undoHint = null
    }

    private fun showUndo() {
        if (::btnUndo.isInitialized) btnUndo.visibility = if (undo != null) View.VISIBLE else View.GONE
    }

    private fun showEditPanel(show: Boolean) {
        // Stops the panel's current action before hiding or showing it.
        panel.stop()
        editPanel.visibility = if (show) View.VISIBLE else View.GONE
        mainRow.visibility = if (show) View.GONE else View.VISIBLE
        // The strip's visibility depends on the panel on short screens.
        fillShown()
        if (show) {
            langRow.visibility = View.GONE
            panel.showEdit()
        } else if (::status.isInitialized && recorder == null && !busy && retryFile == null) {
            setIdle()
        }
    }

    /** Press Enter: fire the editor's action if it has one, otherwise commit a newline in a
     *  multi-line field or send a plain Enter key. */
    private fun enter() {
        val ic = currentInputConnection ?: return
        when (val action = enterAction(currentInputEditorInfo)) {
            // Without an action, a multi-line field gets a newline and others a plain Enter key.
            EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_UNSPECIFIED ->
                if (multiLine()) ic.commitText("\n", 1) else sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            else -> ic.performEditorAction(action)
        }
    }

    /** What Enter should do in this editor: Go and Search always act; otherwise
     *  IME_FLAG_NO_ENTER_ACTION turns Enter into a newline or plain Enter key. */
    private fun enterAction(info: EditorInfo?): Int {
        if (info == null) return EditorInfo.IME_ACTION_NONE
        val options = info.imeOptions
        val action = options and EditorInfo.IME_MASK_ACTION
        return when {
            action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEARCH -> action
            // With the flag set, any other action becomes NONE, so enter() inserts a newline or
            // sends the key.
            options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 -> EditorInfo.IME_ACTION_NONE
            else -> action
        }
    }

    private fun context(action: Int, done: Int) {
        // Runs a context-menu action on the field and reports success or that it is not possible
        // here.
        val ok = currentInputConnection?.performContextMenuAction(action) ?: false
        status.text = s(if (ok) done else R.string.k_not_here)
    }

    /**
     * Translate the selection, or else the clipboard text (with its HTML, if any), in the
     * translator activity. In the translator's own field, ask it to translate in place instead.
     */
    private fun translateText() {
        // The translator's own in-place field: escalate to an in-place re-translation.
        val info = currentInputEditorInfo
        // This check matches ownTextField.
        if (info != null
            && info.privateImeOptions == "ai.zendanex.app.text"
            && info.packageName == packageName
        ) {
            showEditPanel(false)
            currentInputConnection?.performPrivateCommand("ai.zendanex.app.TRANSLATE_FIELD", null)
            return
        }

        val ic = currentInputConnection
        val selected = ic?.getSelectedText(0)?.toString()?.trim()
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        // Clipboard content flagged sensitive (Android 13+) is not used.
        val sensitive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            clip?.description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
        // Only the first clip item is used.
        val item = if (clip == null || clip.itemCount <= 0 || sensitive) null else clip.getItemAt(0)

        // The selection if any, else the clipboard.
        val text = if (!selected.isNullOrEmpty()) selected else item?.coerceToText(this)?.toString()?.trim()

        if (text.isNullOrEmpty()) {
            status.text = s(R.string.k_translate_none)
            return
        }

        showEditPanel(false)
        // Rich source only when the text actually came from the clipboard — never pair a
        // selection's plain text with whatever rich clip happens to be sitting there.
        val html = if (!selected.isNullOrEmpty() || item == null) null
            else item.htmlText?.takeIf { it.length <= HTML_INTENT_MAX }
        // Hand off to the translator activity.
        ShareActivity.translateText(this, text, html)
    }

    /**
     * 20 sp times 1.35, capped at 32 dp: scaledDensity 3 and density 3 give 81 px under a 96 px
     * cap; a 1.5 font scale gives 121.5, capped to 96.
     */
    private fun iconPx() = (20 * resources.displayMetrics.scaledDensity * 1.35f)
        .coerceAtMost(32 * resources.displayMetrics.density).toInt()

    private fun closeIcon() = Icons.label(ui, R.drawable.ic_close, "", Color.parseColor("#FFB0B6C3"), iconPx())

    private fun buildLangRow() {
        langRow.removeAllViews()
        val langs = prefs.kbLangs
        if (prefs.language !in langs) prefs.language = langs.first() // current left the rail
        for (code in langs) {
            // The spoken language is shown in yellow.
            val color = if (code == lang) "#FFFFD54F" else "#FFFFFFFF"
            // A long press opens the picker to replace that language.
            langButton("kb.langs.$code", code.uppercase(), color, onLong = { showPicker(code) }) {
                choose(code)
                showLangRow(false)
            }
        }
        // The add key shows while fewer than three languages are on the rail and unused ones
        // remain.
        if (langs.size < 3 && Prefs.LANGUAGES.any { it !in langs }) {
            langButton("kb.langs.add", Icons.label(ui, R.drawable.ic_add, "", Color.parseColor("#FF81C784"), iconPx()), "#FF81C784") { showPicker(null) }
        }
        status.text = s(R.string.kb_lang)
    }

    /** The picker: add into a free slot (null), or [replace] the pressed slot's language. */
    private fun showPicker(replace: String?) {
        langRow.removeAllViews()
        val inUse = prefs.kbLangs
        val free = Prefs.LANGUAGES.filter { it !in inUse }
        for (code in free) {
            langButton("kb.pick.$code", code.uppercase(), "#FFFFFFFF") {
                val base = inUse
                // Adding appends and replacing keeps the slot, so the rail order stays.
                val next = if (replace == null) base + code else base.map { if (it == replace) code else it }
                prefs.kbLangs = next
                choose(code)
                showLangRow(false)
            }
        }
        // Deleting frees the slot; only while there are at least two, so the rail never empties.
        if (replace != null && inUse.size > 1) {
            langButton("kb.pick.delete", Icons.label(ui, R.drawable.ic_delete, "", Color.parseColor("#FFFF8A80"), iconPx()), "#FFFF8A80") {
                val next = inUse - replace
                prefs.kbLangs = next
                // Deleting the spoken language moves speech to the first remaining one.
                if (prefs.language == replace) prefs.language = prefs.kbLangs.first()
                btnLang.text = lang.uppercase()
                buildLangRow()
            }
        }
        langButton("kb.pick.close", closeIcon(), "#FFB0B6C3") { buildLangRow() }
        status.text = if (replace == null) s(R.string.kb_lang_add) else s(R.string.kb_lang_replace, replace.uppercase())
    }

    /** Make a language the spoken one and remember the field it was chosen in. */
    private fun choose(code: String) {
        // Clearing fieldLang and recording the field makes the choice win over the field's hint in
        // this field.
        prefs.language = code
        fieldLang = null
        langChosenIn = fieldKey(currentInputEditorInfo)
        btnLang.text = code.uppercase()
    }

    /** Кнопка полосы языков в общем стиле. */
    private fun langButton(name: String, label: CharSequence, color: String,
                           onLong: (() -> Unit)? = null, onClick: () -> Unit) {
        // Each key takes an equal share of the row with 4 dp margins.
        val margin = (4 * resources.displayMetrics.density).toInt()
        val b = Button(ui).apply {
            text = label
            textSize = 20f
            isAllCaps = false
            minWidth = 0; minimumWidth = 0; maxLines = 1
            // Авто-ужимка длинных подписей.
            setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, TypedValue.COMPLEX_UNIT_SP)
            setTextColor(Color.parseColor(color))
            setBackgroundResource(R.drawable.btn_bg)
            setPadding(0, paddingTop, 0, paddingBottom)
            tap(name)
            setOnClickListener { Haptics.tap(this@VoiceIme); onClick() }
            if (onLong != null) setOnLongClickListener {
                Haptics.start(this@VoiceIme); onLong(); true
            }
        }
        langRow.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = margin; marginEnd = margin
        })
    }

    private fun showLangRow(show: Boolean) {
        // The language row and the main row are never shown together.
        langRow.visibility = if (show) View.VISIBLE else View.GONE
        mainRow.visibility = if (show) View.GONE else View.VISIBLE
        if (show) { editPanel.visibility = View.GONE; fillShown(); buildLangRow() }
        else if (recorder == null && !busy && retryFile == null) setIdle()
    }

    private val im get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /** Label клавиатуры «куда вернуться», или null если не выбрана/не доступна. */
    private fun otherImeLabel(): String? {
        // null when no keyboard is set or it is no longer enabled.
        val id = prefs.otherImeId
        if (id.isEmpty()) return null
        return im.enabledInputMethodList.firstOrNull { it.getId() == id }
            ?.loadLabel(packageManager)?.toString()
    }

    /** Уйти на «примыкающую» клавиатуру пользователя. */
    private fun switchToOther() {
        // With a task, a running transcription is abandoned and its retry file deleted.
        val hadTask = task != null
        if (hadTask) {
            // Идущий транскрайб обрывается: его результат больше не ждём.
            if (busy) {
                session++; busy = false; btnVoice.isEnabled = true
                recognizing?.delete(); recognizing = null
            }
            retryFile?.delete(); retryFile = null
            dropTaskWork()
        }
        // cancelRecording also drops the task.
        cancelRecording()
        if (hadTask) setIdle()
        // leftAt always records the leave.
        prefs.leftAt = System.currentTimeMillis()
        // Метки ухода для авто-возврата.
        if (ReturnService.canReturn()) {
            if (locked) prefs.lockLeft = true
            if (Link.down) prefs.offlineLeft = System.currentTimeMillis()
        }
        val other = prefs.otherImeId
        val enabled = im.enabledInputMethodList.any { it.id == other }
        DevMode.event(this, null, "kb_left", JSONObject()
            .put("service", ReturnService.canReturn())
            .put("mode", prefs.returnMode)
            .put("other", other.isNotEmpty() && enabled)
            .put("locked", locked)
            .put("offline", Link.down))
        // With no target, or one no longer enabled, the system picker opens.
        if (other.isEmpty() || !enabled) {
            im.showInputMethodPicker(); return
        }
        try {
            // If switching throws, the system picker is shown instead.
            switchInputMethod(other)
        } catch (e: Exception) {
            im.showInputMethodPicker()
        }
    }

    /**
     * Any failure reading the keyguard counts as unlocked.
     */
    private fun keyguardLocked(): Boolean = try {
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
    } catch (t: Throwable) { false }

    // ===== авто-уход на клавиатуру-замок (лок-скрин) =====

    /**
     * Уходит на стороннюю клавиатуру из [lockIme], ставя метку lockLeft.
     * false — остаться в нашей.
     */
    private fun leaveLocked(): Boolean {
        // Leaves at most once per lock, and never with a take in progress.
        if (prefs.lockLeft || recorder != null || busy || retryFile != null) return false
        if (!ReturnService.canReturn()) return false
        val ime = lockIme() ?: return false
        prefs.lockLeft = true
        if (Link.down) prefs.offlineLeft = System.currentTimeMillis()
        return try {
            switchInputMethod(ime)
            DevMode.event(this, null, "lock_leave", JSONObject()
                .put("ime", ime.substringBefore('/')))
            true
        } catch (e: Exception) {
            // A failed switch undoes both marks, so the next start can try again.
            prefs.lockLeft = false
            prefs.offlineLeft = 0L
            false
        }
    }

    /**
     * Чужая клавиатура для ухода: выбранная «куда вернуться», иначе системная,
     * иначе первая доступная.
     */
    private fun lockIme(): String? {
        val list = try {
            im.enabledInputMethodList
        } catch (t: Throwable) { null } ?: return null
        // Only other packages' input methods with a keyboard subtype qualify.
        val keyboards = list.filter { info ->
            info.packageName != packageName &&
                (0 until info.subtypeCount).any { info.getSubtypeAt(it).mode == "keyboard" }
        }
        return keyboards.firstOrNull { it.id == prefs.otherImeId }?.id
            ?: keyboards.firstOrNull {
                it.serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            }?.id
            ?: keyboards.firstOrNull()?.id
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun tvKeysDp(density: Float, dp: Int): Int =
        (dp * density).toInt()

    /** A key of the TV main row: the common button look, named [name], a haptic click. */
    private fun tvKeysKey(ctx: Context, name: String, onClick: () -> Unit): Button =
        tap(Button(ctx).apply {
            // Shared look of the TV delete and enter keys.
            isAllCaps = false
            setTextColor(Color.parseColor("#FFFFFFFF"))
            setBackgroundResource(R.drawable.btn_bg)
            setOnClickListener { Haptics.tap(ctx); onClick() }
        }, name)

    // An equal share of the main row, 4 dp apart like the language keys.
    private fun tvKeysLp(density: Float) =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            // 4 dp margins on each side, like the language keys.
            marginStart = tvKeysDp(density, 4); marginEnd = tvKeysDp(density, 4)
        }

    /**
     * State of one edit task: hold while the start touch is held, text the field text it works on,
     * start its position or -1.
     */
    private class Task(var hold: Boolean) {
        var text = ""
        var start = -1
        /** Сырая транскрипция. */
        @Volatile var heard = ""
        /**
         * Written on the stt thread and read on the main thread, hence volatile.
         */
        @Volatile var lang = ""
        @Volatile var cancelled = false
    }

    /** Один блок вставки. */
    private class Inserted(val start: Int, val text: String, val said: String, val gap: Int)
}
