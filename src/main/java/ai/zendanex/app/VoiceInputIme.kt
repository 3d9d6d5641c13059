/*
 * A voice dictation input method: in ordinary text fields it shows a VoiceCard instead of a
 * keyboard, and otherwise it hands input back to another keyboard. onStartInputView decides this
 * for each field. It reuses the card when the same package/field id comes back, or builds a new
 * card with a language chosen from several sources. The card calls back through the Host members:
 * done commits fitted text, cancel writes nothing, and both end in back(). The leaving flag marks
 * that the service itself is switching away, so the restart and hide that follow neither reopen
 * the card nor cancel it. Each lifecycle step is logged through DevMode.
 */
package ai.zendanex.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import java.util.Locale

import org.json.JSONObject

class VoiceInputIme : InputMethodService(), VoiceCard.Host {

    private companion object {
        /**
         * Limits onStartInput logging to the first five starts of each service instance.
         */
        const val INPUT_NOTES = 5
    }

    private lateinit var prefs: Prefs
    /**
     * All views are built on this wrapped context, so the card follows the app's interface
     * language rather than the system's.
     */
    private lateinit var ui: Context
    private var frame: FrameLayout? = null
    private var card: VoiceCard? = null
    /**
     * Created in onWindowShown and cleared in onWindowHidden; Taps.Watch reads it through a
     * lambda, so it always sees the current session.
     */
    private var taps: Taps.Session? = null
    private var fieldKey: String? = null     // одна карточка на поле, не на каждый показ
    private var fieldLang: String = "ru"     // язык текущего поля
    private var leaving = false              // мы сами уходим с панели к прежней клавиатуре

    override val lang: String
        get() = fieldLang

