package ai.zendanex.app

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * The keyboard: a dictation button, a status line and a key panel.
 */
class VoiceIme : InputMethodService() {

    companion object {
        private const val FILL_HOLD_MS = 600L
        private const val FILL_LOW_DP = 500
        private const val TAIL_MS = 400L              // delay after release before the recording is stopped and sent
        private const val GUARD_MS = 500L             // a press this soon after closing a panel or going offline is ignored
        private const val HTML_INTENT_MAX = 150_000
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
    private lateinit var fillRow: LinearLayout
    private lateinit var fill: View       // wrapper of [fillRow], hidden when it is empty
    private var fillViews: List<View> = emptyList()
    private var fillGen = 0
    private lateinit var btnVoice: Button
    private var btnEnter: Button? = null
    private var btnDel: Button? = null
    private var btnUndo: Button? = null
    private var btnKbd: Button? = null
    private var btnLang: Button? = null
    private var btnCancel: Button? = null
    private var editPanel: LinearLayout? = null
    private var langRow: LinearLayout? = null
    private var panel: KeyPanel? = null
    private var undo: Undo? = null        // the last insertion, for the undo button
    private var undoHint: Pair<String, String>? = null
    private var digitsDeclined = false    // the user closed the key panel

    /** An insertion that can be undone: the text at [start] before and after it. */
    private class Undo(
        val start: Int, val before: String, val after: String,
        val select: Boolean = true,
        val gap: Int = 0)
    private var selStart = -1
    private var selEnd = -1
    private val tv: Boolean by lazy { Tv.on(this) }
    private var retryFile: File? = null   // audio waiting to be sent again
    private var recorder: MediaRecorder? = null
        set(v) { field = v; keepScreen() }
    private var busy = false
        set(v) { field = v; keepScreen() }
    /** Whether the screen is currently kept on; it is kept while recording or busy. */
    private var screenKept = false
    /**
     * Both setters call this, so the window flag follows "recording or busy" without extra calls.
     * The comparison skips repeated flag changes when nothing changed.
     */
    private fun keepScreen() {
        val need = recorder != null || busy
        if (need == screenKept) return
        // Returns before updating screenKept when there is no window yet, so the next setter call
        // tries again.
        val w = window?.window ?: return
        screenKept = need
        if (need) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    private var audioFile: File? = null
    private var recLang: String? = null   // language of the current recording
    private var fieldLang: String? = null // language requested for the field; null → setting
    private var langChosenIn: String? = null
    private var startedAt = 0L
    private var recordMs = 0L
    private var micPeak = 0
    private var writeFrom = 0L         // when the task's writing began (elapsedRealtime), 0 = not writing
    private var writeMs = 0L
    private var writeMax = 0L          // expected length shown in the status line
    private var writeChars = 0         // characters written so far
    private var task: Task? = null
    private var act: Act? = null
    private var dictation: Dictation<String>? = null
    private var holding = false   // the mic was held (>1s) — push-to-talk
    private var locked = false
    private var recZero = false
    @Volatile private var recFmt = false
    @Volatile private var session = 0
    private var recognizing: File? = null  // the fragment being sent
    private var remote: Remote? = null
    private var panelClosedAt = 0L        // a key panel was closed just now — don't turn the same tap into a dictation
    private var taps: Taps.Session? = null
    private var flipped = false   // the hold switched the output format
    private var guarded = false   // the current press is ignored by the guard
    private var swallow = false
    private var swallowedButton: View? = null
    private var touched = false
    private var sitJustSet: String? = null
    private var waitLimit: Runnable? = null
    private var voiceLogo: View? = null
    private var loader: LogoLoader? = null
    private var music: MusicFocus? = null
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
            // Repaints only when idle and the mic row is showing, so a link change never
            // interrupts a recording, a send or a pending retry.
            setIdle()
        }
    }

    private lateinit var prefs: Prefs
    private var update: Update.Info? = null
    private val chunker = object : Runnable {
        override fun run() {
            // The timer does not reschedule itself once the recorder is gone. It ticks the
            // dictation every 2 s while recording.
            if (recorder == null) return   // stopped — the timer dies with it
            dictation?.tick()
            main.postDelayed(this, 2000)
        }
    }
    private val ticker = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // Example: startedAt 125 000 ms ago gives dur 125, shown as 2:05.
            val dur = (System.currentTimeMillis() - startedAt) / 1000
            val mm = dur / 60; val ss = dur % 60
            status.text = when {
                // The silent-mic warning comes first, but only on TV and only after the first 3
                // seconds.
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
        // The recording may have ended during the tail delay. In that case there is nothing left
        // to send.
        if (recorder != null) stopAndSend()
    }
    /** Push-to-talk started: the hold timer fired (held the mic >1s) — confirm by haptic. */
    private val holdToTalk = Runnable {
        // Guards against the timer firing after the recording was already stopped.
        if (recorder == null) return@Runnable
        holding = true
        Haptics.tap(this@VoiceIme)
        status.text = s(R.string.kb_recording_hold, 0, 1)
    }

