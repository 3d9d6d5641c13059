/*
 * Builds a scrollable settings screen of tappable rows and keeps their text matched to system
 * state and preferences. onCreate creates each row once with row(), which appends it to the list
 * and, on tap, gives haptic feedback, runs the row's action and calls render(). render() then
 * rewrites the rows' title, state and note through show(). Dialogs from ask() and choose()
 * re-render after their chosen action, as do onResume and permission results. The server ping and
 * the update check run on threads and post their results back to the UI thread before rendering.
 */
package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread

/** Asks to exempt the app from battery optimization, or opens the app
 *  settings if it already is exempt or the request can't be shown. */
fun battery(a: Activity) {
    // One package URI serves both the exemption request and the app details screen.
    val uri = Uri.parse("package:${a.packageName}")
    val hint = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
    val app = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
    // An app that is already exempt goes straight to app details; if starting the chosen screen
    // throws, app details is tried once more and a second failure is swallowed.
    if (runCatching { a.startActivity(if (batteryFree(a)) app else hint) }.isFailure)
        runCatching { a.startActivity(app) }
}

/** Battery optimization applies to phones/tablets, but not to TV. */
fun batteryUseful(ctx: Context) =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Tv.on(ctx)

/** Whether the app is exempt from battery optimization; false if that can't be told. */
fun batteryFree(ctx: Context) =
    runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)

/** The app's settings; the keyboard and the tile open it when the keyboard or the microphone is not ready. */
class SettingsActivity : Activity() {
    // Created in onCreate before any row; click handlers and render() read and write it.
    private lateinit var prefs: Prefs
    // Rows appear in the order onCreate appends them.
    private lateinit var list: LinearLayout
    private lateinit var title: TextView
    private lateinit var enabled: TextView
    private lateinit var current: TextView
    private lateinit var mic: TextView
    private lateinit var other: TextView
    private lateinit var ret: TextView
    private lateinit var service: TextView
    private lateinit var qs: TextView
    private lateinit var power: TextView
    private lateinit var format: TextView
    private lateinit var music: TextView
    private lateinit var vibrate: TextView
    private lateinit var words: TextView
    private lateinit var ui: TextView
    private lateinit var server: TextView
    private lateinit var update: TextView
    private lateinit var help: TextView
    // The header is at index 0 and the four tester rows at 1 to 4; render() reads them by
    // position, so this order must match.
    private lateinit var testers: List<TextView>
    // The server row's own check: null before one, "" while it runs, "-" without an answer, else the seconds it took.
    private var answered: String? = null
    // Stops a second update thread from starting while one runs; render() shows the checking state
    // from it.
    private var updating = false
    // Set once a check finishes, so the note reads no update found instead of the idle text.
    private var updateChecked = false

