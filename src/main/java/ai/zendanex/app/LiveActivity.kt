package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Live transcription: starts and stops a take of Live and shows its text as it arrives. */
class LiveActivity : Activity() {
    private lateinit var go: Button
    private lateinit var body: TextView
    private lateinit var scroll: ScrollView

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = area(TextView(this).apply {
            textSize = 21f; setTextColor(Color.parseColor("#FFF2F4F8")); setLineSpacing(0f, 1.25f)
            setHintTextColor(Color.parseColor("#FF8A93A3")); hint = getString(R.string.live_hint)
            setPadding(dp(12), dp(10), dp(12), dp(12)); setTextIsSelectable(true)
        }, "live.text")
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
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(go, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(12) })
        })
        Live.onChange = changed
        render()
    }

    /** Another window may have taken the listener while this one was in the background. */
    override fun onResume() { super.onResume(); Live.onChange = changed; render() }

    override fun onDestroy() {
        // Only cleared while it is still this window's, so a newer window keeps its updates.
        if (Live.onChange === changed) Live.onChange = null
        super.onDestroy()
    }

    /** One instance, so onDestroy can tell whether Live still points at this window. */
    private val changed = { render() }

    private fun render() {
        val on = Live.phase == Live.Phase.LISTENING
        Icons.set(go, if (on) R.drawable.ic_stop else R.drawable.ic_mic, getString(if (on) R.string.sh_stop else R.string.live_start))
        // While the last bytes are shipped a new take can't start.
        go.isEnabled = Live.phase != Live.Phase.FINISHING
        go.alpha = if (go.isEnabled) 1f else .5f
        val t = Live.text()
        // setText resets the scroll, so only new text is set; then the newest line is brought into view.
        if (body.text.toString() != t) { body.text = t; scroll.post { scroll.fullScroll(View.FOCUS_DOWN) } }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
