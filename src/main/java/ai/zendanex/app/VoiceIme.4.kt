package ai.zendanex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONObject

// Members used below but declared elsewhere in this class:
//
// private fun getLang(): String
// private fun setRecorder(v: MediaRecorder?)
// private fun getTv(): Boolean
// private fun sendAfterTail()
// private fun s(i: Int, vararg args: Any?): String
// private fun micSilent(): Boolean
// private fun showRecording()
// private fun sendIcon()
// private fun retry()
// private fun recognize(f: File, work: () -> String)
// private fun messageField(): Boolean
// private fun fieldPos(): String
// private fun multiLine(): Boolean
// fun cancel()
// private fun setIdle()
// private fun showError(msg: String)
// private fun taskSelection(tk: Task)
// private fun taskWork(tk: Task, heard: String, want: String, a: Act?, mine: Int): String
// private fun keepAnswer()
// private fun dropTaskWork()
// private fun dropTask()
// private fun dropUndo()
// private fun switchToOther()
// private fun openSettings()
// private class Task
class VoiceIme : InputMethodService() {

    companion object {
        @Volatile var audit: ((String) -> Unit)? = null
        @Volatile private var live: VoiceIme? = null

        fun working(): Boolean {
            val ime = live
            // True while a take is recording or its recognition is still running; reads live once
            // so a concurrent onDestroy clearing it cannot race between the null check and the
            // field reads.
            return ime != null && (ime.recorder != null || ime.busy)
        }
    }

    /**
     * Bumped in onDestroy, so a value captured earlier (stopAndSend captures it as mine) no longer
     * equals it afterwards.
     */
    @Volatile private var session = 0

    private lateinit var prefs: Prefs
    private lateinit var music: MusicFocus
    private var recorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var act: Act? = null
    private var dictation: Dictation<String>? = null
    private var retryFile: File? = null                 // failed-send audio awaiting one-tap retry
    private var recognizing: File? = null
    private var recZero = false
    private var holding = false
    private var inputShown = false
    private var task: Task? = null
    private var offlineShown = false
    private var flipped = false
    private var sitJustSet: String? = null
    private var offlineAt = 0L
    private var panelClosedAt = 0L
    private var pressAt = 0L        // when the current press landed
    private var startedByPress = false  // that press was the one that began the recording
    private var touched = false
    private var fieldLang: String? = null
    private lateinit var panel: KeyPanel
    private lateinit var editPanel: LinearLayout
    private lateinit var fill: View

    private var update: Update.Info? = null
    private var fillViews: List<View> = emptyList()
    private var fillGen = 0

    private lateinit var fillRow: LinearLayout
    private lateinit var ui: Context   // themed context; builds our views/dialogs

    private val main = Handler(Looper.getMainLooper())

    // ── Voice button state ──────────────────────────────
    private lateinit var btnVoice: Button
    private lateinit var status: TextView
    private var recordMs = 0L
    private var startedAt = 0L
    private var micPeak = 0
    private var busy = false

    // Set up in init.
    private val linkChanged: () -> Unit
    private val ticker: Runnable
    private val chunker: Runnable
    private val tailSend: Runnable
    private val holdToTalk: Runnable
    private val holdFmt: Runnable
    private val lateDown: Runnable

    private val collapseFill = Runnable {
        fill.visibility = android.view.View.GONE
        fillRow.removeAllViews()
    }

