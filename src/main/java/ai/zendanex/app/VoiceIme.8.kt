package ai.zendanex.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject
import java.io.File

class VoiceIme : InputMethodService() {
    private lateinit var prefs: Prefs
    private var recorder: MediaRecorder? = null
    private var busy = false
    @Volatile private var session = 0
    private lateinit var btnVoice: Button
    private var locked = false
    private lateinit var editPanel: LinearLayout
    /** Текущая задача транскрайба. */
    private var task: Task? = null
    /** Дорожка на повторную отправку. */
    private var retryFile: File? = null
    /** Файл записи, который сейчас распознаётся. */
    private var recognizing: File? = null
    private lateinit var langRow: LinearLayout
    private lateinit var mainRow: View
    private lateinit var ui: Context

    /** Кнопка полосы языков в общем стиле. */
    private fun langButton(name: String, label: CharSequence, color: String,
                           onLong: (() -> Unit)? = null, onClick: () -> Unit) {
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
            // Horizontal padding is dropped so short labels fit in narrow buttons; vertical
            // padding stays.
            setPadding(0, paddingTop, 0, paddingBottom)
            tap(name)
            setOnClickListener { Haptics.tap(this@VoiceIme); onClick() }
            if (onLong != null) setOnLongClickListener {
                Haptics.start(this@VoiceIme); onLong(); true
            }
        }
        // Zero width with weight 1 gives every language button an equal share of the row.
        langRow.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = margin; marginEnd = margin
        })
    }

    private fun showLangRow(show: Boolean) {
        langRow.visibility = if (show) View.VISIBLE else View.GONE
        mainRow.visibility = if (show) View.GONE else View.VISIBLE
        if (show) { editPanel.visibility = View.GONE; fillShown(); buildLangRow() }
        else if (recorder == null && !busy && retryFile == null) setIdle()
    }

    private val im get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /** Label клавиатуры «куда вернуться», или null если не выбрана/не доступна. */
    private fun otherImeLabel(): String? {
        val id = prefs.otherImeId
        if (id.isEmpty()) return null
        return im.enabledInputMethodList.firstOrNull { it.getId() == id }
            ?.loadLabel(packageManager)?.toString()
    }

    /** Уйти на «примыкающую» клавиатуру пользователя. */
    private fun switchToOther() {
        val hadTask = task != null
        if (hadTask) {
            // Идущий транскрайб обрывается: его результат больше не ждём.
            if (busy) {
                session++; setBusy(false); btnVoice.isEnabled = true
                recognizing?.delete(); recognizing = null
            }
            retryFile?.delete(); retryFile = null
            dropTaskWork()
        }
        cancelRecording()
        // Reset to idle only when a task was dropped; a bare recording is handled by
        // cancelRecording alone.
        if (hadTask) setIdle()
        prefs.leftAt = System.currentTimeMillis()
        // Метки ухода для авто-возврата.
        if (ReturnService.canReturn()) {
            // Leave marks are written only when ReturnService can bring us back.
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
        // With no chosen keyboard, or one that is no longer enabled, let the user pick instead.
        if (other.isEmpty() || !enabled) {
            im.showInputMethodPicker(); return
        }
        try {
            switchInputMethod(other)
        } catch (e: Exception) {
            im.showInputMethodPicker()
        }
    }

    /**
     * Any failure to read the keyguard state counts as unlocked.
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
        // Never leave while recording, transcribing or holding a file for retry, since the switch
        // would strand that work; an already set lockLeft means we have already left once.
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
            // The switch failed, so clear both marks set above; otherwise auto-return would act on
            // a leave that never happened.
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
        val keyboards = list.filter { info ->
            info.packageName != packageName &&
                (0 until info.subtypeCount).any { info.getSubtypeAt(it).mode == "keyboard" }
        }
        return keyboards.firstOrNull { it.id == prefs.otherImeId }?.id
            ?: keyboards.firstOrNull {
                // Infix "and" binds tighter than "!=", so this reads (flags and FLAG_SYSTEM) != 0.
                it.serviceInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            }?.id
            ?: keyboards.firstOrNull()?.id
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun tvKeysDp(density: Float, v: Int): Int =
        (v * density).toInt()

    companion object {
        @Volatile var audit: ((String) -> Unit)? = null
        @Volatile private var live: VoiceIme? = null

        /** Идёт ли запись или распознавание в живом экземпляре. */
        fun working(): Boolean {
            // Read live once so both checks see the same instance.
            val ime = live
            return ime != null && (ime.recorder != null || ime.busy)
        }
    }

    private class Task(var hold: Boolean) {
        var text = ""
        var start = -1
        /** Сырая транскрипция. */
        @Volatile var heard = ""
        @Volatile var lang = ""
        @Volatile var cancelled = false
    }

    /** Один блок вставки. */
    private class Inserted(val start: Int, val text: String, val said: String, val gap: Int)
    /** Отмена вставки. select — оставить текст выделенным, иначе курсор. */
    private class Undo(val start: Int, val before: String, val after: String, val select: Boolean = true, val gap: Int = 0)
}
