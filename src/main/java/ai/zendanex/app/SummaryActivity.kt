/*
 * Shows the progress and result of a shared Summary run, and lets the user copy the text or retry
 * after a failure. Summary holds the state (phase, text, language, timing, part counts, run id);
 * this window registers a change listener on it and repaints from it in render. While the phase is
 * WORKING, a one-second tick repaints the elapsed time. Leaving with Back hands the run id taken
 * in onCreate, onResume or begin to Summary.cancel.
 */
package ai.zendanex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Shows the summary of the live text while it is being made, and the result once done.
class SummaryActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var body: TextView
    private lateinit var note: TextView
    private lateinit var status: TextView
    private lateinit var copyBtn: Button
    private lateinit var retryBtn: Button
    private val main = Handler(Looper.getMainLooper())
    /**
     * Temporary status text, such as the copy confirmation, that overrides the phase line until
     * unflash clears it.
     */
    private var flash = ""
    // The run this window shows; handed to Summary.cancel when the window goes away.
    private var shown = 0

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // With nothing running, the window closes before any view is built, so the lateinit views
        // stay unset.
        if (Summary.phase == Summary.Phase.IDLE) { finish(); return }
        setContentView(buildUi())
        // The listener is set before the run id is read, so any change after this point triggers a
        // repaint.
        Summary.onChange = changed
        shown = Summary.work
        render()
    }

    /**
     * The isFinishing check skips render when onCreate finished early, since the views were never
     * built and reading them would throw.
     */
    override fun onResume() { super.onResume(); if (!isFinishing) { Summary.onChange = changed; shown = Summary.work; render() } }

    override fun onDestroy() {
        main.removeCallbacks(tick); main.removeCallbacks(unflash)
        // The listener is cleared only if it is still this window's, so a listener set by another
        // instance is not wiped.
        if (Summary.onChange === changed) Summary.onChange = null
        // Back closes the window and takes the run with it; screen size changes do not.
        if (isFinishing) Summary.cancel(this, shown)
        super.onDestroy()
    }

    private fun leave() { Summary.cancel(this, shown); finish() }
    @Deprecated("Deprecated in Java") override fun onBackPressed() = leave()

    /**
     * This is held as a single lambda instance so that the identity check in onDestroy can
     * recognise it.
     */
    private val changed = { render() }

    /**
     * Retry path: it reads the current live text again and starts a fresh run in the live target
     * language.
     */
    private fun begin() {
        val text = Live.text()
        if (text.length < Summary.MIN_CHARS) { finish(); return }   // nothing left to summarize
        Summary.start(this, text, prefs.liveTo)
        shown = Summary.work   // the run is ours now
        render()
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(14) is 38.5, which becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun rounded(color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color)); cornerRadius = dp(14).toFloat()
    }

    private fun button(color: String) = Button(this).apply {
        isAllCaps = false
        textSize = 20f
        setTextColor(Color.WHITE)
        background = rounded(color)
        stateListAnimator = null
        setPadding(dp(2), 0, dp(2), 0)
        // Clearing the default minimum sizes lets the layout params fix the exact size, such as
        // 64x56 dp for the back button.
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
    }

    private fun buildUi(): View {
        val back = button("#FF3A3F4B").tap("sum.back").apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            text = Icons.stacked(context, R.drawable.ic_arrow_back, getString(R.string.k_back), Color.WHITE, dp(26))
            contentDescription = getString(R.string.k_back)
            setOnClickListener { Haptics.tap(this@SummaryActivity); leave() }
        }
        val title = TextView(this).apply {
            text = getString(R.string.sum_title)
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setPadding(dp(14), 0, 0, 0)
        }.area("sum.title")
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back, LinearLayout.LayoutParams(dp(64), dp(56)))
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        status = TextView(this).apply {
            textSize = 20f
            setTextColor(Color.parseColor("#FFB8BEC9"))
            setLineSpacing(0f, 1.2f)
            setPadding(dp(4), dp(8), dp(4), dp(8))
        }.area("sum.status")
        body = TextView(this).apply {
            textSize = 21f
            setTextColor(Color.parseColor("#FFF2F4F8"))
            setLineSpacing(0f, 1.25f)
            setPadding(dp(4), dp(4), dp(4), dp(12))
            setTextIsSelectable(true)
        }.area("sum.text")
        note = TextView(this).apply {
            text = getString(R.string.sum_note)
            textSize = 15f
            setTextColor(Color.parseColor("#FF9AA0AC"))
            setLineSpacing(0f, 1.2f)
            setPadding(dp(4), 0, dp(4), dp(8))
        }.area("sum.note")
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(8), dp(6), dp(16))
            addView(status)
            addView(body)
            addView(note)
        }
        copyBtn = button("#FF1565C0").tap("sum.copy").apply {
            Icons.set(this, R.drawable.ic_content_copy, getString(R.string.live_copy))
            Fit.words(this, 14f)
            setOnClickListener { Haptics.tap(this@SummaryActivity); copy() }
        }
        retryBtn = button("#FF1565C0").tap("sum.retry").apply {
            Icons.set(this, R.drawable.ic_refresh, getString(R.string.kb_retry))
            Fit.words(this, 14f)
            setOnClickListener { Haptics.tap(this@SummaryActivity); begin() }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#FF22252C"))
            setPadding(dp(10), dp(28), dp(10), dp(10))
            addView(header)
            addView(ScrollView(context).apply {
                background = rounded("#FF121417")
                isFillViewport = true
                addView(panel)
            }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(8) })
            addView(copyBtn, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(8) })
            addView(retryBtn, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(8) })
            Fit.hyphens(status)
            Fit.hyphens(note)
        }
    }

    // Repaints the elapsed time once a second while the summary is being made.
    private val tick = object : Runnable {
        override fun run() {
            // The tick reschedules itself only while WORKING, so it stops on its own once the
            // phase changes.
            if (Summary.phase == Summary.Phase.WORKING) { paintStatus(); main.postDelayed(this, 1000L) }
        }
    }

    private val unflash = Runnable { flash = ""; paintStatus() }

    private fun copy() {
        val t = Summary.text
        // Nothing is copied before any summary text exists.
        if (t.isEmpty()) return
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Zendanex", t))
        flash = getString(R.string.copied)
        paintStatus()
        // Removing the pending unflash first restarts the 3 s window on repeated copies instead of
        // clearing it early.
        main.removeCallbacks(unflash)
        main.postDelayed(unflash, 3_000L)
    }

    private fun render() {
        val p = Summary.phase
        // Keep the screen on while the summary is being made.
        if (p == Summary.Phase.WORKING) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The summary text, note and copy button are shown only in DONE; in other phases the
        // status line alone carries the state.
        val done = p == Summary.Phase.DONE

        // setText resets the scroll, so the text is only set when it changed.
        if (body.text.toString() != Summary.text) {
            body.text = Summary.text
            // Hyphenate in the summary's language, or the live target language if it is unknown.
            val lang = Summary.lang.ifEmpty { prefs.liveTo }
            Fit.hyphens(body, lang)
        }
        body.visibility = if (done) View.VISIBLE else View.GONE
        note.visibility = if (done) View.VISIBLE else View.GONE
        copyBtn.visibility = if (done) View.VISIBLE else View.GONE
        // Retry is offered only after a failure.
        retryBtn.visibility = if (p == Summary.Phase.FAILED) View.VISIBLE else View.GONE
        paintStatus()

        // Removing before reposting keeps at most one tick pending, however often render runs.
        main.removeCallbacks(tick)
        if (p == Summary.Phase.WORKING) main.postDelayed(tick, 1000L)
    }

    private fun paintStatus() {
        val p = Summary.phase
        val line = when {
            flash.isNotEmpty() -> flash
            p == Summary.Phase.WORKING -> {
                // Elapsed whole seconds since the run began: 125 000 ms gives 125 s and the clock
                // "2:05". The lower bound keeps the clock from showing a negative time.
                val s = ((SystemClock.elapsedRealtime() - Summary.startedAt) / 1000).coerceAtLeast(0L)
                val clock = "%d:%02d".format(s / 60, s % 60)
                // The part count is shown only for multi-part runs, and the current part is capped
                // at the total, so part 4 of 3 reads as 3 of 3.
                if (Summary.parts > 1)
                    getString(
                        R.string.sum_working_parts,
                        Summary.part.coerceAtMost(Summary.parts), Summary.parts, clock
                    )
                else getString(R.string.sum_working, clock)
            }
            // On failure the status line shows Summary's error message.
            p == Summary.Phase.FAILED -> Summary.error
            else -> ""
        }
        // Hidden when empty.
        status.text = line
        status.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
        // The amber colour marks only a failure that no flash is covering; the copy confirmation
        // keeps the usual grey.
        status.setTextColor(
            Color.parseColor(if (p == Summary.Phase.FAILED && flash.isEmpty()) "#FFFFD54F" else "#FFB8BEC9")
        )
    }
}
