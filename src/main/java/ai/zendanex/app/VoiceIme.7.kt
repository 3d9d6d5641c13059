package ai.zendanex.app

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread

// This file holds one section of the VoiceIme input-method class: the undo and
// keep-answer handling, the edit panel, the enter key, clipboard translation and
// the language-button row. Members it uses but that other sections declare:
//   companion var live: VoiceIme?
//   private fun getLang(): String
//   private fun s(i: Int, vararg args: Any): String
//   private fun fieldKey(info: EditorInfo?): String
//   private fun fillShown()
//   private fun multiLine(): Boolean
//   private fun setIdle()
//   private fun stopWriting()
//   private fun langButton(name: String, label: CharSequence, color: String, onLong: (() -> Unit)?, onClick: () -> Unit)
//   private fun showLangRow(show: Boolean)
//   private class Task
class VoiceIme : InputMethodService() {
    private var act: Act? = null
    private lateinit var btnLang: Button
    private lateinit var btnUndo: Button
    private lateinit var langRow: LinearLayout
    private lateinit var editPanel: LinearLayout
    private lateinit var mainRow: View
    private lateinit var panel: KeyPanel
    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private var retryFile: File? = null
    private var busy = false
    private var recorder: MediaRecorder? = null
    private var fieldLang: String? = null
    private var langChosenIn: String? = null
    private var task: Task? = null
    private var undo: Undo? = null
    private var undoHint: Pair<String, String>? = null
    private var selStart = -1
    private var selEnd = -1

    companion object {
        @Volatile
        var audit: ((String) -> Unit)? = null

        /** Whether the live keyboard is recording or waiting on an answer. */
        fun working(): Boolean {
            // live is copied once so both checks read the same instance.
            val ime = live
            return ime != null && (ime.recorder != null || ime.busy)
        }
    }

    /** An answer written at [start] in place of [before]; [select] leaves it selected. */
    private class Undo(
        val start: Int,
        val before: String,
        val after: String,
        val select: Boolean = true,
        val gap: Int = 0,
    )

    /** Put back the text the last answer replaced, if the answer is still where it was written. */
    private fun undoTask() {
        val undo = this.undo ?: return
        /**
         * The undo is used up even when the text can no longer be restored, so a second press does
         * nothing.
         */
        dropUndo()
        val ic = currentInputConnection ?: return
        val sel = selStart to selEnd
        ic.setSelection(undo.start, undo.start + undo.after.length)
        /**
         * Any edit to the written answer (typing, a move, a paste) makes this differ, and the undo
         * is refused rather than overwriting the user's text.
         */
        if (ic.getSelectedText(0)?.toString() != undo.after) {
            if (sel.first >= 0) ic.setSelection(sel.first, sel.second)
            status.text = s(R.string.kb_undo_gone)
            return
        }
        ic.beginBatchEdit()
        /**
         * commitText replaces the selection made above; cursor position 1 leaves the cursor after
         * the restored text.
         */
        ic.commitText(undo.before, 1)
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
        // minOf/maxOf accept a selection made backwards. The selection is collapsed only when it
        // is still exactly the written answer.
        if (undo.select && minOf(selStart, selEnd) == undo.start && maxOf(selStart, selEnd) == end) {
            currentInputConnection?.setSelection(end, end)
        }
    }

    /** Cancel a running edit task that has already heard something, telling the server too. */
    private fun dropTaskWork() {
        // A task that has heard nothing has nothing on the server to cancel.
        val task = this.task?.takeIf { it.heard.isNotEmpty() } ?: return
        task.cancelled = true
        // act is read here so the cancel sends the value current at cancel time, not whatever the
        // field holds when the thread runs.
        val act = this.act
        thread(name = "edit-cancel") {
            SttClient.editCancel(prefs, task.text, task.heard, task.lang, act)
        }
    }

    private fun dropTask() {
        task = null
        stopWriting()
        // The panel may not be built yet when a task is dropped.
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
        panel.stop()
        editPanel.visibility = if (show) View.VISIBLE else View.GONE
        mainRow.visibility = if (show) View.GONE else View.VISIBLE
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
            // Go and Search win even with IME_FLAG_NO_ENTER_ACTION. For example, SEARCH or
            // NO_ENTER_ACTION gives Search.
            action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEARCH -> action
            // Infix `and` binds tighter than `!=`, so this reads (options and flag) != 0.
            options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 -> EditorInfo.IME_ACTION_NONE
            else -> action
        }
    }

    private fun context(action: Int, done: Int) {
        // A missing connection counts as a failed action.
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
        // Both the option string and the package must match, so another app that sets the same
        // string never gets the private command.
        if (info != null
            && info.privateImeOptions == "ai.zendanex.app.text"
            && info.packageName == packageName
        ) {
            showEditPanel(false)
            currentInputConnection?.performPrivateCommand("ai.zendanex.app.TRANSLATE_FIELD", null)
            return
        }

        val ic = currentInputConnection
        // Trimming makes a whitespace-only selection fall back to the clipboard.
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
            else item.htmlText?.takeIf { it.length <= 150_000 }
        // Hand off to the translator activity.
        ShareActivity.translateText(this, text, html)
    }

    private lateinit var ui: Context

    /**
     * Example: scaledDensity 2, density 2 gives 20*2*1.35 = 54 px, under the cap of 64. At
     * scaledDensity 3 it is 81, capped to 64.
     */
    private fun iconPx() = (20 * resources.displayMetrics.scaledDensity * 1.35f)
        .coerceAtMost(32 * resources.displayMetrics.density).toInt()

    private fun closeIcon() = Icons.label(ui, R.drawable.ic_close, "", Color.parseColor("#FFB0B6C3"), iconPx())

    private fun buildLangRow() {
        langRow.removeAllViews()
        val langs = prefs.kbLangs
        // kbLangs must be non-empty here, since first() would throw on an empty list.
        if (prefs.language !in langs) prefs.language = langs.first() // current left the rail
        for (code in langs) {
            val color = if (code == getLang()) "#FFFFD54F" else "#FFFFFFFF"
            langButton("kb.langs.$code", code.uppercase(), color, onLong = { showPicker(code) }) {
                choose(code)
                showLangRow(false)
            }
        }
        // The add button shows only with fewer than three slots and some language still unused.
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
                // Replacing keeps the slot's position in the rail. base is the list as it stood
                // when the picker opened.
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
                // Read back after the write, so the fallback is the first of the stored list.
                if (prefs.language == replace) prefs.language = prefs.kbLangs.first()
                btnLang.text = getLang().uppercase()
                buildLangRow()
            }
        }
        langButton("kb.pick.close", closeIcon(), "#FFB0B6C3") { buildLangRow() }
        status.text = if (replace == null) s(R.string.kb_lang_add) else s(R.string.kb_lang_replace, replace.uppercase())
    }

    /** Make a language the spoken one and remember the field it was chosen in. */
    private fun choose(code: String) {
        prefs.language = code
        // Clearing fieldLang lets the chosen language take over from any per-field one.
        fieldLang = null
        langChosenIn = fieldKey(currentInputEditorInfo)
        btnLang.text = code.uppercase()
    }
}
