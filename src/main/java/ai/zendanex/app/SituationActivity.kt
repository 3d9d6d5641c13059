package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/** Where the user is and to whom they talk: the situation dictation and translation take along. */
class SituationActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var now: TextView
    private lateinit var got: TextView
    private lateinit var status: TextView
    private lateinit var field: EditText
    private lateinit var end: Button
    private val main = Handler(Looper.getMainLooper())
    private var recorder: Recorder? = null
    private var holding = false
    // Held a second: the take ends on release.
    private val hold = Runnable { holding = true; status.text = getString(R.string.sit_recording_hold) }
    private val tick = Runnable { render() }

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        now = area(TextView(this).apply { textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f); setPadding(0, dp(12), 0, 0) }, "sit.now")
        got = area(TextView(this).apply { textSize = 18f; setTextColor(Color.parseColor("#FFB0B6C3")); setPadding(0, dp(8), 0, 0) }, "sit.understood")
        status = area(TextView(this).apply { textSize = 18f; setTextColor(Color.parseColor("#FFFFD54F")); setPadding(0, dp(8), 0, dp(8)) }, "sit.status")
        // The marker makes the keyboard hide its own situation shortcut here.
        field = tap(EditText(this).apply { privateImeOptions = "ai.zendanex.app.situation"; textSize = 20f; setTextColor(Color.WHITE) }, "sit.field")
        end = button("sit.end", "#FF3A3F4B", R.string.s_off) { prefs.clearSituation(); render() }
        val dictate = button("sit.dictate", "#FF1565C0", R.string.sit_dictate) { if (recorder == null) record() else stop() }
        // A tap starts and a second tap ends the take; held, it lasts while the finger is down.
        dictate.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (recorder == null) { record(); if (recorder != null) main.postDelayed(hold, 1000) } else stop()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { main.removeCallbacks(hold); if (holding) stop() }
            }
            true
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(20), dp(32), dp(20), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.kb_open_situation); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "sit.title"))
            addView(now)
            addView(got)
            addView(end, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(8) })
            addView(field, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            addView(status)
            addView(dictate, LinearLayout.LayoutParams(-1, dp(72)))
            addView(button("sit.set", "#FF2E7D32", R.string.sit_set) { parse(field.text.toString().trim()) },
                LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(8) })
        })
    }

    /** The situation may have expired while the screen was away. */
    override fun onResume() { super.onResume(); render() }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(tick); main.removeCallbacks(hold); holding = false
        recorder?.let { recorder = null; it.stop(); status.text = "" }
    }

    private fun render() {
        val left = prefs.situationMinutesLeft()
        now.text = if (left == 0) getString(R.string.sit_hint)
            else getString(R.string.sit_on) + "\n" + prefs.situationNote + "\n" + getString(R.string.sit_left, left)
        got.text = prefs.situationCtx()?.let(::understood) ?: ""
        end.visibility = if (left == 0) View.GONE else View.VISIBLE
        main.removeCallbacks(tick)
        if (left > 0) main.postDelayed(tick, 60_000)
    }

    /** What the server understood: who, how to address them and how many people. */
    private fun understood(j: JSONObject) = getString(R.string.sit_understood_head) + "\n" +
        getString(when (j.optString("gender")) {
            "group" -> R.string.sit_g_group; "female" -> R.string.sit_g_female; "male" -> R.string.sit_g_male
            else -> R.string.sit_g_unknown
        }) + when (j.optString("formality")) {
            "formal" -> "\n" + getString(R.string.sit_u_how) + ": " + getString(R.string.sit_u_formal)
            "informal" -> "\n" + getString(R.string.sit_u_how) + ": " + getString(R.string.sit_u_informal)
            else -> ""
        } + "\n" + getString(R.string.sit_u_people) + ": " + j.optInt("people", 1)

    private fun record() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        val f = File(cacheDir, "situation.aac").apply { delete() }
        val r = Recorder(this, f, true) { main.post { stop() } }
        try { r.start() } catch (e: Exception) { status.text = getString(R.string.mic_unavailable, e.message ?: ""); return }
        recorder = r
        Haptics.start(this)
        status.text = getString(R.string.sit_recording)
    }

    /** Ends the take and has the server hear it; what it heard goes into the field and is parsed. */
    private fun stop() {
        main.removeCallbacks(hold); holding = false
        val r = recorder ?: return
        recorder = null
        Haptics.stop(this)
        val f = File(cacheDir, "situation.aac")
        if (!r.stop()) { status.text = getString(R.string.sit_nothing); return }
        status.text = getString(R.string.sit_hearing)
        val lang = prefs.language
        thread(name = "situation") {
            val heard = runCatching { SttClient.transcribe(prefs, f, ".aac", Act(), lang, false).trim() }
            main.post {
                f.delete()
                val text = heard.getOrElse { status.text = getString(R.string.sit_failed); return@post }
                if (text.isEmpty()) status.text = getString(R.string.sit_nothing)
                else { field.setText(text); parse(text) }
            }
        }
    }

    /** The server parses the described situation, which is then set. */
    private fun parse(text: String) {
        if (text.isEmpty()) { status.text = getString(R.string.sit_empty); return }
        status.text = getString(R.string.sit_parsing)
        thread(name = "situation") {
            val s = runCatching { SttClient.situation(prefs, text, Act()) }
            main.post {
                s.onSuccess { set(it.note, it.short, it.fields); status.text = getString(R.string.sit_understood) }
                    .onFailure { status.text = getString(R.string.sit_failed) }
            }
        }
    }

    /** Sets the situation the server understood and tells the keyboard once. */
    private fun set(note: String, short: String, fields: String) {
        prefs.setSituation(note, short, fields)
        justSet = note
        render()
    }

    private fun button(name: String, color: String, label: Int, click: () -> Unit) = tap(Button(this), name).apply {
        text = getString(label); textSize = 20f; isAllCaps = false; setTextColor(Color.WHITE); stateListAnimator = null
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.parseColor(color)) }
        setOnClickListener { Haptics.tap(this@SituationActivity); click() }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        @Volatile private var justSet: String? = null

        fun open(ctx: Context) =
            ctx.startActivity(Intent(ctx, SituationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        /** The note of a situation set since the last call, once; null when none was. */
        fun takeJustSet(): String? = justSet.also { justSet = null }
    }
}