    override val fmt: Boolean
        get() = prefs.formatText

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        ui = Lang.wrap(this)      // контекст с языком интерфейса приложения
    }

    // Колбэк окна оборачиваем, чтобы Taps видел касания панели.
    override fun onCreateInputView(): View {
        // The instance check keeps a recreated input view from stacking wrappers; lambdas are
        // passed because the decor view and session change after this call.
        window?.window?.let { w -> if (w.callback !is Taps.Watch) w.callback = Taps.Watch(w.callback, { w.peekDecorView() }, { taps }) }
        val f = FrameLayout(ui)
        frame = f
        // When the input view is recreated while a card exists, the existing card moves into the
        // new frame.
        card?.let { attach(f, it) }
        return f
    }

    // Вид нельзя ставить второму родителю: сначала снимаем его со старого.
    private fun attach(f: FrameLayout, c: VoiceCard) {
        if (c.view.parent == f) return
        (c.view.parent as? ViewGroup)?.removeView(c.view)
        // The frame holds exactly one card, so leftovers are cleared before adding.
        f.removeAllViews()
        f.addView(c.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // "same" is computed before fieldKey changes, so it reports whether this field matches the
        // card already shown.
        step("start", JSONObject().put("restarting", restarting).put("leaving", leaving)
            .put("same", info != null && "${info.packageName}/${info.fieldId}" == fieldKey))
        // Перезапуск поля после нашего ухода: ничего не показываем.
        if (leaving && restarting) return
        // Any other start is a fresh entry, so later hides count as external again.
        leaving = false
        if (!Tv.on(this) && !secret(info) && !locked() && info != null && info.inputType != InputType.TYPE_NULL) {
            val key = "${info.packageName}/${info.fieldId}"
            // If onCreateInputView has not run yet, a frame is built here and installed with
            // setInputView.
            val f = frame ?: FrameLayout(ui).also { frame = it; setInputView(it) }
            val c = card
            if (c != null && key == fieldKey) { attach(f, c); return }   // снова то же поле: та же карточка
            fieldKey = key
            // Язык клавиатуры, или подсказка поля, или выбранный ранее язык, или настройки.
            fieldLang = keyboardLang()
                ?: info.hintLocales?.takeUnless { it.isEmpty }?.get(0)?.language
                    ?.let { it.takeIf { l -> l in Prefs.LANGUAGES } }
                ?: prefs.voiceLang.ifEmpty { null }
                ?: prefs.language.let { if (it in prefs.kbLangs) it else prefs.kbLangs.first() }
            card?.destroy()                                              // старая карточка больше не нужна
            val newCard = VoiceCard(ui, this, VoiceCard.Names("vin.go", "vin.cancel", "vin.lang", "vin.status", "vin.card", "vin.langs"))
            card = newCard
            attach(f, newCard)
            newCard.start()
            newCard.focus()
            return
        }
        // Пароль, заблокированный экран, телевизор или не текстовое поле: возвращаем прежнюю клавиатуру.
        back()
    }

    // Первые несколько стартов ввода пишем в журнал.
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // The counter is never reset, so later starts go unlogged for the life of the service.
        if (inputNotes >= INPUT_NOTES) return
        inputNotes++
        runCatching { DevMode.event(this, null, "voice_input", JSONObject()
            .put("step", "input").put("restarting", restarting)
            .put("view_shown", isInputViewShown())
            .put("text_field", attribute != null && attribute.inputType != InputType.TYPE_NULL && !secret(attribute))) }
    }

    private var inputNotes = 0

    // Панель показана: начинаем новую сессию касаний и наблюдение за окном.
    override fun onWindowShown() {
        super.onWindowShown()
        step("shown")
        // The previous session is ended first, so each showing gets its own session.
        taps?.end()
        taps = Taps.start(this, "voice_input")
        Audit.watch("voice_input", window?.window)
    }

    // Кнопка назад при открытых выборах языков закрывает только их, а не отдаёт поле системе.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // startTracking is needed for onKeyUp to see isTracking; returning true keeps the system
        // from acting on the down event.
        if (keyCode == KeyEvent.KEYCODE_BACK && isInputViewShown() && card?.langsOpen == true) { event.startTracking(); return true }
        return super.onKeyDown(keyCode, event)
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed only when closeLangs returns true; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking && !event.isCanceled && card?.closeLangs() == true) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        step("hidden", JSONObject().put("leaving", leaving))
        // The touch session ends on every hide, whoever caused it.
        taps?.end(); taps = null
        // Панель скрыли не мы: отменяем карточку и возвращаем клавиатуру.
        if (!leaving) { card?.drop(); back() }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        step("finish_view", JSONObject().put("finishing", finishingInput))
    }

    /**
     * Adds step, view_shown and the current app package to the given data; any failure while
     * logging is swallowed by runCatching.
     */
    private fun step(name: String, data: JSONObject = JSONObject()) =
        runCatching { DevMode.event(this, null, "voice_input", data.put("step", name)
            .put("view_shown", isInputViewShown()).put("app", currentInputEditorInfo?.packageName ?: "")) }

    override fun onDestroy() {
        // The card is destroyed before super.onDestroy tears down the service.
        card?.destroy(); card = null
        super.onDestroy()
    }

    override fun act(lang: String) = Act(field = DevMode.Field(currentInputEditorInfo?.packageName ?: "", "voice_input", multiLine(currentInputEditorInfo), lang))
    /**
     * A service has no activity task, so the activity is started with FLAG_ACTIVITY_NEW_TASK.
     */
    override fun askMic(again: Boolean) { runCatching { startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    override fun langChosen(code: String) { prefs.voiceLang = code }   // следующий заход на этом языке стартует без нового выбора
    override fun keepScreen(on: Boolean) { window?.window?.let { if (on) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }

    override fun done(text: String) {
        currentInputConnection?.let { ic ->
            val info = currentInputEditorInfo
            // Only the action bits of imeOptions are kept for the comparisons below.
            val action = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
            // A multi-line field with IME_ACTION_SEARCH still counts as a sentence, while a
            // multi-line field with no special action does not.
            val sentence = !multiLine(info) || action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_GO
            // Up to 200 characters on each side give the context for fitting the text and choosing
            // the gaps.
            val before = ic.getTextBeforeCursor(200, 0)
            val after = ic.getTextAfterCursor(200, 0)
            val fitted = RecognizeActivity.fitDictation(text, sentence, before, after)
            // gaps returns the text to put before and after the fitted text; cursor position 1
            // leaves the cursor after the committed text.
            val (glue, end) = RecognizeActivity.gaps(fitted, before, after)
            ic.commitText("$glue$fitted$end", 1)
        }
        // The service switches away even when there is no input connection and nothing was
        // written.
        back()
    }

    // Отмена: в поле ничего не пишем.
    override fun cancel() { card?.drop(); back() }

    // Вернуть прежнюю клавиатуру, иначе следующую, иначе показать выбор клавиатур.
    private fun back() {
        step("back")
        leaving = true    // последующие перезапуск и скрытие панели — следствие нашего ухода
        // Clearing fieldKey makes the next entry build a new card.
        card?.destroy(); card = null; fieldKey = null
        // The || short-circuits: the next method is tried only if the previous one returned false
        // or threw, and the picker only if both fail.
        val back = runCatching { switchToPreviousInputMethod() }.getOrDefault(false)
            || runCatching { switchToNextInputMethod(false) }.getOrDefault(false)
        if (!back) runCatching { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
    }

    // Язык последней раскладки клавиатуры, если он из поддерживаемых.
    private fun keyboardLang(): String? = runCatching {
        val s = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).lastInputMethodSubtype
        // runCatching is inline, so this return exits keyboardLang with null when the subtype is
        // missing or not a keyboard.
        if (s?.mode != "keyboard") return null
        // An empty languageTag falls back to the locale string: "en_US" becomes "en-US", which
        // gives language "en".
        val loc = s.languageTag.ifEmpty { s.locale }.replace('_', '-')
        Locale.forLanguageTag(loc).language.takeIf { it in Prefs.LANGUAGES }
    }.getOrNull()

    /**
     * If the keyguard state cannot be read, the screen counts as unlocked.
     */
    private fun locked() = runCatching { (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked }.getOrDefault(false)
    private fun multiLine(info: EditorInfo?) = ((info?.inputType ?: 0) and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
    // Поля паролей голосом не заполняем.
    private fun secret(info: EditorInfo?): Boolean {
        if (info == null) return false
        // Class and variation are masked separately: a text password or a number password gives
        // true, while a phone field gives false.
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        return when (info.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

}
