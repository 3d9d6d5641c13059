package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Asks to exempt the app from battery optimization, or opens the app
 *  settings if it already is exempt or the request can't be shown. */
fun battery(a: Activity) {
    val uri = Uri.parse("package:${a.packageName}")
    val hint = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
    val app = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
    // If the chosen screen can't be started, the app details screen is tried instead. A second
    // failure is ignored.
    if (runCatching { a.startActivity(if (batteryFree(a)) app else hint) }.isFailure)
        runCatching { a.startActivity(app) }
}

/** Battery optimization applies to phones/tablets, but not to TV. */
fun batteryUseful(ctx: Context) =
    Build.VERSION.SDK_INT >= 30 && !Tv.on(ctx)

/** Whether the app is exempt from battery optimization; false if that can't be told. */
fun batteryFree(ctx: Context) =
    runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)

/** The app's settings; the keyboard and the tile open it when the keyboard or the microphone is not ready. */
class SettingsActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var list: LinearLayout
    private lateinit var enabled: TextView
    private lateinit var mic: TextView
    private lateinit var vibrate: TextView

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.settings_title); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "settings.title"))
        }
        enabled = row("enabled") { runCatching { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) } }
        mic = row("mic") { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }
        vibrate = row("vibrate") { prefs.vibrate = !prefs.vibrate; render() }
        // Issue 10: the other rows, and ReturnHint.EXTRA_FIX opening on the return row.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF121417")); setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(list)
        })
    }

    /** The system's keyboard list and permissions may have changed while away. */
    override fun onResume() { super.onResume(); render() }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) = render()

    private fun render() {
        val on = getSystemService(InputMethodManager::class.java).enabledInputMethodList
            .any { it.component == ComponentName(this, VoiceIme::class.java) }
        show(enabled, R.string.t_enabled, if (on) R.string.s_on else R.string.s_off, if (on) R.string.n_enabled_on else R.string.n_enabled_off)
        val allowed = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        show(mic, R.string.t_mic, if (allowed) R.string.s_allowed else R.string.s_not_allowed, if (allowed) R.string.n_mic_on else R.string.n_mic_off)
        show(vibrate, R.string.t_vibrate, if (prefs.vibrate) R.string.s_on else R.string.s_off, if (prefs.vibrate) R.string.n_vibrate_on else 0)
    }

    /** A row: its title with the state in bold, and the note below. */
    private fun show(v: TextView, title: Int, state: Int, note: Int) {
        v.text = SpannableStringBuilder().append(getString(title) + ": " + getString(state), StyleSpan(Typeface.BOLD), 0)
            .apply { if (note != 0) append("\n").append(getString(note), RelativeSizeSpan(.85f), 0) }
    }

    private fun row(name: String, click: () -> Unit) = tap(TextView(this), "settings.$name").apply {
        textSize = 20f; setTextColor(Color.WHITE); setLineSpacing(0f, 1.15f); setPadding(dp(16), dp(12), dp(16), dp(12))
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#FF1E2128")) }
        setOnClickListener { Haptics.tap(this@SettingsActivity); click() }
        list.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
