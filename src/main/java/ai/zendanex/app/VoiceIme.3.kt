package ai.zendanex.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONObject

class VoiceIme : InputMethodService() {

    companion object {
        @Volatile var audit: ((String) -> Unit)? = null
        @Volatile private var live: VoiceIme? = null

        // идёт ли сейчас запись или распознавание
        fun working(): Boolean {
            // Read once so both checks look at the same instance.
            val ime = live
            return ime != null && (ime.recorder != null || ime.busy)
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private var uiLang: String? = null
    private lateinit var ui: Context
    private lateinit var btnVoice: Button
    private lateinit var btnLang: Button
    private var btnEnter: Button? = null
    private lateinit var status: TextView
    private lateinit var voiceLogo: View
    private lateinit var loader: LogoLoader
    private lateinit var panel: KeyPanel
    private var remote: Remote? = null
    private lateinit var editPanel: LinearLayout
    private lateinit var mainRow: View
    private var flipped = false
    private var recorder: MediaRecorder? = null
    private var busy = false
    private var task: Task? = null
    private lateinit var ticker: Runnable
    private lateinit var writeTicker: Runnable
    private lateinit var keys: KeyPanel.Listener
    private var locked = false
    private var writeFrom = 0L
    private var writeMax = 0L
    private var retryFile: File? = null
    private lateinit var stayed: Runnable
    private var inputShown = false
    private var digitsDeclined = false
    private var langChosenIn: String? = null // поле, где язык выбирали
    private var fieldLang: String? = null    // язык, который просит поле
    private lateinit var langRow: LinearLayout
    private var update: Update.Info? = null
    private var undo: Undo? = null
    private var taps: Taps.Session? = null
    private var selStart = -1           // выделение на старте поля
    private var selEnd = -1

    // последняя вставка: где начата, что было до и что стало после
    private class Undo(
        val start: Int, val before: String, val after: String,
        val select: Boolean = true,
        val gap: Int = 0,
    )

    private fun ownTextField(info: EditorInfo?): Boolean =
        info?.privateImeOptions == "ai.zendanex.app.text" && info.packageName == packageName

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
        // Outside the app's own field, an Enter with no action would do nothing, so focus stays
        // where it is.
        if (!ownTextField(info) && (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED)) return
        remote?.place(b)
        status.text = s(R.string.tv_inserted, s(tvEnterLook(info).second))
    }

    private var micPeak = 0       // пиковая амплитуда записи; для проверки «микрофон молчит»

    private fun micSilent(): Boolean {
        val a = try { recorder?.maxAmplitude ?: 0 } catch (e: Throwable) { 0 }
        // The peak is kept across calls, so one non-zero reading is enough for the mic to stop
        // counting as silent. A read that throws counts as 0.
        micPeak = maxOf(micPeak, a)
        return micPeak == 0
    }

    // что сделает «назад» в текущем состоянии; null — отдать системе
    private fun backStep(): (() -> Unit)? = when {
        // Back unwinds in this order: cancel recording or recognition, then close the language
        // row, then close the edit panel.
        recorder != null || busy -> ::cancel
        langRow.visibility == View.VISIBLE -> ({ showLangRow(false) })
        editPanel.visibility == View.VISIBLE -> ({ keys.close() })
        else -> null
    }

    override fun onEvaluateFullscreenMode() = if (tv) false else super.onEvaluateFullscreenMode()

    override fun onEvaluateInputViewShown() = if (tv) true else super.onEvaluateInputViewShown()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val r = remote ?: return super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_BACK && isInputViewShown() && backStep() != null) {
            // Back is consumed on down only when backStep() has something to do. Tracking makes
            // onKeyUp see it, and the step runs on up unless the key was canceled.
            event.startTracking()   // дождаться up, а уж тогда съесть
            return true
        }
        return r.down(keyCode, event, isInputViewShown()) || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val r = remote ?: return super.onKeyUp(keyCode, event)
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
        locked = keyguardLocked()
        // When locked and leaveLocked() returns true, the rest of setup is skipped.
        if (locked && leaveLocked()) return
        if (!locked && prefs.lockLeft) prefs.lockLeft = false
        if (prefs.offlineLeft != 0L) prefs.offlineLeft = 0L
        inputShown = true
        // The input view is rebuilt only when the interface language changed.
        if (Lang.chosen(this) != uiLang) {                            // язык интерфейса сменился
            uiLang = Lang.chosen(this); ui = Lang.wrap(this)
            setInputView(onCreateInputView())
        }
        // If the language was picked by hand in this same field (package/fieldId), the field's
        // hint is ignored so the manual choice sticks.
        fieldLang = if (langChosenIn == fieldKey(info)) null else fieldLanguage(info)
        selStart = info?.initialSelStart ?: -1
        selEnd = info?.initialSelEnd ?: -1
        if (!restarting) dropUndo()
        // откат держится, только пока курсор стоит сразу за вставкой
        val u = undo
        // Only an unselected insert is checked here. The cursor must sit exactly past the inserted
        // text plus the gap. With start 10, after "hello" and gap 1, the cursor must be at 16, or
        // the undo is dropped.
        if (u != null && !u.select && info?.initialSelStart != u.start + u.after.length + u.gap)
            dropUndo()
        btnLang.text = lang.uppercase()
        SttClient.warmup(prefs)
        Update.check(this) { update = it }
        panel.enterAction(enterAction(info)); tvEnter(info)
        if (!restarting) remote?.place(btnVoice)
        // A restart with the edit panel open leaves the panel exactly as it was.
        if (restarting && editPanel.visibility == View.VISIBLE) return

