package ai.zendanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File

class VoiceIme : InputMethodService() {
    private val main = Handler(Looper.getMainLooper())

    private lateinit var status: TextView

    private lateinit var btnLang: Button

    private lateinit var btnVoice: Button

    private lateinit var loader: LogoLoader
    private lateinit var ui: Context
    private lateinit var panel: KeyPanel

    // Recording clock; keeps reposting itself while the recorder runs.
    private val ticker = object : Runnable {
        override fun run() {
            // The clock stops itself once the recorder is cleared, so no separate cancel is needed
            // when recording ends.
            if (recorder == null) return
            main.postDelayed(this, 200)
        }
    }

    // Write-progress tick; keeps reposting itself while the model is writing.
    private val writeTicker = object : Runnable {
        override fun run() {
            // stopWriting sets writeFrom back to zero, which ends this loop on its next tick.
            if (writeFrom == 0L) return
            main.postDelayed(this, 200)
        }
    }
    private var busy = false
    private var locked = false
    private var selStart = -1
    private var selEnd = -1
    private var inputShown = false
    private lateinit var prefs: Prefs
    private var recorder: MediaRecorder? = null
    private var recZero = false
    private var startedAt = 0L
    @Volatile
    private var session = 0
    private var task: Task? = null
    private var undo: Undo? = null
    private var undoHint: Pair<String, String>? = null
    private var retryFile: File? = null
    private var waitLimit: Runnable? = null
    private var writeFrom = 0L
    private var writeMs = 0L
    private var writeMax = 0L
    private var writeChars = 0
    private var offlineAt = 0L
    private var offlineShown = false
    private var sitJustSet: String? = null

    // The last replacement written into the field, kept so it can be undone.
    private class Undo(val start: Int, val before: String, val after: String, val select: Boolean = true, val gap: Int = 0)

    private fun setIdle() {
        busyLogo(false); showCancel(false); btnVoice.setBackgroundResource(R.drawable.btn_bg)
        /**
         * offlineAt is stamped only when the offline state turns on, not on every idle refresh
         * while it stays on.
         */
        if (abc && !offlineShown) offlineAt = SystemClock.uptimeMillis()
        offlineShown = abc
        btnLang.alpha = if (offlineShown) 0.4f else 1f; btnLang.isEnabled = !offlineShown
        /**
         * Returns early, so the mic icon and the idle status are never shown while offline or
         * locked.
         */
        if (offlineShown) return showOffline()
        tap(btnVoice, "kb.voice")
        val sit = prefs.situationNow().isNotEmpty()
        Icons.set(btnVoice, R.drawable.ic_mic, s(R.string.kb_voice), false, if (sit) R.drawable.ic_location_on else 0)
        btnVoice.contentDescription = if (sit) "${s(R.string.kb_voice)}. ${s(R.string.sit_on)}" else null
        status.text = if (tv) s(R.string.tv_idle) else s(R.string.kb_idle, otherImeLabel() ?: s(R.string.kb_other))
        status.setTextColor(Color.parseColor("#FFB0B6C3"))
        // While the keyboard is shown, a situation just set in SituationActivity is announced.
        if (inputShown) SituationActivity.takeJustSet()?.let { sitJustSet = it }
        sitJustSet?.let { status.text = s(R.string.sit_status_tr, it.trimEnd('.', ' ')) }
        /**
         * Undo defaults to select = true, so only an undo built with select = false replaces the
         * status.
         */
        if (undo?.select == false) status.text = s(R.string.kb_restyled)
    }

    private fun showOffline() {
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
        setIdle()
        status.text = msg
        status.setTextColor(Color.parseColor("#FFFF8A80"))
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        selStart = newSelStart
        selEnd = newSelEnd
    }

    private fun taskStart(fromTouch: Boolean): Boolean {
        fun warn(why: String) = false.also {
            status.setTextColor(Color.parseColor("#FFFFD54F"))
            status.text = why
        }
        // Only one task at a time: a running recording, a busy request or a pending retry blocks a
        // new one.
        if (recorder != null || busy || retryFile != null) return false
        val ic = currentInputConnection ?: return false
        if (secretField() || locked) return warn(s(R.string.kb_task_secret))
        if (Link.down) return warn(s(R.string.kb_task_offline))
        // The selection, else the whole field text around the cursor, as one string.
        val selected = ic.getSelectedText(0)?.toString()
        val text = if (!selected.isNullOrEmpty()) selected
                   else "${ic.getTextBeforeCursor(3001, 0) ?: ""}${ic.getTextAfterCursor(3001, 0) ?: ""}"
        if (text.isEmpty()) return warn(s(R.string.kb_task_empty))
        if (text.length > 3000) return warn(s(R.string.kb_task_long, 3000))
        // With no selection the whole field is selected, so the selection check in finishTask can
        // match the task text.
        if (selected.isNullOrEmpty() && !ic.performContextMenuAction(android.R.id.selectAll))
            return warn(s(R.string.k_not_here))            // field opened but cannot select
        task = Task(fromTouch).also { it.text = text }
        // startRecording can leave the recorder null; the task is then dropped.
        startRecording(); if (recorder == null) { task = null; return false }
        // A start that is not from touch has no hold, so taskUp(true) releases it at once and
        // leaves the recording running.
        panel.recording(fromTouch); if (!fromTouch) taskUp(true)
        return true
    }

