package ai.zendanex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

class VoiceIme : InputMethodService() {
    companion object {
        /**
         * Written on the main thread in onCreate and read by working() from any thread, so it is
         * volatile.
         */
        @Volatile
        private var live: VoiceIme? = null

        @Volatile
        var audit: ((String) -> Unit)? = null

        // True while the live keyboard records or waits for an answer.
        fun working(): Boolean {
            // Read once into a local so both checks see the same keyboard, even if live changes
            // between them.
            val ime = live
            return ime != null && (ime.recorder != null || ime.busy)
        }
    }

    private class Undo(val start: Int, val before: String, val after: String, val select: Boolean = true, val gap: Int = 0)

    private lateinit var ui: Context
    private lateinit var uiLang: String
    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private var fill: View? = null
    private var fillRow: LinearLayout? = null
    private var fillViews: List<View> = emptyList()
    private lateinit var btnVoice: Button
    private var voiceLogo: View? = null
    private lateinit var loader: LogoLoader
    private var recorder: MediaRecorder? = null
    private val main = Handler(Looper.getMainLooper())
    private var busy = false
    private var retryFile: File? = null
    private lateinit var btnKbd: Button
    private lateinit var btnLang: Button
    private lateinit var btnCancel: Button
    private lateinit var btnUndo: Button
    private lateinit var btnDel: Button
    private lateinit var btnEnter: Button
    private lateinit var mainRow: View
    private lateinit var langRow: LinearLayout
    private lateinit var editPanel: LinearLayout
    private var undo: Undo? = null
    private lateinit var panel: KeyPanel
    private lateinit var music: MusicFocus
    private var touched = false
    private var taps: Taps.Session? = null
    private val remoteHost = RemoteHost()
    private var remote: Remote? = null
    private var offlineShown = false
    private val keys = KeyHost()

    override fun onCreate() {
        super.onCreate()
        // The language chosen in the app for the keyboard's own texts.
        uiLang = Lang.chosen(this)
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
        // Set last, after prefs and music exist, so working() never sees a half-built keyboard.
        live = this
    }

    private fun auditState(what: String) {
        // auditState can run before onCreateInputView; touching the lateinit views then would
        // throw, so it does nothing.
        if (!::status.isInitialized) return
        when {
            // A running task, its ring started almost a full run ago.
            what == "writing" -> {
                btnVoice.text = ""
                busyLogo(true)
                showCancel(true)
                // Started 179,000 ms into a 180,000 ms run, so the ring shows one second left.
                loader.ring(SystemClock.elapsedRealtime() - 179_000L, 180_000L)
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = s(R.string.kb_task_writing_chars, 2, 59, 3, 0, 8888)
            }
            // A finished task with its Undo key.
            what == "undo" || what == "restyled" -> {
                // Empty texts at offset 0; only the "undo" case selects, "restyled" passes select
                // = false.
                undo = Undo(0, "", "", select = what == "undo")
                showUndo()
                status.setTextColor(Color.parseColor("#FFB0B6C3"))
                status.text = if (what == "restyled") s(R.string.kb_restyled)
                    else s(R.string.kb_task_done,
                        "переведи на немецкий и сделай вежливее")
            }
        }
    }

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
        status = area(v.findViewById(R.id.status), "kb.status")
        fill = area(v.findViewById(R.id.autofill), "kb.autofill")
        fillRow = v.findViewById(R.id.autofill_row)
        // Reapplies suggestions kept from before the view was rebuilt, since the old row is gone.
        showFill(fillViews)
        btnVoice = tap(v.findViewById(R.id.btn_voice), "kb.voice")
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
        panel = KeyPanel(ui, keys, resources.configuration.screenHeightDp, getTv())
        editPanel.addView(panel.view)
        buildLangRow()
        // A quick tap opens the language row, a long press the row of translator shortcuts.
        // Neither opens while recording or busy.
        btnLang.setOnLongClickListener {
            // Returning false leaves the press unconsumed, and the click listener below repeats
            // the same guard.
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
                // langButton appends its button, so the last child is the one just added.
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
            // Hidden on TV and when the editor carries the situation screen's own marker.
            if (!getTv() && currentInputEditorInfo?.privateImeOptions != "ai.zendanex.app.situation")
                openLangItem("kb.open_situation", R.drawable.ic_location_on, R.string.kb_open_situation) {
                    SituationActivity.open(this)
                }
            langButton("kb.open_close", closeIcon(), "#FFB0B6C3") { showLangRow(false) }
            // Close is a narrow key of fixed width.
            (langRow.getChildAt(langRow.childCount - 1).layoutParams as LinearLayout.LayoutParams).apply {
                // 56 dp in pixels, e.g. 112 px at density 2.0; weight 0 leaves the spare width to
                // the weighted keys.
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
            // The flag is cleared here, so only one click is swallowed per handled touch.
            if (touched) touched = false
            else when {
                offlineIdle() -> switchToOther()
                retryFile != null -> retry()
                recorder != null -> { Haptics.stop(this); stopAndSend() }
                // While busy with no recording, the click does nothing.
                !busy -> startRecording()
            }
        }
        btnKbd.setOnClickListener { Haptics.tap(this); showEditPanel(true) }
        btnKbd.setOnLongClickListener {
            Haptics.start(this)
            switchToOther()
            true
        }
        if (getTv()) tvKeys(v)
        return v
    }

    // On TV, backspace and enter join the main row and the remote moves the focus.
    private fun tvKeys(v: View) {
        val density = resources.displayMetrics.density
        v.setPadding(tvKeysDp(density, 48), v.paddingTop, tvKeysDp(density, 48), tvKeysDp(density, 27))
        val del = tvKeysKey(this, "kb.del") { keys.backspace() }
        // Held, backspace repeats.
        del.setTag(R.id.tv_repeat, true)
        Icons.set(del, R.drawable.ic_backspace, s(R.string.k_backspace))
        val enterKey = tvKeysKey(this, "kb.enter") {
            // In the app's own text field, enter translates instead of sending a line break.
            if (ownTextField(currentInputEditorInfo)) {
                translateText()
            } else {
                keepAnswer()
                enter()
            }
        }
        val row = mainRow as LinearLayout
        // Indexes 1 and 2 put backspace and enter just after the row's first key.
        row.addView(del, 1, tvKeysLp(density))
        row.addView(enterKey, 2, tvKeysLp(density))
        btnDel = del
        btnEnter = enterKey
        remote = Remote({ v }, remoteHost)
        // Runs after every layout pass, not once, so it keeps applying as the layout changes.
        v.viewTreeObserver.addOnGlobalLayoutListener { remote?.keep(btnVoice) }
    }
}