    private fun showFill(views: List<View>) {
        fillViews = views
        // Views are kept even before the strip exists, so fillShown can use them later.
        if (!::fillRow.isInitialized) return
        // A pending collapse would otherwise wipe views added below.
        main.removeCallbacks(collapseFill)
        if (views.isEmpty()) {
            if (fill.visibility == View.GONE) {
                fillRow.removeAllViews()
                return
            }
            // Fade out first, collapse a moment later.
            fill.visibility = View.INVISIBLE
            // collapseFill runs 600 ms later unless another showFill removes it first.
            main.postDelayed(collapseFill, 600L)
            return
        }
        fillRow.removeAllViews()
        val density = resources.displayMetrics.density
        for (v in views) {
            (v.parent as? ViewGroup)?.removeView(v)
            val width = v.layoutParams?.width?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            // Positive fixed widths are kept, anything else wraps; at density 2.0 each item is 96
            // px high with a 12 px end margin.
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
        // 0 means the height is undefined, so it never counts as short.
        val short = heightDp in 1 until 500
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
        if (::panel.isInitialized) panel.stop()
        // On TV, leaving the input view cancels an active take or recognition.
        if (getTv() && (recorder != null || busy)) cancel()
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
        audit = null
        if (live === this) live = null
        Link.unwatch(linkChanged)
        RecordingService.onStop = null
        session++
        dropTaskWork()
        // Pending ticker, chunker and hold callbacks must not run after destroy.
        main.removeCallbacksAndMessages(null)
        cancelRecording()
        recognizing?.delete()
        retryFile?.delete()
        super.onDestroy()
    }

    // Every action is consumed. A press within half a second of the panel closing
    // is held back and replayed by lateDown.
    private fun onVoiceTouch(b: View, e: MotionEvent): Boolean {
        if (offlineIdle()) return offlineTouch(b, e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Remaining part of the 500 ms window after the panel closed; closed 200 ms ago
                // gives 300, and the press is replayed by lateDown after that delay.
                val reclaiming = 500 - (android.os.SystemClock.uptimeMillis() - panelClosedAt)
                if (reclaiming > 0L) {
                    swallow = true; swallowedButton = b; main.postDelayed(lateDown, reclaiming)
                    return true
                }
                swallow = false
                pressDown(b)
            }
            // A release inside the window cancels the replay, so a quick tap right after the panel
            // closed does nothing at all.
            MotionEvent.ACTION_UP -> if (swallow) { swallow = false; main.removeCallbacks(lateDown) } else voiceUp(b)
            MotionEvent.ACTION_CANCEL -> { swallow = false; main.removeCallbacks(lateDown); voiceCancel(b) }
        }
        return true
    }

    private var swallow = false
    private var swallowedButton: View? = null