    /** The hold timer for the format switch fired: flip the format and restart the status ticker. */
    private val holdFmt = Runnable {
        if (recorder == null) return@Runnable
        flipped = true
        Haptics.tap(this@VoiceIme)
        sendIcon()
        // Removing first keeps a second ticker chain from running. Posting right away shows the
        // flipped status text without waiting for the next 500 ms tick.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    private val remoteHost = object : Remote.Host {
        override fun pressed(v: View): Boolean {
            if (v !== btnVoice) return false
            val now = SystemClock.uptimeMillis()
            // A press within GUARD_MS of closing the panel, or of going offline while idle, is
            // swallowed. Example: panel closed at 10_000, press at 10_300, and 300 < 500, so the
            // press is ignored.
            guarded = now - panelClosedAt < GUARD_MS
                || (offlineIdle() && now - offlineAt < GUARD_MS)
            // Returning true consumes the press. released() then only clears guarded, so this
            // press never reaches voiceUp or voiceCancel.
            if (guarded) return true
            noted(v, "t")
            // While offline and idle a press records nothing. The release switches keyboards,
            // unless the press was canceled.
            if (offlineIdle()) {
                offlinePressed = true
                return true
            }
            pressDown(v)
            return true
        }

        override fun released(v: View, canceled: Boolean) {
            // The order matters. A guarded press must be dropped before the offline or normal
            // release paths look at it.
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

        override fun moved(v: View) {
            // No hover hint while recording, busy or waiting to resend, so the status line stays
            // on the progress text.
            if (recorder != null || busy || retryFile != null) return
            // Uses the content description first, otherwise a visible label longer than one
            // character. With neither, the status is left unchanged.
            val label: CharSequence = v.contentDescription
                ?: (v as? TextView)?.text?.toString()?.trim()?.takeIf { it.length > 1 }
                ?: return
            status.setTextColor(Color.parseColor("#FFB0B6C3"))
            status.text = label
        }
    }

    /** If this keyboard is still the default one, clear the recorded leave times. */
    private val stayed = Runnable {
        // The setting can be null. An empty string does not unflatten to this component, so in
        // that case the leave times are kept.
        val current = Settings.Secure.getString(contentResolver, "default_input_method")
        if (ComponentName.unflattenFromString(current ?: "") == ComponentName(this@VoiceIme, VoiceIme::class.java)) {
            prefs.leftAt = 0L
            prefs.offlineLeft = 0L
        }
    }

    private val collapseFill = Runnable {
        // Runs after a delay, so it checks again. If views arrived in the meantime, the row stays.
        if (fillViews.isEmpty() && ::fill.isInitialized) {
            fillRow.removeAllViews()
            fill.visibility = View.GONE
        }
    }

    private val lateDown = Runnable {
        val button = swallowedButton ?: return@Runnable
        // Fires the deferred press only if it is still swallowed and the panel is not offline.
        // Clearing swallow makes it fire at most once.
        if (swallow && !offlineIdle()) {
            swallow = false
            pressDown(button)
        }
    }

    /** Shows the task's writing progress while it runs. */
    private val writeTicker = object : Runnable {
        override fun run() {
            // The ticker stops rescheduling as soon as the task ends, busy clears or writeFrom is
            // reset to 0.
            if (busy && task != null && writeFrom != 0L) {
                // Example: writing began 75 s ago and writeMax is 120_000, so the status shows
                // 1:15 of 2:00.
                val sec = (SystemClock.elapsedRealtime() - writeFrom) / 1000
                val max = writeMax / 1000
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = if (writeChars > 0)
                    s(R.string.kb_task_writing_chars, sec / 60, sec % 60, max / 60, max % 60, writeChars)
                else
                    s(R.string.kb_task_writing, sec / 60, sec % 60, max / 60, max % 60)
                // The button's description mirrors the status line.
                btnVoice.contentDescription = status.text
                main.postDelayed(this, 1000)
            }
        }
    }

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

        override fun selectAll() {
            dropUndo()
            context(android.R.id.selectAll, R.string.k_select_done)
        }

        override fun taskStart(touch: Boolean): Boolean = this@VoiceIme.taskStart(touch)

        override fun taskUp(canceled: Boolean) {
            this@VoiceIme.taskUp(canceled)
        }

        override fun copy() {
            // Copy only proceeds when something is selected. Otherwise the user is asked to select
            // first.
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

        override fun close() {
            // Stamping the close time lets the guard in pressed() ignore the same tap if it lands
            // on the mic.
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
    private var startedByPress = false
    private var pressAt = 0L
    private var offlinePressed = false     // pressed while offline — on release we switch keyboards instead of recording
    private var offlineAt = 0L
    private var inputShown = false

    /** Released: stop the status ticker, show busy, and send after the tail delay. */
    private fun sendAfterTail() {
        // The recording ticker is stopped first so it does not overwrite the busy status while the
        // tail delay runs.
        main.removeCallbacks(ticker)
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        showBusy()
        main.postDelayed(tailSend, TAIL_MS)
    }

    /**
     * Strings come from ui, which is built for uiLang, not from the service's own context.
     */
    private fun s(id: Int, vararg args: Any): String = ui.getString(id, *args)

}