    // Every resource lookup in this activity goes through the context that Lang.wrap returns.
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), dp(16))
            addView(area(TextView(context).apply { title = this; textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "settings.title"))
        }
        // A failure to open the input method settings is ignored.
        enabled = row("enabled") { runCatching { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) } }
        current = row("current") { startActivity(Intent(this, ImePickActivity::class.java)) }
        // Request code 1 is never checked; whatever the outcome, the result only triggers a
        // re-render.
        mic = row("mic") { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }
        other = row("other") {
            val kbs = keyboards()
            // The dialog and the pick use the same kbs snapshot, so index i names the keyboard
            // that was shown at position i.
            choose("other", R.string.t_other, kbs.map { it.loadLabel(packageManager) }) { prefs.otherImeId = kbs[it].id }
        }
        // Names are mapped in RETURNS order, so the picked index i is RETURNS[i].
        ret = row("return") { choose("return", R.string.n_return_mode, RETURNS.map { getString(it.second) }) { prefs.returnMode = RETURNS[it].first } }
        service = row("return_service") {
            // Android 13 keeps accessibility services of apps installed from a file off until allowed in the app info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !DevMode.returnServiceOn(this))
                // The positive button opens this app's details; the negative button still opens
                // accessibility settings through ::a11y.
                ask("return_blocked", R.string.return_blocked_title, R.string.return_blocked, R.string.return_blocked_open, R.string.ret_hint_open, ::a11y) {
                    open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }
            else a11y()
        }
        qs = row("qs") {
            // qsTile is set only from this request's callback, which re-renders whatever the
            // result; below Android 13 a toast asks the user to add the tile by hand.
            if (prefs.qsTile) Toast.makeText(this, R.string.qs_have, Toast.LENGTH_LONG).show()
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(this, QsTile::class.java), getString(R.string.ime_name), Icon.createWithResource(this, R.drawable.ic_tile), mainExecutor
            ) { if (it == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED || it == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) prefs.qsTile = true; render() }
            else Toast.makeText(this, R.string.qs_manual, Toast.LENGTH_LONG).show()
        }
        power = row("battery") { battery(this) }
        format = row("format") { prefs.formatText = !prefs.formatText }
        // Cycles duck, pause, keep; an unknown stored value gives indexOf -1, and (-1 + 1) % 3 = 0
        // picks duck.
        music = row("music") { prefs.music = MUSIC[(MUSIC.indexOf(prefs.music) + 1) % MUSIC.size] }
        vibrate = row("vibrate") { prefs.vibrate = !prefs.vibrate }
        words = row("words") { startActivity(Intent(this, WordsActivity::class.java)) }
        ui = row("ui_lang") {
            choose("ui_lang", R.string.t_ui_lang, listOf(getString(R.string.ui_system)) + Lang.UI.values) {
                // Index 0 is the system entry, stored as an empty choice; index k maps to the (k -
                // 1)th UI key, because values are listed in the same order as keys; recreate()
                // rebuilds the screen in the new language.
                Lang.choose(this, if (it == 0) "" else Lang.UI.keys.elementAt(it - 1)); recreate()
            }
        }
        server = row("server") { check() }
        update = row("update") {
            if (Update.pending(this) != null) Update.open(this)
            else if (!updating) {
                updating = true
                thread(name = "update") { Update.fresh(applicationContext); runOnUiThread { updating = false; updateChecked = true; render() } }
            }
        }
        // The export row is filled in once here; render() never touches it.
        row("export") { export() }.let { show(it, R.string.t_export, null, R.string.n_export) }
        help = row("help_dev") {
            // Turning off asks first and re-renders from DevMode's callback; turning on calls
            // DevMode.turnOn and then, only the first time, asks about tap reports.
            if (prefs.helpDev) ask("help_dev_off", 0, R.string.help_dev_off_ask, R.string.help_dev_off, R.string.no) { DevMode.turnOff(this) { render() } }
            else ask("help_dev", R.string.help_dev_sure, R.string.help_dev_about, R.string.help_dev_enable, R.string.no) {
                DevMode.turnOn(this)
                // Tap reports are a consent of their own, asked once.
                if (!prefs.tapsAsked) ask("taps", R.string.taps_ask_title, R.string.taps_ask, R.string.taps_allow, R.string.taps_deny,
                    { prefs.tapsConsent = false; prefs.tapsAsked = true }) { prefs.tapsConsent = true; prefs.tapsAsked = true }
            }
        }
        // The header has no click action; it hides and shows with the tester rows.
        val head = area(TextView(this), "settings.testers").apply { textSize = 20f; setTextColor(Color.WHITE); setPadding(dp(16), dp(20), dp(16), 0); list.addView(this) }
        show(head, R.string.t_testers, null, R.string.n_testers)
        testers = listOf(head,
            row("kbps") { prefs.ttsKbps = Prefs.TTS_KBPS_ALL.let { it[(it.indexOf(prefs.ttsKbps) + 1) % it.size] } },
            row("adaptive") { prefs.ttsAdaptive = !prefs.ttsAdaptive },
            row("guards") { prefs.refineGuards = !prefs.refineGuards },
            row("prompter") { prefs.trPrompter = !prefs.trPrompter })
        row("version") { open(Intent(Intent.ACTION_VIEW, Uri.parse(Update.SITE))) }
            .let { show(it, getString(R.string.version, BuildConfig.VERSION_NAME), null, R.string.version_link) }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF121417")); setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(list)
        }
        setContentView(scroll)
        // When the activity is recreated, for example after a language pick, the startup dialogs
        // are not shown again.
        if (savedInstanceState != null) return
        // From ReturnHint's notification: the return service row, and what to do about it.
        if (intent.getBooleanExtra(ReturnHint.EXTRA_FIX, false)) {
            // Posted so the scroll runs after layout, once service.top is known.
            scroll.post { scroll.scrollTo(0, service.top) }
            ask("ret_hint", 0, R.string.ret_hint_dialog, R.string.ret_hint_open, R.string.ret_hint_later) { a11y() }
        } else if (batteryUseful(this) && !batteryFree(this) && !prefs.batteryAsked) {
            // Set before the dialog, so the battery question is asked at most once, whatever the
            // answer.
            prefs.batteryAsked = true
            ask("battery", 0, R.string.battery_ask, R.string.battery_allow, R.string.battery_later) { battery(this) }
        }
    }

    /** The system's keyboard list and permissions may have changed while away. */
    override fun onResume() { super.onResume(); render() }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) = render()

    private fun render() {
        // The keyboard counts as enabled when VoiceIme's component is in the system's enabled
        // list.
        val on = getSystemService(InputMethodManager::class.java).enabledInputMethodList
            .any { it.component == ComponentName(this, VoiceIme::class.java) }
        show(enabled, R.string.t_enabled, if (on) R.string.s_on else R.string.s_off, if (on) R.string.n_enabled_on else R.string.n_enabled_off)
        // The setting holds a flattened component name; a missing setting becomes an empty string,
        // which does not parse to a component and so compares unequal.
        val cur = ComponentName.unflattenFromString(Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: "") == ComponentName(this, VoiceIme::class.java)
        show(current, R.string.t_current, if (cur) R.string.s_chosen else R.string.s_not_chosen, if (cur) R.string.n_current_on else R.string.n_current_off)
        val allowed = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        show(mic, R.string.t_mic, if (allowed) R.string.s_allowed else R.string.s_not_allowed, if (allowed) R.string.n_mic_on else R.string.n_mic_off)
        // Shows "not chosen" when the stored id is not among the currently enabled keyboards of
        // other apps.
        show(other, R.string.t_other, keyboards().firstOrNull { it.id == prefs.otherImeId }?.loadLabel(packageManager) ?: R.string.s_not_chosen, R.string.n_tap_choose)
        // Requires prefs.returnMode to be one of the RETURNS values.
        val mode = RETURNS.first { it.first == prefs.returnMode }
        show(ret, R.string.t_return, mode.second, mode.third)
        val old = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        val svc = DevMode.returnServiceOn(this)
        // Below Android 11 the service shows as unavailable. The stopped note from ReturnHint
        // takes precedence over the on state, which shows no note.
        show(service, R.string.a11y_name, if (old) R.string.s_unavailable else onOff(svc), when {
            old -> R.string.n_return_old; ReturnHint.broken(this) -> R.string.n_return_stopped; svc -> null; else -> R.string.n_return_service })
        show(qs, R.string.t_qs, onOff(prefs.qsTile), if (prefs.qsTile) R.string.n_qs_on else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) R.string.n_qs_off else R.string.n_qs_off_old)
        // Hidden on TV and before Android 11, but still filled in below.
        power.visibility = if (batteryUseful(this)) View.VISIBLE else View.GONE
        show(power, R.string.t_battery, if (batteryFree(this)) R.string.s_allowed else R.string.s_not_allowed, if (batteryFree(this)) R.string.n_battery_on else R.string.n_battery_off)
        show(format, R.string.t_format, onOff(prefs.formatText), if (prefs.formatText) R.string.n_format_on else R.string.n_format_off)
        // An unknown music value falls back to index 0, the duck texts.
        val m = MUSIC.indexOf(prefs.music).coerceAtLeast(0)
        show(music, R.string.t_music, listOf(R.string.s_duck, R.string.s_pause, R.string.s_keep)[m], listOf(R.string.n_music_duck, R.string.n_music_pause, R.string.n_music_keep)[m])
        show(vibrate, R.string.t_vibrate, if (prefs.vibrate) R.string.s_on else R.string.s_off, if (prefs.vibrate) R.string.n_vibrate_on else 0)
        val n = prefs.userWords.size
        show(words, R.string.t_words, getString(R.string.n_words, n), if (n == 0) R.string.n_words_none else null)
        show(ui, R.string.t_ui_lang, Lang.UI[Lang.chosen(this)] ?: getString(R.string.ui_system), R.string.n_ui_lang)
        // The screen's own check result comes first; otherwise Link supplies "?" for up and "-"
        // for down, and any other state counts as not checked.
        val a = answered ?: when (Link.state) { Link.State.UP -> "?"; Link.State.DOWN -> "-"; else -> null }
        // With "?", the state is works and the note asks for a tap to check; a number such as
        // "0.8" shows works with that many seconds.
        show(server, R.string.t_server, when (a) { null -> R.string.s_not_checked; "" -> R.string.s_checking; "-" -> R.string.s_no_link; else -> R.string.s_works },
            when (a) { null, "?" -> R.string.n_tap_check; "" -> R.string.n_checking; "-" -> R.string.n_no_link; else -> getString(R.string.n_works_sec, a) })
        // The state shows checking only while the thread runs; a pending update's note wins over
        // the checked note.
        show(update, R.string.t_update, if (updating) R.string.s_checking else null, when {
            Update.pending(this) != null -> R.string.n_update_found; updateChecked -> R.string.n_update_none; else -> R.string.n_update_idle })
        title.text = getString(if (prefs.helpDev) R.string.settings_title_dev else R.string.settings_title)
        show(help, R.string.t_help_dev, onOff(prefs.helpDev), when {
            prefs.forgetPending -> R.string.n_help_dev_forget; prefs.helpDev -> R.string.n_help_dev_on; else -> R.string.n_help_dev_off })
        testers.forEach { it.visibility = if (prefs.helpDev) View.VISIBLE else View.GONE }
        show(testers[1], R.string.testers_kbps, getString(R.string.testers_kbps_value, prefs.ttsKbps), R.string.testers_kbps_note)
        show(testers[2], R.string.testers_adaptive, onOff(prefs.ttsAdaptive), R.string.testers_adaptive_note)
        show(testers[3], R.string.testers_guards, onOff(prefs.refineGuards), R.string.testers_guards_note)
        show(testers[4], R.string.testers_prompter, onOff(prefs.trPrompter), R.string.testers_prompter_note)
    }

    /** Enabled keyboards of other apps that can type (have a keyboard subtype). */
    private fun keyboards() = getSystemService(InputMethodManager::class.java).enabledInputMethodList
        .filter { info -> info.packageName != packageName && (0 until info.subtypeCount).any { info.getSubtypeAt(it).mode == "keyboard" } }

    /** Times a request of its own, so the row can tell how long the server took. */
    private fun check() {
        // An empty answered means a check is running, so repeated taps start nothing new.
        if (answered == "") return
        answered = ""
        // elapsedRealtime keeps counting through deep sleep and does not change with the wall
        // clock.
        val t0 = SystemClock.elapsedRealtime()
        thread(name = "settings") {
            val ok = runCatching { SttClient.ping(prefs) }.isSuccess
            // A ping of 1234 ms becomes "1.2", using the default locale's decimal sign; any
            // exception from ping becomes "-".
            val s = if (ok) "%.1f".format((SystemClock.elapsedRealtime() - t0) / 1000.0) else "-"
            // answered is written on the UI thread, where render() reads it.
            runOnUiThread { answered = s; render() }
        }
    }

    /** The translator's conversation as a text file in cacheDir/export, shared through [ExportProvider]. */
    private fun export() {
        val lines = TrHistory.lines(this)
        // With empty history, only a toast appears and no file is written.
        if (lines.isEmpty()) return Toast.makeText(this, R.string.toast_history_empty, Toast.LENGTH_SHORT).show()
        // The file name never changes, so each export overwrites the previous one.
        val f = File(File(cacheDir, "export").apply { mkdirs() }, "conversation.txt")
        // The file holds the title and a blank line, then for each line a speaker label with the
        // first text and the second text on the next line; lines are separated by blank lines and
        // the file ends with a newline.
        f.writeText(getString(R.string.export_title) + "\n\n" + lines.joinToString("\n\n") {
            getString(if (it.mine) R.string.export_me else R.string.export_partner) + ": " + it.first + "\n" + it.second
        } + "\n")
        // The read grant lets the receiving app open the ExportProvider URI.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, ExportProvider.uriFor(f))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_conversation)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        open(Intent.createChooser(send, getString(R.string.export_chooser)))
    }

    private fun a11y() = open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    // A start failure is swallowed, so a missing screen makes the tap do nothing.
    private fun open(i: Intent) { runCatching { startActivity(i) } }

    private fun onOff(b: Boolean) = if (b) R.string.s_on else R.string.s_off

    /** A question named [name]: [yes] runs on its positive button, [no] on its negative one. */
    private fun ask(name: String, title: Int, text: Int, ok: Int, cancel: Int, no: (() -> Unit)? = null, yes: () -> Unit) {
        // A title of 0 leaves the dialog untitled. Only the positive button re-renders, and
        // Taps.dialog gets the shown dialog under "settings." plus the name.
        val d = AlertDialog.Builder(this).apply { if (title != 0) setTitle(title) }.setMessage(text)
            .setPositiveButton(ok) { _, _ -> yes(); render() }.setNegativeButton(cancel) { _, _ -> no?.invoke() }.show()
        Taps.dialog(this, d, "settings.$name")
    }

    /** A list named [name]; the picked index goes to [pick]. */
    private fun choose(name: String, title: Int, items: List<CharSequence>, pick: (Int) -> Unit) {
        // A selection runs pick and then re-renders.
        val d = AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { _, i -> pick(i); render() }.show()
        Taps.dialog(this, d, "settings.$name")
    }

    /** A row: its title with the state in bold, and the note below (resource ids or text; null or 0 for none). */
    private fun show(v: TextView, title: Any, state: Any?, note: Any?) {
        // Title and state form one bold run, and the note follows on a new line at 85% size;
        // show(vibrate, t_vibrate, s_off, 0) gives only the bold line.
        v.text = SpannableStringBuilder().append(text(title) + (state?.let { ": " + text(it) } ?: ""), StyleSpan(Typeface.BOLD), 0)
            .apply { if (note != null && note != 0) append("\n").append(text(note), RelativeSizeSpan(.85f), 0) }
    }

    // An Int is read as a resource id; anything else, such as a keyboard label or formatted
    // string, is used through toString.
    private fun text(x: Any) = if (x is Int) getString(x) else x.toString()

    // Each row is registered with Taps under "settings." plus its name and appended to the list at
    // full width with a 10 dp top margin.
    private fun row(name: String, click: () -> Unit) = tap(TextView(this), "settings.$name").apply {
        textSize = 20f; setTextColor(Color.WHITE); setLineSpacing(0f, 1.15f); setPadding(dp(16), dp(12), dp(16), dp(12))
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#FF1E2128")) }
        setOnClickListener { Haptics.tap(this@SettingsActivity); click(); render() }
        list.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    // Converts dp to pixels and truncates; at density 2.75, dp(16) is 44.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // The RETURNS order is the order offered in the dialog. The MUSIC order must match the
    // three-entry text lists in render().
    private companion object {
        /** Return modes with their names and hints, in the order offered. */
        val RETURNS = listOf(Triple(Prefs.RETURN_APP, R.string.return_app, R.string.return_app_hint),
            Triple(Prefs.RETURN_CLOSE, R.string.return_close, R.string.return_close_hint), Triple(Prefs.RETURN_OFF, R.string.return_off, R.string.return_off_hint))
        /** Prefs.music values, as MusicFocus reads them. */
        val MUSIC = listOf("duck", "pause", "keep")
    }
}