        // The "declined digits" flag lasts for the field; a restart keeps it.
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

    private fun fieldKey(info: EditorInfo?) =
        info?.let { "${it.packageName}/${it.fieldId}" }

    // язык из подсказок поля, если он среди поддерживаемых
    private fun fieldLanguage(info: EditorInfo?) =
        info?.hintLocales?.takeIf { !it.isEmpty }?.get(0)?.language?.takeIf { it in Prefs.LANGUAGES }

    private fun numeric(info: EditorInfo?): Boolean =
        when ((info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_DATETIME -> true
            else -> false
        }

    private fun restoreState() {
        if (recorder != null) showRecording()
        else if (busy) {
            showBusy(); val t = writeFrom
            // A non-zero writeFrom means writing is in progress. The ticker is removed before
            // running it so only one copy loops.
            if (t != 0L) { loader.ring(t, writeMax); main.removeCallbacks(writeTicker); writeTicker.run() }
        }
        else if (retryFile != null) showRetry(s(R.string.kb_retry_hint))
        else setIdle()
    }

    private fun showRecording() {
        busyLogo(false); btnVoice.isEnabled = true; btnVoice.setBackgroundColor(Color.parseColor("#FFC62828"))
        sendIcon(); showCancel(true)
        // Remove first so a repeated call does not leave two tickers posted.
        main.removeCallbacks(ticker); main.post(ticker)
    }

    private fun sendIcon() {
        // The format badge shows when formatText and flipped differ. For example, true and true
        // gives no badge. There is never a badge while a task is set.
        val fmt = task == null && (prefs.formatText != flipped)
        Icons.set(btnVoice, R.drawable.ic_send, s(R.string.kb_send),
            af = if (fmt) R.drawable.ic_format_paragraph else 0)
        btnVoice.contentDescription = if (fmt) s(R.string.kb_send_fmt) else null
    }

    private fun showBusy() {
        btnVoice.isEnabled = false; btnVoice.setTag(R.id.fit_text, null); btnVoice.text = ""; busyLogo(true)
        showCancel(true)
        status.text = s(R.string.kb_recognizing)
    }

    private fun busyLogo(on: Boolean) {
        voiceLogo.visibility = if (on) View.VISIBLE else View.GONE
        btnVoice.contentDescription = if (on) s(R.string.kb_recognizing) else null
    }

    private fun showRetry(hint: String) {
        busyLogo(false); btnVoice.isEnabled = true; btnVoice.setBackgroundColor(Color.parseColor("#FFB26A00"))
        Icons.set(btnVoice, R.drawable.ic_refresh, s(R.string.kb_retry))
        showCancel(true)
        status.text = hint
        status.setTextColor(Color.parseColor("#FFFFD54F"))
    }

    override fun onWindowShown() {
        super.onWindowShown()
        // A session still open from the last showing is ended before a new one starts.
        taps?.end()
        taps = Taps.start(this, "keyboard")
        Audit.watch("keyboard", window?.window)
        Link.watch(this, linkChanged)
    }

    private lateinit var linkChanged: () -> Unit

    override fun onWindowHidden() {
        super.onWindowHidden()
        // полная высота клавиатуры в dp
        val h = if (::mainRow.isInitialized) (mainRow.rootView.height / resources.displayMetrics.density).toInt() else 0
        taps?.end(JSONObject().put("kb_dp", h).apply { if (tv) put("remote", true) })
        taps = null
        remote?.reset()
        Link.unwatch(linkChanged)
        main.removeCallbacks(stayed)
        // Only one delayed stayed check is pending at a time; it fires 2000 ms after hiding.
        main.postDelayed(stayed, 2000)
    }

    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? =
        if (!tv && onEvaluateInputViewShown()) Autofill.request(this, uiExtras) else null

    private var fillGen = 0   // номер последнего ответа с подсказками; старые ответы отбрасываются

    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean {
        // Each response gets a new number. An inflate callback that finishes after a newer
        // response is ignored.
        val gen = ++fillGen
        Autofill.inflate(this, response) { views ->
            // пока плашки собирались, пришёл более свежий ответ
            if (gen != fillGen) return@inflate
            val v = views.firstOrNull() as? ViewGroup ?: return@inflate
            // mutate() keeps the transition from changing the drawable state shared with other
            // views.
            val b = (v.getChildAt(1) as? TextView)?.background?.mutate() ?: return@inflate
            val t = b as? TransitionDrawable ?: return@inflate
            var p = 1f
            main.post(object : Runnable {
                override fun run() {
                    // The post runs later, so a newer suggestions response may have arrived in the
                    // meantime; check the generation again.
                    if (gen != fillGen) return
                    t.reverseTransition(750)
                    t.startTransition(750)
                    // p starts at 1, so the decrement reaches 0 and the flash runs once without
                    // rescheduling.
                    if (--p > 0f) main.postDelayed(this, 5000)
                }
            })
        }
        return true
    }

}
