/*
 * Quick Settings tile that shows whether this app's VoiceIme is the system default input method,
 * and on click switches between it and a remembered typing keyboard. While the tile is visible, a
 * content observer on the default-input-method setting calls show() to keep the tile state
 * current. A click goes through onClick, then toggle, then pick. pick first tries
 * ReturnService.switchTo and, if that fails, opens ImePickActivity through open(). Prefs carries
 * the remembered keyboard id and switch-related fields that are cleared when switching back, and
 * every outcome is logged through event().
 */
package ai.zendanex.app

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject

/**
 * Плитка быстрых настроек: переключает между голосовой клавиатурой и запомненной печатной.
 */
class QsTile : TileService() {

    /**
     * Observer callbacks are delivered on this main-thread handler, so show() always runs on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs by lazy { Prefs(this) }
    /**
     * A getter rather than a stored value, so the system service is looked up on every access.
     */
    private val imm get() = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    private val ours by lazy { ComponentName(this, VoiceIme::class.java) }
    private val icon by lazy { android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_tile) }

    private val imeChanged = object : android.database.ContentObserver(main) {
        override fun onChange(selfChange: Boolean) = show()
    }

    /**
     * prefs.qsTile records whether the tile is currently added.
     */
    override fun onTileAdded() { prefs.qsTile = true }
    override fun onTileRemoved() { prefs.qsTile = false }

    override fun onStartListening() {
        // The flag is set again each time the tile becomes visible, not only when it is added.
        prefs.qsTile = true
        // Плитка берёт состояние из настроек. Без этого она отстаёт, если переключили не она.
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, imeChanged)
        show()
    }

    override fun onStopListening() {
        // Paired with the registration in onStartListening, so the tile is not refreshed while it
        // is hidden.
        contentResolver.unregisterContentObserver(imeChanged)
    }

    override fun onClick() {
        // The direction is chosen from the default at click time: if the default is anything other
        // than ours, the click goes to voice.
        val toVoice = !isOurs(current())
        // На экране блокировки — сначала разблокировка.
        if (isLocked()) unlockAndRun { toggle(toVoice) } else toggle(toVoice)
    }

    private fun current() = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    /**
     * A null or unparseable id yields false.
     */
    private fun isOurs(id: String?) = id != null && ComponentName.unflattenFromString(id) == ours

    /**
     * Переключает на голосовую или обратно на запомненную печатную. Если наша клавиатура
     * не включена, открывает настройки.
     */
    private fun toggle(toVoice: Boolean) {
        val list = imm.enabledInputMethodList
        // A disabled VoiceIme cannot be chosen, so the settings screen opens instead and an empty
        // via means it opened.
        if (list.none { it.component == ours }) {
            // Наша клавиатура не включена — открыть настройки.
            event("settings", if (open(Intent(this, SettingsActivity::class.java))) "" else "failed")
            return
        }
        val cur = current()
        if (toVoice) {
            // Already on voice: the tile is only refreshed.
            if (isOurs(cur)) { show(); return }
            // Текущую печатную запоминаем, только если запомненной ещё нет и у неё есть раскладка.
            val other = list.firstOrNull { it.id == cur && it.packageName != packageName }
            // For example, if nothing is stored and the current keyboard has a subtype with mode
            // "keyboard", its id is stored. A stored id is never overwritten here.
            if (prefs.otherImeId.isEmpty() && other != null &&
                (0 until other.subtypeCount).any { other.getSubtypeAt(it).mode == "keyboard" }) {
                prefs.otherImeId = other.id
            }
            pick(ours.flattenToShortString(), "voice")
        } else {
            // Во время распознавания не переключаем.
            if (VoiceIme.working()) {
                busy()
                event("other", "busy")
                return
            }
            // These fields are cleared before the isOurs check, so they are reset even when the
            // default is already another keyboard.
            prefs.leftAt = 0
            prefs.otherImeApp = null
            prefs.offlineLeft = 0
            prefs.lockLeft = false
            if (!isOurs(cur)) { show(); return }
            val id = prefs.otherImeId
            // An empty or no-longer-enabled stored id gives ok false, so pick receives null and
            // falls back to the picker.
            val ok = list.any { it.id == id && it.packageName != packageName }
            pick(id.takeIf { ok }, "other")
        }
    }

    /**
     * Переключает через сервис возврата, а если не вышло — открывает выбор клавиатуры.
     */
    private fun pick(id: String?, to: String) {
        // On success the tile is refreshed and the event is logged with via "service".
        if (id != null && ReturnService.switchTo(id)) { show(); event(to, "service"); return }
        event(to, if (open(Intent(this, ImePickActivity::class.java))) "picker" else "failed")
    }

    /**
     * Запускает активити со сворачиванием шторки; неудачу молча проглатывает.
     */
    private fun open(intent: Intent): Boolean {
        // Needed because the activity is started from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from starting the activity turns into false.
        return runCatching {
            // From API 34 the PendingIntent overload is used, and on earlier versions the Intent
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else {
                @Suppress("DEPRECATION") startActivityAndCollapse(intent)
            }
        }.isSuccess
    }

    /** Сообщает, что клавиатура занята распознаванием. */
    private fun busy() {
        val ctx = ai.zendanex.app.Lang.wrap(this)
        val dlg = AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            .setMessage(ctx.getString(R.string.qs_busy))
            .setPositiveButton(ctx.getString(R.string.news_ok), null).create()
        // The text sizes are applied in the show listener because the message view and button only
        // exist once the dialog is shown.
        dlg.setOnShowListener {
            dlg.findViewById<android.widget.TextView>(android.R.id.message)?.textSize = 19f
            dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.textSize = 17f
        }
        // Если окно не открыть, текст хоть покажется.
        if (runCatching { showDialog(dlg) }.isFailure)
            android.widget.Toast.makeText(ctx, R.string.qs_busy, android.widget.Toast.LENGTH_LONG).show()
    }

    private fun show() {
        // Without a bound tile there is nothing to update.
        val tile = qsTile ?: return
        tile.setIcon(icon)
        // The tile is active only while VoiceIme is the default.
        tile.state = if (isOurs(current())) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    /**
     * Logged under "qs_tile" with a JSON object of the target and the route taken.
     */
    private fun event(to: String, via: String = "") =
        DevMode.event(this, null, "qs_tile", JSONObject().put("to", to).put("via", via))
}
