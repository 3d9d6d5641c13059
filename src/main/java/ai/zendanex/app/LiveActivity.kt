package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Live transcription: starts and stops a take of Live and shows its text as it arrives, its note and input level,
 * the language pair, copy, clear and the summary.
 */
class LiveActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var go: Button
    private lateinit var from: Button
    private lateinit var to: Button
    private lateinit var tools: LinearLayout
    private lateinit var sum: Button
    private lateinit var note: TextView
    private lateinit var meter: ProgressBar
    private lateinit var body: TextView
    private lateinit var scroll: ScrollView

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        from = button("live.from") { pick(true) }
        to = button("live.to") { pick(false) }
        note = area(TextView(this).apply { textSize = 16f; setTextColor(Color.parseColor("#FFB8BEC9")); setPadding(0, dp(8), 0, dp(4)) }, "live.note")
        meter = area(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }, "live.level")
        val copy = button("live.copy") {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Zendanex", Live.text()))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }
        val clear = button("live.clear") {
            val d = AlertDialog.Builder(this).setTitle(R.string.live_clear_ask)
                .setPositiveButton(R.string.yes) { _, _ -> Live.clear() }
                .setNegativeButton(R.string.no, null).show()
            Taps.dialog(this, d, "live.clear_ask")
        }
        sum = button("live.summary") {
            Summary.start(this, Live.text(), prefs.liveTo)
            startActivity(Intent(this, SummaryActivity::class.java))
        }
        Icons.set(copy, R.drawable.ic_content_copy, getString(R.string.live_copy), true)
        Icons.set(clear, R.drawable.ic_delete, getString(R.string.live_clear), true)
        Icons.set(sum, R.drawable.ic_summarize, getString(R.string.live_summary), true)
        tools = LinearLayout(this).apply { for (b in listOf(copy, clear, sum)) addView(b, LinearLayout.LayoutParams(0, dp(56), 1f)) }
        body = area(TextView(this).apply {
            textSize = 21f * prefs.liveScale; setTextColor(Color.parseColor("#FFF2F4F8")); setLineSpacing(0f, 1.25f)
            setHintTextColor(Color.parseColor("#FF8A93A3")); hint = getString(R.string.live_hint)
            setPadding(dp(12), dp(10), dp(12), dp(12)); setTextIsSelectable(true)
        }, "live.text")
        val pinch = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                prefs.liveScale = (prefs.liveScale * d.scaleFactor).coerceIn(0.8f, 3f); body.textSize = 21f * prefs.liveScale; return true
            }
        })
        // false: the text still scrolls and selects under the same touches.
        body.setOnTouchListener { _, e -> pinch.onTouchEvent(e); false }
        scroll = ScrollView(this).apply {
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#FF1E2128")) }
            isFillViewport = true; addView(body)
        }
        go = tap(Button(this), "live.go").apply {
            textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#FF1565C0")) }
            stateListAnimator = null
            setOnClickListener {
                if (Live.phase == Live.Phase.LISTENING) { Haptics.stop(this@LiveActivity); Live.stop(this@LiveActivity) }
                else { Haptics.start(this@LiveActivity); Live.start(this@LiveActivity) }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.menu_live); textSize = 28f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); setPadding(0, 0, 0, dp(12)) }, "live.title"))
            addView(LinearLayout(context).apply { for (b in listOf(from, to)) addView(b, LinearLayout.LayoutParams(0, dp(52), 1f)) })
            addView(note)
            addView(meter, LinearLayout.LayoutParams(-1, dp(8)).apply { bottomMargin = dp(8) })
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(tools, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            addView(go, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(12) })
        })
        Live.onChange = changed; Live.onLevel = leveled
        render()
    }

    /** Another window may have taken the listener while this one was in the background. */
    override fun onResume() { super.onResume(); Live.onChange = changed; Live.onLevel = leveled; render() }

    override fun onDestroy() {
        // Only cleared while it is still this window's, so a newer window keeps its updates.
        if (Live.onChange === changed) Live.onChange = null
        if (Live.onLevel === leveled) Live.onLevel = null
        super.onDestroy()
    }

    /** One instance, so onDestroy can tell whether Live still points at this window. */
    private val changed = { render() }
    private val leveled = { meter.progress = Live.level }

    private fun button(name: String, act: () -> Unit) = tap(Button(this), name).apply {
        textSize = 16f; isAllCaps = false; setTextColor(Color.WHITE); stateListAnimator = null
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#FF3A3F4B")) }
        setOnClickListener { Haptics.tap(this@LiveActivity); act() }
    }

    private fun name(code: String) = if (code == "auto") getString(R.string.tx_auto) else TranslatorActivity.NAMES[code] ?: code

    /** The pair is read when a take starts, so a change applies from the next one. */
    private fun pick(source: Boolean) {
        val codes = if (source) listOf("auto") + Prefs.LANGUAGES else Prefs.LANGUAGES
        val d = AlertDialog.Builder(this).setTitle(if (source) R.string.live_from else R.string.tr_translate_to)
            .setItems(codes.map { name(it) }.toTypedArray()) { _, i ->
                if (source) prefs.liveFrom = codes[i] else prefs.liveTo = codes[i]
                render()
            }.show()
        Taps.dialog(this, d, if (source) "live.from_pick" else "live.to_pick")
    }

    private fun render() {
        val on = Live.phase == Live.Phase.LISTENING
        Icons.set(go, if (on) R.drawable.ic_stop else R.drawable.ic_mic, getString(if (on) R.string.sh_stop else R.string.live_start))
        // While the last bytes are shipped a new take can't start.
        go.isEnabled = Live.phase != Live.Phase.FINISHING
        go.alpha = if (go.isEnabled) 1f else .5f
        Icons.set(from, R.drawable.ic_language, name(prefs.liveFrom), true)
        Icons.set(to, R.drawable.ic_arrow_forward, name(prefs.liveTo), true)
        val n = when (Live.note) {
            Live.Note.WAIT_FIRST -> R.string.live_wait
            Live.Note.NO_LINK -> R.string.live_no_link
            Live.Note.TROUBLE -> R.string.live_trouble
            Live.Note.BUSY -> R.string.live_busy
            Live.Note.LIMIT -> R.string.live_limit
            Live.Note.MIC, Live.Note.MIC_LOST -> R.string.live_mic_lost
            Live.Note.NONE -> when (Live.phase) {
                Live.Phase.FINISHING -> R.string.live_finishing
                Live.Phase.LISTENING -> if (prefs.liveFrom == "auto") R.string.live_on else R.string.live_on_lang
                Live.Phase.IDLE -> 0
            }
        }
        // A microphone that would not start says why.
        note.text = if (n == 0) "" else getString(n) + if (Live.note == Live.Note.MIC) "\n" + Live.micError else ""
        note.visibility = if (n == 0) View.GONE else View.VISIBLE
        meter.progress = Live.level
        val t = Live.text()
        tools.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
        sum.visibility = if (t.length >= Summary.MIN_CHARS) View.VISIBLE else View.GONE
        // setText resets the scroll, so only new text is set; then the newest line is brought into view.
        if (body.text.toString() != t) { body.text = t; scroll.post { scroll.fullScroll(View.FOCUS_DOWN) } }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