    private fun offlineTouch(b: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Ignore a touch landing right after the panel closed or the offline state appeared.
                val n = android.os.SystemClock.uptimeMillis()
                // Either window alone is enough to swallow; a swallowed press shows no pressed
                // state and its release does not switch.
                swallow = n - panelClosedAt < 500L || n - offlineAt < 500L
                b.isPressed = !swallow
            }
            MotionEvent.ACTION_UP -> {
                b.isPressed = false
                if (!swallow) { Haptics.tap(this); switchToOther() }
                swallow = false
                touched = true
                b.performClick()
            }
            MotionEvent.ACTION_CANCEL -> { b.isPressed = false; swallow = false }
        }
        return true
    }

    /**
     * Offline handling applies only when nothing is recording, recognizing or waiting for retry.
     */
    private fun offlineIdle() =
        offlineShown && recorder == null && !busy && retryFile == null

    private fun voiceUp(b: View) {
        b.isPressed = false
        main.removeCallbacks(holdToTalk)
        main.removeCallbacks(holdFmt)
        // Snapshot before clearing, since every branch below must leave holding false.
        val devices = holding; holding = false
        when {
            // The press that began the take sends on release only once holding is set and the
            // recorder still runs; a plain tap leaves it recording.
            startedByPress -> {
                if (devices && recorder != null) { Haptics.stop(this); sendAfterTail() }
                Unit
            }
            // A pending retry takes precedence over stopping a recorder.
            retryFile != null -> { Haptics.tap(this); retry() }
            recorder != null -> { Haptics.stop(this); stopAndSend() }
            else -> Unit
        }
        touched = true
        b.performClick()
    }

    private fun voiceCancel(b: View) {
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
        // A press never starts a second take while one records, recognizes or awaits retry.
        if (recorder != null || busy || retryFile != null) {
            // Holding during a recording flips its format.
            if (recorder != null && b.isEnabled && task == null) main.postDelayed(holdFmt, 1000L)
            return
        }
        startRecording()
        // startRecording can return without a recorder (no permission, mic failure), so
        // hold-to-talk is armed only when it really started.
        startedByPress = recorder != null
        if (startedByPress) main.postDelayed(holdToTalk, 1000L)
    }

    // ── Recording ───────────────────────────────────────

    private fun startRecording() {
        if (busy) return // previous recognition still in flight — one at a time
        if (task == null) keepAnswer() else dropUndo()
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            status.text = s(R.string.kb_need_mic); openSettings(); return
        }
        sitJustSet = null
        music.take(prefs.music)
        val target = field()
        val act = Act(target = target)
        this.act = act
        val micLang = getLang()
        recLang = micLang
        // Fixed cache path, deleted first so a previous take's bytes cannot end up in this one.
        val out = File(cacheDir, "rec.aac").apply { delete() }
        val micAt = android.os.SystemClock.elapsedRealtime()
        val rec = try {
            // The stop callback is posted so stopAndSend always runs on the main thread.
            Mic.start(this, out, true, 300000) {
                main.post { stopAndSend() }
            }
        } catch (e: Exception) {
            // Undo the music.take above, since no recording follows.
            music.release()
            if (getTv()) {
                event("mic",
                    "tries" to Mic.report,
                    "ms" to android.os.SystemClock.elapsedRealtime() - micAt)
                MicProbe.run(this, act)
            }
            val msg = if (getTv()) R.string.tv_mic_none else R.string.mic_unavailable
            showError(s(msg, e.message ?: ""))
            return
        }
        if (getTv()) event("mic",
            "tries" to Mic.report,
            "ms" to android.os.SystemClock.elapsedRealtime() - micAt)
        setRecorder(rec); flipped = false; Link.hurry(true)
        audioFile = out
        startedAt = System.currentTimeMillis(); micPeak = 0
        RecordingService.start(this)
        // A task run takes no situation from the field.
        val t = task
        // Empty situation also means no field position is sent below.
        val situation = if (t == null) prefs.situationNow() else ""
        val pos = if (situation.isNotEmpty() && messageField()) fieldPos() else ""
        val plain = t != null
        val start = { SttClient.dictationStart(prefs, act, micLang, situation, pos, plain) }
        // recFormat is read when finish runs, after stopAndSend has set it for this take, not at
        // start.
        val finish: (String, Int, ByteArray) -> String = { id, total, tail ->
            SttClient.dictationFinish(prefs, id, total, tail, act, recFormat)
        }
        dictation = Dictation(prefs, out, start, finish, fallback = {
            SttClient.transcribe(prefs, out, ".aac", act, micLang, recFormat, situation, pos, plain)
        }, act = act).also { it.start() }
        // First chunk upload two seconds into the take.
        main.postDelayed(chunker, 2000)
        Haptics.start(this); showRecording()
    }

    /**
     * Volatile because the dictation finish lambda may read it off the main thread.
     */
    @Volatile private var recFormat = false
    private var recLang: String? = null

    /**
     * False when nothing was recording or stop() threw; the recorder is released either way.
     */
    private fun stopRecorder(): Boolean {
        val r = recorder ?: return false
        // Cleared before stop() so working() and the press handlers already see no recorder if
        // stop() throws.
        setRecorder(null); Link.hurry(false)
        holding = false
        music.release()
        RecordingService.stop(this)
        main.removeCallbacks(ticker)
        main.removeCallbacks(chunker)
        main.removeCallbacks(holdToTalk)
        main.removeCallbacks(holdFmt)
        main.removeCallbacks(tailSend)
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
            r.release()
        }
        btnVoice.setBackgroundResource(R.drawable.btn_bg)
        return ok
    }

    // Throwaway — drop the take.
    private fun cancelRecording() {
        if (recorder != null) {
            // Duration and silence are sampled before stopRecorder tears the recorder down.
            val dur = System.currentTimeMillis() - startedAt; val silent = getTv() && dur > 1500 && micSilent()
            stopRecorder(); setIdle()
            if (silent) {
                Mic.silent()
                event("mic_silent", "record_ms" to dur, "cancelled" to true)
                MicProbe.run(this, act)
            }
        }
        dictation?.cancel(); dictation = null
        audioFile?.delete()
        dropTask()
    }

    // The class of what is being typed, not the text.
    private fun field(): DevMode.Field? {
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
        DevMode.event(this, act,
            name, JSONObject().apply { for ((k, v) in fields) put(k, v) })
    }

    private fun stopAndSend() {
        val t = task
        // Holding flips the format setting for this take; tasks never format.
        recFormat = if (t == null) prefs.formatText != flipped else false
        recordMs = System.currentTimeMillis() - startedAt
        // A take of 1.5 s or less never counts as silent.
        val zero = recordMs > 1500 && micSilent()
        val silent = getTv() && zero
        // On TV a silent take is dropped below; elsewhere it is still sent and only flagged.
        recZero = zero && !getTv()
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
        val file = audioFile ?: return
        val dict = dictation ?: return
        // Cleared before recognition so a later cancelRecording cannot cancel this finish.
        dictation = null
        if (t != null) taskSelection(t)
        val a = act
        // Language captured when the take started, so a switch during recording does not apply.
        val want = recLang ?: getLang()
        val mine = session
        recognize(file) {
            val heard = dict.finish()
            if (t != null) taskWork(t, heard, want, a, mine) else heard
        }
    }
}