    // A release after at least a second of recording sends; anything else is left to the ticker.
    private fun taskUp(cancelled: Boolean) {
        val tk = task ?: return
        if (recorder == null) return
        tk.hold = false; panel.recording(false); showEditPanel(false)
        // A release earlier than 1000 ms after start does not send.
        if (!cancelled && System.currentTimeMillis() - startedAt >= 1000) {
            Haptics.stop(this)
            sendAfterTail()
        } else {
            // Removing before posting keeps a single ticker chain instead of two.
            main.removeCallbacks(ticker)
            main.post(ticker)
        }
    }

    // Takes the current selection as the task text and finds where it sits in the field.
    private fun taskSelection(tk: Task) {
        val now = if (inputShown) currentInputConnection?.getSelectedText(0)?.toString() else null
        if (now.isNullOrEmpty()) { tk.start = -1; return }
        tk.text = now
        val at = minOf(selStart, selEnd)
        // The position is kept only if the selection bounds span exactly the text, with the bounds
        // in either order; otherwise -1 means no reselect and no undo.
        tk.start = if (at >= 0 && maxOf(selStart, selEnd) - at == now.length) at else -1
    }

    private fun taskWork(tk: Task, aud: String, lang: String, act: Act, mine: Int): String {
        tk.lang = lang; tk.heard = aud.trim()
        // A newer session makes this result stale, so it returns empty.
        if (tk.heard.isEmpty() || mine != session) return ""
        // Show what was heard while the model works on the edit.
        main.post { if (mine == session && busy) { status.setTextColor(Color.parseColor("#FFB0B6C3")); status.text = s(R.string.kb_task_doing, tk.heard) } }
        return SttClient.editText(prefs, tk.text, tk.heard, lang, act) { chars, first, last ->
            val f = chars.toInt(); val m1 = first.toLong(); val m2 = last.toLong()
            main.post { if (mine == session && busy) writing(f, m1, m2) }
            // Tells the client whether this session is still current.
            mine == session
        }.also { if (tk.cancelled) SttClient.editCancel(prefs, tk.text, tk.heard, lang, act) } ?: ""
    }

    // Progress of the model's reply: moves the loader ring and restarts the wait limit on each chunk.
    private fun writing(chars: Int, first: Long, last: Long) {
        val off = SystemClock.elapsedRealtime() - first
        // The offset resets when first goes backwards, otherwise the smallest is kept. With
        // elapsedRealtime 10000 and first 400 the offset is 9600; a chunk at 10150 with first 500
        // gives 9650, and writeFrom stays 9600.
        writeFrom = if (writeFrom == 0L || first < writeMs) off else minOf(writeFrom, off)
        writeMs = first; writeMax = last; writeChars = chars
        loader.ring(writeFrom, last)
        // Each chunk pushes the limit 30 s out, so it fires only after 30 s with no chunk.
        waitLimit?.let { main.removeCallbacks(it); main.postDelayed(it, 30_000) }
        main.removeCallbacks(writeTicker); writeTicker.run()
    }

    /**
     * The loader check lets this run before the view has been created.
     */
    private fun stopWriting() { writeFrom = 0; writeMs = 0; writeChars = 0; main.removeCallbacks(writeTicker); if (::loader.isInitialized) loader.ring(0, 0) }

    // Puts the result into the field or on the clipboard and returns the outcome name.
    private fun finishTask(tk: Task, out: String): String {
        dropTask()
        // An empty result gives "unclear" if something was heard, else "nothing".
        if (out.isEmpty()) {
            if (inputShown) showEditPanel(true) else setIdle()
            status.text = if (tk.heard.isNotEmpty()) s(R.string.kb_task_unclear, tk.heard) else s(if (recZero) R.string.mic_busy else R.string.kb_nothing)
            status.setTextColor(Color.parseColor("#FFFF8A80"))
            return if (tk.heard.isEmpty()) "nothing" else "unclear"
        }
        val ic = currentInputConnection
        // Write back only while the task's text is still the selection.
        if (inputShown && ic != null && ic.getSelectedText(0)?.toString() == tk.text) {
            // Search and Go fields are treated like single-line fields when the reply is fitted.
            val key = enterAction(currentInputEditorInfo).let { it == EditorInfo.IME_ACTION_SEARCH || it == EditorInfo.IME_ACTION_GO }
            val reply = RecognizeActivity.fitTask(out, tk.text, !multiLine() || key,
                ic.getTextBeforeCursor(200, 0), ic.getTextAfterCursor(200, 0))
            // commitText replaces the selection; the batch makes the commit and the reselect
            // arrive as one edit.
            ic.beginBatchEdit(); ic.commitText(reply, 1)
            // Keep the result selected when its position is known.
            if (tk.start >= 0) ic.setSelection(tk.start, tk.start + reply.length)
            ic.endBatchEdit(); showEditPanel(true)
            undo = if (tk.start >= 0) Undo(tk.start, tk.text, reply) else null; showUndo()
            status.setTextColor(Color.parseColor("#FFB0B6C3"))
            status.text = s(if (undo != null) R.string.kb_task_done else R.string.kb_task_done_plain, tk.heard)
            // Both status texts are kept so the status can switch once undo is no longer
            // available.
            undoHint = s(R.string.kb_task_done, tk.heard) to s(R.string.kb_task_done_plain, tk.heard)
            return "task"
        }
        // Otherwise the result goes to the clipboard.
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(s(R.string.app_name), out))
        Toast.makeText(applicationContext, s(R.string.kb_task_clip), Toast.LENGTH_LONG).show()
        setIdle(); status.text = s(R.string.kb_task_clip)
        return "clipboard"
    }

}
