package ai.zendanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class VoiceIme : InputMethodService() {
    companion object {
        @Volatile private var live: VoiceIme? = null
        @Volatile var audit: ((String) -> Unit)? = null

        /** Is a recording or a recognition running right now. */
        fun working(): Boolean { val i = live ?: return false; return i.recorder != null || i.busy }
    }

    private lateinit var prefs: Prefs
    private lateinit var btnVoice: Button
    private lateinit var btnCancel: Button
    private lateinit var btnLang: Button
    private lateinit var btnKbd: Button
    private var btnDel: Button? = null
    private var btnEnter: Button? = null
    private lateinit var status: TextView
    private var recorder: MediaRecorder? = null
    private var busy = false
    /**
     * Bumped to invalidate work in flight: a result whose captured session no longer matches is
     * dropped.
     */
    @Volatile private var session = 0
    private val main = Handler(Looper.getMainLooper())
    private var inputShown = false
    private var recordMs = 0L
    private var retryFile: File? = null

    private var recZero = false
    private var recognizing: File? = null
    private var waitLimit: Runnable? = null

    private var task: Task? = null

    /** What was dictated, kept so it can be taken back. */
    private class Undo(val start: Int, val before: String, val after: String,
        val select: Boolean = true,
        val gap: Int = 0,            // length of the padding committed after the text
    )
    private var undo: Undo? = null

    private var selStart = -1
    private var selEnd = -1

    private class Inserted(val start: Int, val text: String, val said: String, val gap: Int)

    private fun retry() {
        val f = retryFile ?: return
        val a = act
        event("retry")
        val lang = recLang ?: this.lang
        val fmt = recFmt
        val t = task
        /**
         * If the task already heard something, that text is reused and only the task step runs
         * again, with no second transcription.
         */
        if (t != null) taskSelection(t)
        val mine = session
        recognize(f) {
            if (t != null && t.heard.isNotEmpty()) {
                taskWork(t, t.heard, lang, a, mine)
            } else {
                // Situation and cursor position go along only outside a task, and the position
                // only for a message field.
                val text = SttClient.transcribe(prefs, f, ".aac", a, lang, fmt,
                    if (t == null) prefs.situationNow() else "",
                    if (t == null && messageField()) fieldPos() else "",
                    t != null)
                if (t != null) taskWork(t, text, lang, a, mine) else text
            }
        }
    }

    /** Recognizes [f] off the main thread; [work] produces the text. Results of a stale
     *  session (cancelled or timed out) are dropped. */
    private fun recognize(f: File, work: () -> String) {
        setBusy(true)
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        showBusy()
        stopWriting()
        val mySession = session
        val t0 = SystemClock.elapsedRealtime()
        // Kept so that cancel() can delete the file while it is being recognized.
        recognizing = f
        // When no answer comes in time, keep the file and offer a retry.
        val limit = Runnable {
            // A result that came first, or a cancel, has already ended this wait.
            if (mySession != session || !busy) return@Runnable
            // The worker thread keeps running; bumping the session makes its late result get
            // dropped.
            session++
            setBusy(false); btnVoice.isEnabled = true
            recognizing = null
            retryFile = keepForRetry(f)
            showRetry(s(R.string.kb_no_answer))
            event("retry_offered", "why" to "timeout", "wait_ms" to waited(t0),
                "bytes" to (retryFile?.length() ?: 0L))
        }
        waitLimit = limit
        // Tasks get thirty seconds more.
        val budget = waitMs(f) + if (task != null) 30_000L else 0L
        main.postDelayed(limit, budget)
        thread(name = "stt") {
            val r = runCatching(work)
            main.post {
                // Removed before the session check, so a stale result also cancels its own
                // timeout.
                main.removeCallbacks(limit)
                // A newer recognize() may have installed its own limit; only this one is cleared.
                if (waitLimit === limit) waitLimit = null
                if (mySession != session) return@post
                recognizing = null
                setBusy(false); btnVoice.isEnabled = true
                r.onSuccess { text ->
                    val n = f.length()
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
                        // A recording of zeros is reported as a busy microphone, not as empty
                        // speech.
                        if (recZero) event("mic_silent", "record_ms" to recordMs)
                        showError(s(if (recZero) R.string.mic_busy else R.string.kb_nothing))
                    } else {
                        val dest = deliver(text, act?.said ?: "", act?.restyleSkipped == true)
                        event("done", "record_ms" to recordMs, "wait_ms" to waited(t0),
                            "bytes" to n, "to" to dest, "chars" to text.length, "zero" to recZero)
                    }
                }
                r.onFailure { e ->
                    var msg = e.message ?: e.javaClass.simpleName
                    if (worthRetry(e)) {
                        retryFile = keepForRetry(f)
                        showRetry(s(R.string.kb_retry_ask, msg))
                        event("retry_offered",
                            "why" to when (e) { is SttClient.HttpError -> "http_${e.code}"; else -> "network" },
                            "text" to msg, "wait_ms" to waited(t0))
                    } else {
                        f.delete(); retryFile = null
                        dropTask()
                        // A TooLong message is shown as it is; any other is wrapped in the generic
                        // error text.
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
        val keep = File(cacheDir, "retry.aac")
        // On a retry of a retry, f is already the kept file, and deleting first would lose it.
        if (f != keep) {
            keep.delete()
            f.renameTo(keep)
        }
        return keep
    }

    /**
     * The total is the size times 3/16 plus 45 s: 80,000 bytes gives 45,000 + 5,000 + 10,000 =
     * 60,000 ms.
     */
    private fun waitMs(f: File): Long =
        // A fixed floor plus time proportional to the file size.
        45_000L + f.length() / 16 + f.length() / 8

    private var act: Act? = null
    /** The language the recording in [retryFile] was made in, for a re-upload after a failure. */
    private var recLang: String? = null
    @Volatile private var recFmt = false
    private fun worthRetry(e: Throwable) = when (e) {
        // Server errors, throttling and timeouts are worth another try.
        is SttClient.HttpError -> e.code >= 500 || e.code == 429 || e.code == 408
        is IOException -> true
        else -> false
    }

    private fun deliver(text: String, said: String = "", skipped: Boolean = false): String {
        val ic = currentInputConnection
        // Without a shown input view or a connection, the text goes to the clipboard instead.
        if (inputShown && ic != null) {

            val ins = insert(text, said)
            setIdle()
            tvAfterInsert()
            // Restyling counts as undoable only while the fitted forms still differ.
            val unwrapped = said.isNotEmpty() && said != text &&
                (ins == null || ins.said != ins.text)
            // A start of -1 means the selection was unknown, so the position cannot be undone.
            if (unwrapped && ins != null && ins.start >= 0) {
                // The undo puts back the text as it was said.
                undo = Undo(ins.start, ins.said, ins.text, select = false, gap = ins.gap)
                showUndo()
                status.setTextColor(0xFFB0B6C3.toInt()); status.text = s(R.string.kb_restyled)
            }
            else if (unwrapped) status.text = s(R.string.kb_restyled)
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
        val action = enterAction(currentInputEditorInfo)
        val search = action == EditorInfo.IME_ACTION_SEARCH ||
            action == EditorInfo.IME_ACTION_GO
        // 200 characters each side are enough context for fitting and padding.
        val before = ic.getTextBeforeCursor(200, 0)
        val after = ic.getTextAfterCursor(200, 0)
        val committed = fitField(text, search, before, after)
        // Padding that joins the text to its neighbours.
        val (head, tail) = RecognizeActivity.gaps(committed, before, after)
        // The selection may run backwards; its smaller end is where the commit lands.
        val st = minOf(selStart, selEnd)
        ic.commitText(head + committed + tail, 1)
        // For example, a cursor at 10 with a head of one space puts the text at 11.
        return Inserted(if (st >= 0) st + head.length else -1, committed,
            if (said.isEmpty()) "" else fitField(said, search, before, after), tail.length)
    }

    private fun fitField(text: String, search: Boolean,
                         before: CharSequence?, after: CharSequence?) =
        RecognizeActivity.fitDictation(text, !multiLine() || search, before, after)

    private fun multiLine(): Boolean {
        val a = currentInputEditorInfo ?: return false
        return (a.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
    }

    /** A plain text field that is not for search or go: there the cursor position is sent
     *  along with the recording. */
    private fun messageField(): Boolean {
        val a = currentInputEditorInfo ?: return false
        if (secretField() || numeric(a) || ownTextField(a)) return false
        // A field that marks itself with this option is excluded.
        if (a.privateImeOptions == "ai.zendanex.app.situation") return false
        if (a.inputType and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return false
        if (a.inputType and InputType.TYPE_MASK_VARIATION in intArrayOf(
                InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_FILTER,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) return false
        val enter = enterAction(a)
        if (enter == EditorInfo.IME_ACTION_SEARCH || enter == EditorInfo.IME_ACTION_GO) return false
        return true
    }

    /** Where the cursor sits: at the start, after a newline or in the middle, and whether
     *  text follows it. */
    private fun fieldPos(): String {
        val ic = currentInputConnection ?: return "unknown"
        // null when the field cannot tell.
        val before = ic.getTextBeforeCursor(1, 0) ?: return "unknown"
        val after = ic.getTextAfterCursor(1, 0) ?: return "unknown"
        val loc = when {
            before.isEmpty() -> "start"
            before.last() == '\n' -> "newline"
            else -> "middle"
        }
        // For example, "newline,right" is a cursor after a newline with text following it.
        return if (after.isNotEmpty()) "$loc,right" else loc
    }

    /** A password field, text or numeric. */
    private fun secretField(): Boolean {
        val a = currentInputEditorInfo ?: return false
        val v = a.inputType and InputType.TYPE_MASK_VARIATION
        return when (a.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> v == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> v == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    /** Drop everything in flight and return to idle, with no error shown. */
    fun cancel() {
        // The phase is logged first, because the steps below clear the state it reads.
        event("cancel", "phase" to when {
            recorder != null -> "recording"
            busy -> "recognizing"
            else -> "retry"
        })
        if (recorder != null) cancelRecording()
        if (busy) {
            session++
            setBusy(false); btnVoice.isEnabled = true
            // The worker may still be reading this file; its result is dropped by the session
            // bump.
            recognizing?.delete(); recognizing = null
        }
        retryFile?.delete(); retryFile = null
        dropTaskWork(); dropTask()
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        setIdle()
        status.text = s(R.string.kb_cancelled)
    }

    private fun showCancel(show: Boolean) {
        btnCancel.visibility = if (show) View.VISIBLE else View.GONE
        btnLang.visibility = if (show) View.GONE else View.VISIBLE
        btnKbd.visibility = if (show) View.GONE else View.VISIBLE
        // Delete and enter follow the keyboard button and hide while cancel is shown.
        btnDel?.visibility = btnKbd.visibility
        btnEnter?.visibility = btnKbd.visibility
    }

}
